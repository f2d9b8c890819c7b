/*
 * Base class for the forum's form screens. Subclasses call super in onCreate, then set the hints
 * and visibility of the three shared text fields and supply send() and onSent(). A tap on the
 * submit button reads all three fields into a new SendTask. The task disables the button and calls
 * send() on a background thread. It then re-enables the button and either calls onSent() or shows
 * an error text. moduleId comes from the ARG_MODULE_ID extra (0 if absent), and subclasses pass it
 * to the forum manager.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import app.common.util.AppLog;
import app.common.util.BackgroundTask;
import app.forum.api.ForumApi;

/**
 * The forum's forms (sign in, sign up, new conversation): up to three fields and a button that
 * sends them to the server off the main thread; a failure shows the server's message.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText first;
    public EditText second;
    public EditText third;
    public TextView errorView;
    public Button submitButton;
    public SendTask sendTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_form);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        first = findViewById(R.id.form_first);
        second = findViewById(R.id.form_second);
        third = findViewById(R.id.form_third);
        errorView = findViewById(R.id.form_error);
        submitButton = findViewById(R.id.form_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task for each tap; sendTask keeps the latest one. Further taps while a
                // task runs are blocked because onPreExecute disables the button.
                sendTask = new SendTask();
                // All three fields are always passed, shown or not, so send() gets three strings
                // even on two-field forms.
                sendTask.execute(first.getText().toString(), second.getText().toString(), third.getText().toString());
            }
        });
    }

    /** Runs off the main thread. */
    public abstract ForumApi.Result<?> send(String first, String second, String third);

    /** The server accepted the form. */
    public abstract void onSent();

    /**
     * An inner, non-static class, so it can reach the activity's views and its send() and
     * onSent().
     */
    public class SendTask extends BackgroundTask<String, Void, ForumApi.Result<?>> {
        @Override
        protected void onPreExecute() {
            // Stays disabled until onPostExecute, so a second tap cannot start a parallel send.
            // The previous error text is cleared here.
            submitButton.setEnabled(false);
            errorView.setText("");
        }

        @Override
        protected ForumApi.Result<?> doInBackground(String... fields) {
            try {
                // fields holds the three strings in the order of the execute call: first, second,
                // third.
                return send(fields[0], fields[1], fields[2]);
            } catch (Exception ex) {
                AppLog.logError(ex);
                // A null result means the send failed without a message; onPostExecute then shows
                // the standard error.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ForumApi.Result<?> result) {
            try {
                submitButton.setEnabled(true);
                // Example: success false with message "Wrong password" reaches the last branch and
                // shows that text. Success false with an empty message shows
                // standard_error_message instead.
                if (result != null && result.success) {
                    onSent();
                } else if (result == null || result.message == null || result.message.isEmpty()) {
                    errorView.setText(R.string.standard_error_message);
                } else {
                    errorView.setText(result.message);
                }
            } catch (Exception ex) {
                // Also catches throws from onSent(); such a throw is only logged, and the button
                // is already enabled again.
                AppLog.logError(ex);
            }
        }
    }
}
