/*
 * Runs the server's search with the ARG_SEARCH_QUERY extra, which is also the title, and lists
 * each entry of results as title, board and author, with the body on the next line.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import java.util.List;

import app.forum.api.ForumApi;

/**
 * The forum's topics that match ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends ForumListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Override
    public ForumApi.Result<List<String>> load() {
        return rows(appContext.forumManager.call(moduleId, "search", getIntent().getStringExtra("ARG_SEARCH_QUERY")), "results",
                item -> item.get("title") + " (" + item.get("board") + ", " + ForumApi.text(item.get("author")) + ")\n" + item.get("body"));
    }
}
