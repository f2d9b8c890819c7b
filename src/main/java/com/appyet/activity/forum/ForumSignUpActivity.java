/*
 * Adds a visible email field and a register call to the sign-in screen. send() loads the
 * configuration and registers the name, password and email. Only when that succeeds does it run
 * the inherited signIn(), so the new member is stored and returned exactly as on sign-in.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import java.util.Map;

import app.forum.api.ForumApi;

/**
 * Registers a new member, then signs in as ForumSignInActivity does.
 */
public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_up);
        third.setVisibility(View.VISIBLE);
        third.setHint(R.string.forum_email);
        third.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        submitButton.setText(R.string.sign_up);
    }

    @Override
    public ForumApi.Result<?> send(String userName, String password, String email) {
        appContext.forumManager.loadForumConfig(moduleId);
        ForumApi.Result<Map<String, Object>> result = appContext.forumManager.call(moduleId, "register", userName, password, email);
        // A failed register returns its own result, so its message is shown; if register succeeds
        // but signIn fails, the sign-in message is shown instead.
        return result.success ? signIn(userName, password) : result;
    }
}
