/*
 * Calls get_online_users for the module and lists the username of each entry in the reply's users
 * array, one row per member, through the rows() helper of ForumListActivity.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import java.util.List;

import app.forum.api.ForumApi;

/**
 * The members online now.
 */
public class ForumPeopleActivity extends ForumListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.people);
    }

    @Override
    public ForumApi.Result<List<String>> load() {
        return rows(appContext.forumManager.call(moduleId, "get_online_users"), "users", item -> ForumApi.text(item.get("username")));
    }
}
