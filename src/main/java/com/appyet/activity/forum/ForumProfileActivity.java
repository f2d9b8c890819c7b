/*
 * Looks up one member by the ARG_USER_NAME extra with get_user_info. It builds three rows by hand
 * instead of through rows(): name with user id, post count, and online state. The same extra is
 * used as the title.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import app.forum.api.ForumApi;

/**
 * The member of ARG_USER_NAME (ARG_USER_ID) as the server knows them.
 */
public class ForumProfileActivity extends ForumListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_USER_NAME"));
    }

    @Override
    public ForumApi.Result<List<String>> load() {
        ForumApi.Result<Map<String, Object>> reply = appContext.forumManager.call(moduleId, "get_user_info", getIntent().getStringExtra("ARG_USER_NAME"));
        ForumApi.Result<List<String>> result = new ForumApi.Result<>();
        result.success = reply.success;
        result.message = reply.message;
        if (reply.success) {
            result.data = new ArrayList<>();
            result.data.add(ForumApi.text(reply.data.get("username")) + " #" + reply.data.get("user_id"));
            // The cast requires post_count to be an Integer; any other number type throws, and
            // LoadTask then shows the standard error.
            result.data.add(getString(R.string.forum_posts, (Integer) reply.data.get("post_count")));
            // Compares against TRUE, so a missing or null online value counts as offline.
            result.data.add(getString(Boolean.TRUE.equals(reply.data.get("online")) ? R.string.forum_online : R.string.forum_offline));
        }
        return result;
    }
}
