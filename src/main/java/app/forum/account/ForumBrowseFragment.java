/*
 * Hosts a forum browse list as a child fragment inside its own root frame. onCreateView reads the
 * module id from the arguments and inflates the root layout. onActivityCreated then posts a
 * runnable that, while the fragment is still attached and no child with the "ForumBrowseFragment"
 * tag exists, builds a ForumBrowseListFragment carrying that module id and puts it in the frame.
 * Because onCreateView runs before onActivityCreated, the runnable sees the module id. onResume
 * registers a FragmentCallback for this fragment with the hosting MainActivity.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import app.forum.callback.FragmentCallback;
import app.common.util.AppLog;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.sport.club.internacional.hoje.app.R;

public class ForumBrowseFragment extends Fragment {
    private ApplicationContext appContext;

    /**
     * Read from the "ModuleId" argument and passed on to the child list under the same key.
     */
    private long moduleId;

    public ForumBrowseFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // A Handler built without a looper binds to the calling thread's looper, here the main
            // thread; posting with a delay of 0 runs the runnable on a later pass of the queue,
            // after onActivityCreated has returned.
            final Handler handler = new Handler();
            final Fragment self = this;
            Runnable runnable = new Runnable() {
                public void run() {
                    // The fragment can be detached between posting and running, and its child
                    // fragment manager is then unavailable, so the work is skipped.
                    if (!self.isAdded())
                        return;

                    // If a child with this tag already exists, for example one the child manager
                    // restored, no second list is added.
                    if (self.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {

                        ForumBrowseListFragment fragment = new ForumBrowseListFragment();
                        Bundle bundle = new Bundle();
                        bundle.putLong("ModuleId", moduleId);
                        fragment.setArguments(bundle);
                        // The list fragment instance is kept across activity recreation.
                        fragment.setRetainInstance(true);
                        FragmentTransaction ft = self.getChildFragmentManager().beginTransaction();
                        ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        // open transition
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();

                    }

                }
            };
            handler.postDelayed(runnable, 0);
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must exist; getLong yields 0 when the key is absent.
        this.moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            MainActivity activity = (MainActivity)getActivity();
            // Each resume replaces the activity's callback with one bound to this fragment. If the
            // host is not a MainActivity, the cast throws and the error is only logged.
            activity.setFragmentCallback(new FragmentCallback(activity, this));
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }
}
