/*
 * Tests the forum conversation list against a local ForumServer, with alice signed in and her user
 * loaded before each test. The list's adapter is a HeaderViewListAdapter whose footer shows while
 * more pages may follow. rows() unwraps that adapter, and awaitRows() idles until the inner
 * adapter has exactly the wanted count and the list is visible. scrollToEnd() calls the scroll
 * listener as if the last items were on screen. Menu actions go to the fragment tagged
 * "ForumConversationBox", and the tests cover paging, failures, composing and opening a
 * conversation.
 */
package com.appyet.activity.forum;

import static app.forum.ForumTestSupport.finished;
import static app.forum.ForumTestSupport.iconTint;
import static app.forum.ForumTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.forum.ForumTestSupport;
import forum.server.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumConversationActivityTest {
    ApplicationContext app;
    ForumServer server;
    ForumConversationActivity activity;
    ListView list;

    @Before
    public void setUp() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = ForumTestSupport.startServer(app);
        // Config, sign-in and user load run in this order so the screen starts with a session and
        // a known user.
        app.forumManager.loadForumConfig(9);
        app.forumManager.signIn("alice", "alice123");
        app.forumManager.loadUser(9);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void open() {
        Intent intent = new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", 9L);
        activity = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.list);
        // The first page holds 20 conversations.
        awaitRows(20);
    }

    ListAdapter rows() {
        // Returns null until an adapter is set; the cast relies on the list always wrapping its
        // adapter for the header and footer.
        return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    void awaitRows(int count) {
        // Also requiring visibility skips the moment when rows exist but the list is still hidden.
        idleUntil(() -> rows() != null && rows().getCount() == count && list.getVisibility() == View.VISIBLE);
    }

    String row(int position, int id) {
        // Builds a fresh view for the position instead of reading an on-screen one, so any
        // position can be checked.
        return ((TextView) rows().getView(position, null, list).findViewById(id)).getText().toString();
    }

    Fragment box() {
        return activity.getSupportFragmentManager().findFragmentByTag("ForumConversationBox");
    }

    @Test
    public void pagesOfTwentyLoadOnScrollAndRefreshStartsOver() {
        open();
        assertEquals("Meet up", row(0, R.id.conversationtitle));
        assertEquals("alice", row(0, R.id.conversationauthor));
        assertEquals("bruno", row(1, R.id.conversationauthor));
        // One footer means another page may still load.
        assertEquals(1, list.getFooterViewsCount());

        // A later page that fails keeps the conversations shown.
        String token = app.forumManager.api.token;
        // Replacing the token makes the server reject the next page request.
        app.forumManager.api.token = "expired";
        scrollToEnd();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        // The failed page shows a toast but keeps the list visible with its 20 rows.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(20, rows().getCount());

        app.forumManager.api.token = token;
        scrollToEnd();
        // Once the token is restored, the retry appends the remaining 3 rows for 23, and with
        // nothing left the footer is removed.
        awaitRows(23);
        assertEquals("Match report", row(22, R.id.conversationtitle));
        assertEquals(0, list.getFooterViewsCount());

        // A refresh starts over, and the later pages load again.
        box().onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // After the refresh the list is back to the first page of 20 with its footer.
        awaitRows(20);
        assertEquals(1, list.getFooterViewsCount());
        scrollToEnd();
        awaitRows(23);
    }

    void scrollToEnd() {
        int total = list.getCount();
        // Example: after the first page the list count is 22 (a header, 20 rows and the footer),
        // so this reports items 17 to 21 as visible, which includes the last one.
        shadowOf(list).getOnScrollListener().onScroll(list, total - 5, 5, total);
    }

    @Test
    public void failuresToastTheServersMessageOrTheStandardErrorAndShowTheEmptyView() {
        app.forumManager.api.token = "expired";
        Intent intent = new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", 9L);
        activity = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        // An expired token on the first load shows the server's message and the empty view in
        // place of the list.
        assertEquals("Please sign in.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());

        server.stop();
        ShadowToast.reset();
        // With the server down, the refresh has no server message to show and falls back to the
        // standard error string.
        box().onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void composedConversationAppearsAndSignedOutComposeOpensSignIn() {
        open();
        // The menu icons read on light and dark action bars.
        assertEquals(app.getColor(R.color.grey600), iconTint(box(), "#FFFFFF", R.id.menu_new_conversation));
        assertEquals(Color.WHITE, iconTint(box(), "#C8102E", R.id.menu_refresh));
        box().onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Compose is started for a result with request code 8.
        assertEquals(8, started.requestCode);
        ForumNewConversationActivity compose = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
        compose.first.setText("nobody");
        compose.second.setText("Kick-off time");
        compose.third.setText("See you at four.");
        compose.submitButton.performClick();
        idleUntil(() -> finished(compose.sendTask));
        // An unknown recipient keeps the form open with the server's message.
        assertEquals("No member is called nobody.", compose.errorView.getText().toString());
        compose.first.setText("bruno");
        compose.submitButton.performClick();
        idleUntil(() -> finished(compose.sendTask));
        // Success finishes with result code 1, not RESULT_OK, and the test hands that same code
        // back.
        assertEquals(1, shadowOf(compose).getResultCode());

        shadowOf(activity).receiveResult(started.intent, 1, null);
        // The new conversation must appear first, with a time that contains a colon.
        idleUntil(() -> rows() != null && rows().getCount() > 0 && row(0, R.id.conversationtitle).equals("Kick-off time"));
        assertTrue(row(0, R.id.conversationtime).contains(":"));

        // Clearing the module's user makes compose open the sign-in screen instead.
        app.forumManager.getForumModule(9).user = null;
        box().onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappedConversationOpensItsMessages() {
        open();
        // The loading footer after the last conversation opens nothing.
        list.performItemClick(null, 21, 0);
        // List positions run one ahead of the wrapped adapter (position 1 opens row 0, "Meet up"),
        // so position 21 is the footer after twenty rows and opens nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        list.performItemClick(null, 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("23", intent.getStringExtra("ARG_CONVERSATION_ID"));
        ForumMessageActivity messages = Robolectric.buildActivity(ForumMessageActivity.class, intent).setup().get();
        idleUntil(() -> finished(messages.loadTask));
        // The message screen takes its title from the conversation.
        assertEquals("Meet up", messages.getTitle().toString());
        ListView messageList = messages.findViewById(R.id.list);
        assertEquals("alice: About meet up: see you there.", messageList.getAdapter().getItem(0));
    }
}
