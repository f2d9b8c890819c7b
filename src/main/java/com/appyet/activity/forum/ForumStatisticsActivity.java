/*
 * Calls get_statistics and builds five formatted rows from the single reply map. It keeps the
 * reply's success flag and message, so a failure shows the server's text. Each count is cast to
 * Integer before it goes into its format string.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.forum.api.ForumApi;

/**
 * The forum's counts: boards, topics, posts, members and members online.
 */
public class ForumStatisticsActivity extends ForumListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.statistics);
    }

    @Override
    public ForumApi.Result<List<String>> load() {
        ForumApi.Result<Map<String, Object>> reply = appContext.forumManager.call(moduleId, "get_statistics");
        ForumApi.Result<List<String>> result = new ForumApi.Result<>();
        result.success = reply.success;
        result.message = reply.message;
        // Each of the five keys must hold an Integer. A missing key passes null to its format, and
        // a different number type throws in the cast, which LoadTask shows as the standard error.
        if (reply.success) {
            result.data = new ArrayList<>();
            result.data.add(getString(R.string.forum_stat_boards, (Integer) reply.data.get("boards")));
            result.data.add(getString(R.string.forum_stat_topics, (Integer) reply.data.get("topics")));
            result.data.add(getString(R.string.forum_stat_posts, (Integer) reply.data.get("posts")));
            result.data.add(getString(R.string.forum_stat_members, (Integer) reply.data.get("members")));
            result.data.add(getString(R.string.forum_stat_online, (Integer) reply.data.get("online")));
        }
        return result;
    }
}
