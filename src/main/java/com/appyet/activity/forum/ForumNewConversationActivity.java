/*
 * Uses the form base for the three fields of a new conversation and sends them as a single
 * new_conversation call. Recipients are passed as the one comma-separated string the user typed.
 * On success the screen sets result code 1 and closes; ForumConversationActivity then passes that
 * result on to the conversation box fragment.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import app.forum.api.ForumApi;

/**
 * Starts a conversation: recipients (user names, comma separated), subject and message. Success
 * returns result 1.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.forum_new_conversation);
        first.setHint(R.string.forum_recipients);
        second.setHint(R.string.forum_subject);
        // The message needs the third field, which the sign-in form leaves unshown.
        third.setVisibility(View.VISIBLE);
        third.setHint(R.string.forum_message);
        submitButton.setText(R.string.forum_send);
    }

    @Override
    public ForumApi.Result<?> send(String recipients, String subject, String message) {
        return appContext.forumManager.call(moduleId, "new_conversation", recipients, subject, message);
    }

    @Override
    public void onSent() {
        // A plain 1, not RESULT_OK (-1); a back press leaves RESULT_CANCELED (0) instead.
        setResult(1);
        finish();
    }
}
