/*
 * Sets up the form base as a sign-in screen with two fields: user name and a masked password.
 * send() reloads the module's forum configuration before signing in. signIn() is a separate method
 * so that ForumSignUpActivity can reuse it after registering. A successful sign-in refreshes the
 * user and stores the name and password per module in Settings. The screen then returns RESULT_OK
 * with the module id.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;

import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import java.util.Map;

import app.forum.api.ForumApi;
import app.forum.data.model.ForumModule;

/**
 * Signs in with user name and password; success keeps them in the settings and returns RESULT_OK
 * with ARG_MODULE_ID.
 */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_in);
        first.setHint(R.string.forum_user_name);
        second.setHint(R.string.forum_password);
        second.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        submitButton.setText(R.string.sign_in);
    }

    @Override
    public ForumApi.Result<?> send(String userName, String password, String email) {
        // Runs before the sign-in call; the third argument (email) is ignored on this screen.
        appContext.forumManager.loadForumConfig(moduleId);
        return signIn(userName, password);
    }

    public ForumApi.Result<Map<String, Object>> signIn(String userName, String password) {
        ForumApi.Result<Map<String, Object>> result = appContext.forumManager.signIn(userName, password);
        if (result.success) {
            appContext.forumManager.loadUser(moduleId);
            // Fetched after loadUser, so the module carries the refreshed user; its moduleId is
            // the key under which Settings stores the credentials.
            ForumModule module = appContext.forumManager.getForumModule(moduleId);
            appContext.settings.setForumUserName(module, userName);
            appContext.settings.setForumPassword(module, password);
        }
        return result;
    }

    @Override
    public void onSent() {
        Intent data = new Intent();
        // Tells the caller which module is now signed in.
        data.putExtra("ARG_MODULE_ID", moduleId);
        setResult(RESULT_OK, data);
        finish();
    }
}
