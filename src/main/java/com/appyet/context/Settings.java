/*
 * Reads and writes the app's preferences in a single private SharedPreferences file named
 * "settings". Each getter falls back to its own default when its key is absent. Forum credentials
 * are stored under keys ending in the module id, so each forum module keeps its own user name and
 * password. Every write uses apply(), which updates memory at once and writes to disk in the
 * background.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.forum.data.model.ForumModule;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class Settings {
    /** Sort orders, the indexes of R.array.sortarticleby_entries. */
    public static final int SORT_NEWEST_FIRST = 0;
    public static final int SORT_OLDEST_FIRST = 1;
    public static final int SORT_TITLE = 2;

    public final SharedPreferences preferences;

    public Settings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Writes the defaults of settings that were never stored.
     */
    public void initialize() {
        SharedPreferences.Editor editor = preferences.edit();
        // Writes only missing keys, so values the user changed survive every start.
        if (!preferences.contains("sort_order")) editor.putInt("sort_order", SORT_NEWEST_FIRST);
        if (!preferences.contains("hide_read")) editor.putBoolean("hide_read", false);
        // A single apply stores both defaults together.
        editor.apply();
    }

    public int getSortOrder() {
        return preferences.getInt("sort_order", SORT_NEWEST_FIRST);
    }

    public void setSortOrder(int sortOrder) {
        preferences.edit().putInt("sort_order", sortOrder).apply();
    }

    public boolean isHideRead() {
        return preferences.getBoolean("hide_read", false);
    }

    public void setHideRead(boolean hideRead) {
        preferences.edit().putBoolean("hide_read", hideRead).apply();
    }

    public boolean isKeepUnreadOnStar() {
        return preferences.getBoolean("keep_unread_on_star", false);
    }

    public boolean isConfirmMarkAllRead() {
        // Defaults to true: the app asks before marking everything read unless this is turned off.
        return preferences.getBoolean("confirm_mark_all_read", true);
    }

    public boolean isDarkTheme() {
        return preferences.getBoolean("dark_theme", false);
    }

    public String getDefaultLayout() {
        return preferences.getString("default_layout", "LIST");
    }

    /**
     * 1 shows search as an action bar item, 2 as the bar below the toolbar.
     */
    public int getSearchPlacement() {
        // Defaults to 1, the action bar item.
        return preferences.getInt("search_placement", 1);
    }

    public String getForumUserName(ForumModule forumModule) {
        // Example: module 7 reads forum_user_name_7. Returns null when that module never stored a
        // name.
        return preferences.getString("forum_user_name_" + forumModule.moduleId, null);
    }

    public void setForumUserName(ForumModule forumModule, String userName) {
        // Keyed by the module's id, so signing in to one module leaves the other modules' names
        // untouched.
        preferences.edit().putString("forum_user_name_" + forumModule.moduleId, userName).apply();
    }

    public String getForumPassword(ForumModule forumModule) {
        // Returns null when this module has no stored password.
        return preferences.getString("forum_password_" + forumModule.moduleId, null);
    }

    public void setForumPassword(ForumModule forumModule, String password) {
        preferences.edit().putString("forum_password_" + forumModule.moduleId, password).apply();
    }
}
