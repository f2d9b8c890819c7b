/*
 * Shows two rows built from local state instead of a server list: the module's forum address and
 * who is signed in. load() first refreshes the user from the server, then reads the module held by
 * the forum manager, so the signed-in row reflects that refresh.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import java.util.ArrayList;
import java.util.List;

import app.forum.api.ForumApi;
import app.forum.data.model.ForumModule;

/**
 * The module's forum address and the user signed in there (asked of the server again).
 */
public class ForumSettingsActivity extends ForumListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.forum_settings);
    }

    @Override
    public ForumApi.Result<List<String>> load() {
        appContext.forumManager.loadUser(moduleId);
        ForumModule module = appContext.forumManager.getForumModule(moduleId);
        ForumApi.Result<List<String>> result = new ForumApi.Result<>();
        // Always marked as success, so no server message reaches the empty view; a thrown
        // exception does, and it appears as the standard error.
        result.success = true;
        result.data = new ArrayList<>();
        result.data.add(getString(R.string.forum_address, appContext.forumManager.getUrl(moduleId)));
        result.data.add(module.isSignedIn() ? getString(R.string.forum_signed_in_as, module.user.userName) : getString(R.string.forum_signed_out));
        return result;
    }
}
