package app.forum.callback;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/**
 * The forum screen that MainActivity hands activity results on to.
 */
public class FragmentCallback {
    public final MainActivity activity;
    public final Fragment fragment;

    public FragmentCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }
}
