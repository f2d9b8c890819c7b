package app.feed.ui;

import androidx.fragment.app.Fragment;

/**
 * A tab host for article lists; a list nested in it leaves the title and tabs to it.
 */
public class FeedTabFragment extends Fragment {
}
