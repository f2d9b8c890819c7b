/*
 * Drives the forum account screen inside MainActivity against a ForumServer that each test starts
 * and tearDown stops. Helpers open the account fragment for module 9 and wait until a new instance
 * has finished its load task. Each card is flattened to "header: row|row" text, and rows are
 * clicked by their label. screen() launches the activity an intent names and joins its list items
 * with "|". The tests cover how the cards follow sign-in state, refresh, search, the sign-in form
 * and its errors, sign-out, and how the browse fragment registers with the activity.
 */
package app.forum.account;

import static app.forum.ForumTestSupport.finished;
import static app.forum.ForumTestSupport.iconTint;
import static app.forum.ForumTestSupport.idleUntil;
import static app.forum.ForumTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumListActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.forum.ForumTestSupport;
import app.forum.data.model.ForumModule;
import forum.server.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    ApplicationContext app;
    ForumServer server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The Robolectric application is cast to ApplicationContext so tests can reach
        // forumManager and settings directly.
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Each test gets its own server, and tearDown stops it, so no server outlives its test.
        server = ForumTestSupport.startServer(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Captures the fragment shown before the call so the wait can tell a newly created account
     * fragment from the one already on screen, which has already finished loading.
     */
    ForumAccountFragment openAccount() {
        ForumAccountFragment previous = account();
        activity.openForumAccount(9);
        return awaitAccount(previous);
    }

    ForumAccountFragment awaitAccount(ForumAccountFragment previous) {
        // All three conditions are needed: a different instance than before, a non-null one (the
        // frame may hold another fragment or nothing for a moment), and a finished loadTask so the
        // cards show loaded rows.
        idleUntil(() -> account() != previous && account() != null && finished(account().loadTask));
        return account();
    }

    ForumAccountFragment account() {
        Fragment current = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // Returns null when the frame holds anything else, so awaitAccount keeps waiting rather
        // than failing on a cast.
        return current instanceof ForumAccountFragment ? (ForumAccountFragment) current : null;
    }

    String card(int cardId) {
        View card = activity.findViewById(cardId);
        // Example: a signed-out account card yields "Account: Sign in|Sign up", with the header
        // text joined to the row labels as texts() returns them.
        return texts(card, R.id.card_header_title) + ": " + texts(card, R.id.row_label);
    }

    void click(String label) {
        // The account card is searched before the forum card, and only the first row whose label
        // matches exactly is clicked; the failure message lists the account card only.
        for (int cardId : new int[]{R.id.card_account, R.id.card_forum})
            for (View row : activity.findViewById(cardId).getTouchables())
                if (row.findViewById(R.id.row_label) != null && ((TextView) row.findViewById(R.id.row_label)).getText().equals(label)) {
                    row.performClick();
                    return;
                }
        throw new AssertionError("no row " + label + " in " + card(R.id.card_account));
    }

    void signInStored() {
        // Writes credentials straight into settings for module 9, with no server round trip;
        // callers reopen the screen, and sometimes reset the manager, so the stored name is used.
        ForumModule module = app.forumManager.getForumModule(9);
        app.settings.setForumUserName(module, "alice");
        app.settings.setForumPassword(module, "alice123");
    }

    <T extends ForumListActivity> String screen(Intent intent, Class<T> type) {
        // The intent must target the expected class and carry module 9 as a long extra; the
        // default of 0 makes a missing extra fail.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(9, intent.getLongExtra("ARG_MODULE_ID", 0));
        ForumListActivity screen = Robolectric.buildActivity(type, intent).setup().get();
        // Waits for the launched screen's own load task so its adapter holds the server's rows.
        idleUntil(() -> finished(screen.loadTask));
        ListView list = screen.findViewById(R.id.list);
        StringBuilder rows = new StringBuilder();
        // A null adapter yields an empty string instead of throwing; items are joined by their
        // toString, e.g. "Boards: 3|Topics: 4|...".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.append(i > 0 ? "|" : "").append(list.getAdapter().getItem(i));
        return rows.toString();
    }

    @Test
    public void accountCardsFollowSignInStateWithStoredCredentials() {
        // Signed out, the account card offers only sign in and sign up, while the forum card's
        // rows are present regardless.
        openAccount();
        assertEquals("Account: Sign in|Sign up", card(R.id.card_account));
        assertEquals("Forum: People|Statistics", card(R.id.card_forum));

        signInStored();
        // Once credentials are stored and the manager is reset, the reopened card's header becomes
        // the stored user name and the signed-in rows replace sign in and sign up.
        app.forumManager.reset();
        openAccount();
        assertEquals("alice: Messages|Conversations|Profile|Sign out", card(R.id.card_account));
    }

    @Test
    public void refreshShowsTheSessionStartedElsewhere() {
        ForumAccountFragment fragment = openAccount();
        // The session is started through the manager behind the fragment's back; only the refresh
        // menu item makes the card show it.
        app.forumManager.signIn("alice", "alice123");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        idleUntil(() -> finished(fragment.loadTask));
        assertEquals("alice: Messages|Conversations|Profile|Sign out", card(R.id.card_account));
        // The menu icons read on light and dark action bars.
        assertEquals(app.getColor(R.color.grey600), iconTint(fragment, "#FFFFFF", R.id.menu_refresh));
        assertEquals(Color.WHITE, iconTint(fragment, "#C8102E", R.id.menu_search));
    }

    @Test
    public void searchOpensResultsFromTheServer() {
        // Submitting the query starts the search screen through the application, which is why the
        // application shadow supplies the intent.
        openAccount().onQueryTextSubmit("derby");
        String results = screen(shadowOf(app).getNextStartedActivity(), ForumSearchActivity.class);
        // The whole result text is the assertion message, so a failure shows every row.
        assertTrue(results, results.startsWith("Derby tickets (Match day, bruno)"));
        assertTrue(results, results.contains("|Best barbecue in town (Off topic, diego)"));
    }

    @Test
    public void signInThroughTheFormThenEveryRowOpensItsScreen() {
        ForumAccountFragment signedOut = openAccount();
        click("Sign in");
        // Sign in is started for a result with request code 3, and that request is what the result
        // is later delivered against.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        // The form is built from the captured intent, so it sees the same module extra.
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, started.intent).setup().get();
        signIn.first.setText("alice");
        signIn.second.setText("alice123");
        signIn.submitButton.performClick();
        // Submitting runs in sendTask; waiting for it makes the result code and the stored name
        // checkable.
        idleUntil(() -> finished(signIn.sendTask));
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("alice", app.settings.getForumUserName(app.forumManager.getForumModule(9)));

        // Robolectric does not chain the two activities, so the form's result is handed to
        // MainActivity by hand; the account fragment that follows is what awaitAccount waits for.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
        awaitAccount(signedOut);
        assertEquals("alice: Messages|Conversations|Profile|Sign out", card(R.id.card_account));

        click("Messages");
        assertEquals("Welcome (bruno)\nWelcome to the forum, alice!|Derby (carla)\nAre you going to the derby?",
                screen(shadowOf(app).getNextStartedActivity(), com.appyet.activity.forum.ForumMessageActivity.class));
        click("Profile");
        Intent profile = shadowOf(app).getNextStartedActivity();
        // The profile opened is the signed-in user's, identified by the string extra "1".
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
        assertEquals("alice #1|Posts: 13|Online now", screen(profile, com.appyet.activity.forum.ForumProfileActivity.class));
        click("People");
        assertEquals("alice", screen(shadowOf(app).getNextStartedActivity(), com.appyet.activity.forum.ForumPeopleActivity.class));
        click("Statistics");
        assertEquals("Boards: 3|Topics: 4|Posts: 28|Members: 4|Online: 1",
                screen(shadowOf(app).getNextStartedActivity(), com.appyet.activity.forum.ForumStatisticsActivity.class));
        click("Conversations");
        // For conversations only the target class is checked; ForumConversationActivityTest covers
        // that screen.
        assertEquals(ForumConversationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // No card row opens settings, so its intent is built directly with the long module id.
        Intent settings = new Intent(app, ForumSettingsActivity.class).putExtra("ARG_MODULE_ID", 9L);
        // Only the tail is asserted, so the address text before "/xmlrpc" is left unchecked.
        assertTrue(screen(settings, ForumSettingsActivity.class).endsWith("/xmlrpc|Signed in as alice"));
    }

    @Test
    public void signInFormShowsTheServersMessageOrTheStandardError() {
        Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 9L);
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        signIn.first.setText("alice");
        // A wrong password shows the server's own message as-is and stores no user name.
        signIn.second.setText("wrong");
        signIn.submitButton.performClick();
        idleUntil(() -> finished(signIn.sendTask));
        assertEquals("Incorrect password.", signIn.errorView.getText().toString());
        assertNull(app.settings.getForumUserName(app.forumManager.getForumModule(9)));

        // With the server stopped the request fails outright; the form then shows the standard
        // error string and the result stays canceled.
        server.stop();
        signIn.second.setText("alice123");
        signIn.submitButton.performClick();
        idleUntil(() -> finished(signIn.sendTask));
        assertEquals(app.getString(R.string.standard_error_message), signIn.errorView.getText().toString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
    }

    @Test
    public void signOutClearsCredentialsAndSession() {
        signInStored();
        ForumAccountFragment signedIn = openAccount();
        // Sign out asks for confirmation first; the positive button of the latest dialog confirms
        // it.
        click("Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitAccount(signedIn);
        assertEquals("Account: Sign in|Sign up", card(R.id.card_account));
        assertNull(app.settings.getForumUserName(app.forumManager.getForumModule(9)));
        // Signing out also ends the session on the server, not only the stored credentials.
        assertTrue(server.sessions.isEmpty());
    }

    @Test
    public void browseListsTheBoardsAndRegistersItsCallback() {
        // Browse puts ForumBrowseFragment in the content frame, which hosts a child list fragment
        // under the tag "ForumBrowseFragment".
        activity.openForumBrowse(9);
        idleUntil(() -> {
            ForumBrowseFragment browse = (ForumBrowseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
            ForumBrowseListFragment list = browse == null ? null : (ForumBrowseListFragment) browse.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
            // Waits for the board load and for the activity's fragmentCallback to be set, because
            // the next assertion reads that callback.
            return list != null && finished(list.loadTask) && activity.fragmentCallback != null;
        });
        ForumBrowseFragment browse = (ForumBrowseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // The callback must refer to the browse fragment itself, not to its child list.
        assertSame(browse, activity.fragmentCallback.fragment);
        ListView boards = activity.findViewById(R.id.list);
        assertEquals(3, boards.getAdapter().getCount());
        // A board row reads as its name, a number in parentheses, then its description on a new
        // line.
        assertEquals("Match day (2)\nTalk about the games", boards.getAdapter().getItem(0));
    }
}
