/*
 * Lists messages through ForumListActivity. With a conversation id it asks the server for that
 * conversation and shows each message as author and body. Without one it loads the inbox and shows
 * subject, author and body. The title comes from the conversation kept in appContext.forumState
 * when one is set, and otherwise is the generic messages title.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import java.util.List;

import app.forum.api.ForumApi;

/**
 * Messages from the server: the signed-in user's inbox, or with ARG_CONVERSATION_ID that
 * conversation's messages.
 */
public class ForumMessageActivity extends ForumListActivity {
    public String conversationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, because that call already starts load(), which branches on
        // this field.
        conversationId = getIntent().getStringExtra("ARG_CONVERSATION_ID");
        super.onCreate(savedInstanceState);
        // Both conditions are needed: the title comes from the shared selected conversation, which
        // is set outside this screen and may be null.
        if (conversationId != null && appContext.forumState.selectedConversation != null)
            setTitle(appContext.forumState.selectedConversation.title);
        else
            setTitle(R.string.messages);
    }

    @Override
    public ForumApi.Result<List<String>> load() {
        if (conversationId != null)
            return rows(appContext.forumManager.call(moduleId, "get_conversation", conversationId), "messages",
                    item -> ForumApi.text(item.get("author")) + ": " + item.get("body"));
        return rows(appContext.forumManager.call(moduleId, "get_inbox"), "messages",
                item -> item.get("subject") + " (" + ForumApi.text(item.get("author")) + ")\n" + item.get("body"));
    }
}
