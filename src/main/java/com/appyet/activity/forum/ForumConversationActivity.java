/*
 * Shows the conversation list fragment for the module given in ARG_MODULE_ID and sends each tapped
 * conversation to ForumMessageActivity with its module and conversation id. The fragment is added
 * once under the tag "ForumConversationBox", and onActivityResult uses that tag to find it again
 * and hand it the results. The Up button closes the screen.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import app.forum.account.ForumConversationBoxFragment;

/**
 * Hosts the conversation box of ARG_MODULE_ID; a tapped conversation opens its messages.
 */
public class ForumConversationActivity extends AppCompatActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_conversation);
        setTitle(R.string.conversations);
        // Only on first creation: after a rotation or restore the fragment manager brings back the
        // old fragment, and adding another would put a second box in the frame.
        if (savedInstanceState == null) {
            ForumConversationBoxFragment fragment = new ForumConversationBoxFragment();
            Bundle arguments = new Bundle();
            // A missing extra becomes module 0, which the fragment receives as it is.
            arguments.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_conversation_frame, fragment, "ForumConversationBox").commit();
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String id) {
        Intent intent = new Intent(this, ForumMessageActivity.class);
        // longValue() selects putExtra(String, long); passing the Long itself would match the
        // Serializable overload, while ForumMessageActivity reads the value with getLongExtra.
        intent.putExtra("ARG_MODULE_ID", moduleId.longValue());
        // ForumMessageActivity shows this conversation instead of the inbox when this extra is
        // non-null.
        intent.putExtra("ARG_CONVERSATION_ID", id);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The box starts the compose screen through this activity; its result belongs to the box.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ForumConversationBox");
        // With no fragment under that tag, the result is dropped.
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's Up button; finishing returns to whatever started
        // this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
