package app.feed.ui;

import androidx.fragment.app.Fragment;

/**
 * The home content host; a list nested in it hides the app bar search.
 */
public class MainContentFragment extends Fragment {
}
