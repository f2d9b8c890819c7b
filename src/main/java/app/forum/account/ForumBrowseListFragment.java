package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumListActivity;
import com.appyet.context.ApplicationContext;
import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import java.util.List;

import app.common.util.AppLog;
import app.common.util.BackgroundTask;
import app.forum.api.ForumApi;

/**
 * The forum's boards ("ModuleId" names the module), with their descriptions and topic counts.
 */
public class ForumBrowseListFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public ListView listView;
    public TextView emptyView;
    public LoadBoardsTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        View view = inflater.inflate(R.layout.forum_list, container, false);
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        loadTask = new LoadBoardsTask();
        loadTask.execute();
        return view;
    }

    public class LoadBoardsTask extends BackgroundTask<Void, Void, ForumApi.Result<List<String>>> {
        @Override
        protected ForumApi.Result<List<String>> doInBackground(Void... params) {
            return ForumListActivity.rows(appContext.forumManager.call(moduleId, "get_boards"), "boards",
                    item -> item.get("name") + " (" + item.get("topics") + ")\n" + item.get("description"));
        }

        @Override
        protected void onPostExecute(ForumApi.Result<List<String>> result) {
            try {
                if (!isAdded()) return;
                if (result.success) {
                    emptyView.setText(R.string.forum_nothing);
                    listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, result.data));
                } else {
                    emptyView.setText(result.message != null ? result.message : getString(R.string.standard_error_message));
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }
    }
}
