/*
 * Base class for the forum's read-only screens. onCreate loads the layout, reads moduleId from
 * ARG_MODULE_ID and starts LoadTask at once. LoadTask calls the subclass's load() on a background
 * thread and shows the returned strings one per row in a plain list. The static rows() helper
 * turns a server reply holding an array of maps into such a list, using a RowFormat lambda. On
 * failure the empty view shows, and a toast repeats, the server's message or the standard error.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.common.util.AppLog;
import app.common.util.BackgroundTask;
import app.forum.api.ForumApi;

/**
 * The forum's plain screens: loads rows of text from the server for ARG_MODULE_ID and lists them;
 * a failure shows the server's message (or the standard error).
 */
public abstract class ForumListActivity extends AppCompatActivity {
    /**
     * Turns one item map of a reply into the text of its row.
     */
    public interface RowFormat {
        String format(Map<String, Object> item);
    }

    public ApplicationContext appContext;
    public long moduleId;
    public ListView listView;
    public TextView emptyView;
    public LoadTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_list);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        listView = findViewById(R.id.list);
        emptyView = findViewById(R.id.empty);
        // The list shows emptyView while it has no adapter or no rows, so both the error text and
        // the nothing-found text appear there.
        listView.setEmptyView(emptyView);
        // Started inside onCreate, so any field that load() reads must be set before a subclass
        // calls super.onCreate; ForumMessageActivity sets its conversation id first for that
        // reason.
        loadTask = new LoadTask();
        loadTask.execute();
    }

    /** Runs off the main thread: the rows to show. */
    public abstract ForumApi.Result<List<String>> load();

    /** One row per item of the reply's array under key. */
    @SuppressWarnings("unchecked")
    public static ForumApi.Result<List<String>> rows(ForumApi.Result<Map<String, Object>> reply, String key, RowFormat format) {
        // Copies success and message, so a server failure reaches LoadTask with its text and with
        // data left null.
        ForumApi.Result<List<String>> result = new ForumApi.Result<>();
        result.success = reply.success;
        result.message = reply.message;
        if (reply.success) {
            result.data = new ArrayList<>();
            // The value under key must be an Object[] of maps. A missing key gives null and the
            // loop throws; LoadTask logs that and shows the standard error. Example: two item maps
            // under "users" give two rows, each produced by format.
            for (Object item : (Object[]) reply.data.get(key))
                result.data.add(format.format((Map<String, Object>) item));
        }
        return result;
    }

    public class LoadTask extends BackgroundTask<Void, Void, ForumApi.Result<List<String>>> {
        @Override
        protected ForumApi.Result<List<String>> doInBackground(Void... params) {
            try {
                // Exceptions from load(), including those from rows(), are logged and turned into
                // a null result.
                return load();
            } catch (Exception ex) {
                AppLog.logError(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ForumApi.Result<List<String>> result) {
            try {
                if (result != null && result.success) {
                    // Set on success, so an empty list says there is nothing instead of keeping an
                    // earlier error text.
                    emptyView.setText(R.string.forum_nothing);
                    listView.setAdapter(new ArrayAdapter<>(ForumListActivity.this, android.R.layout.simple_list_item_1, result.data));
                } else {
                    // The same fallback as the form screens: a null result, a null message or an
                    // empty message all give the standard error text.
                    String message = result == null || result.message == null || result.message.isEmpty()
                            ? getString(R.string.standard_error_message) : result.message;
                    emptyView.setText(message);
                    Toast.makeText(ForumListActivity.this, message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }
    }
}
