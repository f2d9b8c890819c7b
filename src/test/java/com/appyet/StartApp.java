/*
 * Runs the app end to end as a single Robolectric test. It starts a ForumServer on port 8090,
 * marks the network validated, launches MainActivity, syncs every feed and prints the visible view
 * tree. Each semicolon-separated entry of the ACTIONS environment variable is applied by act().
 * settle() then gives loads time, follow() opens or closes the screens the action caused, and
 * print() shows the result. The three deques move together as one stack: follow() pushes a screen,
 * a request code and an intent at once, and pops all three at once.
 */
package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The app's start on this machine: Robolectric is the Android host. Launches MainActivity, syncs
 * the feeds and prints what the screen shows; then runs the ACTIONS a user would take and prints
 * the screen after each. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    // The open screens, MainActivity at the bottom, with the request code each was started for.
    final Deque<Activity> screens = new ArrayDeque<>();
    /**
     * -1 marks a screen that was started without a result, so nothing is handed back when it
     * finishes.
     */
    final Deque<Integer> requests = new ArrayDeque<>();
    /**
     * The intent that opened each screen, passed back to receiveResult as the one it was started
     * with.
     */
    final Deque<Intent> intents = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        // The forum server stand-in, at the address of the forum module's metadata.
        new forum.server.ForumServer(forum.server.ForumServer.DATA_FILE).start(8090);
        // A device whose internet connection is validated, as media downloads require.
        ApplicationContext appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = appContext.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The shadow gives the active network capabilities that include VALIDATED.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        ExoDownLoadManger.create(appContext);
        // FEED_LINK starts the app with a feed link (its preview), as a browser hands one on.
        String link = System.getenv("FEED_LINK");
        // Without FEED_LINK the activity gets an empty intent, as on a plain launch.
        Intent intent = link == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        screens.push(activity);
        // Pull the feeds from their servers (the stand-ins in stubs/), as the list's pull to refresh does.
        appContext.syncManager.syncAll(true);
        // The sync wait is capped at 30 seconds of wall time; the loop stops as soon as no sync is
        // counted as running.
        long end = System.currentTimeMillis() + 30000;
        do {
            // Idling advances the main looper's clock, so results the sync posts to it are
            // delivered.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        } while (appContext.getSyncingCount() > 0 && System.currentTimeMillis() < end);
        // Three more seconds let the shown screen load what the sync stored.
        settle(3);
        print();
        String actions = System.getenv("ACTIONS");
        // Example: ACTIONS="click Sign in;type Username=alice;back" runs three actions; an empty
        // piece, such as one after a trailing semicolon, is skipped.
        for (String action : actions == null ? new String[0] : actions.split(";")) {
            if (action.trim().isEmpty()) continue;
            System.out.println("\n> " + action.trim());
            // The verb is the text before the first space; the rest, trimmed, is the argument.
            String verb = action.trim().split(" ")[0];
            act(verb, action.trim().substring(verb.length()).trim());
            // "wait N" matches no case in act, so it only settles for N seconds, with substring(4)
            // dropping the word "wait"; every other verb settles for 3 seconds.
            settle(verb.equals("wait") ? Integer.parseInt(action.trim().substring(4).trim()) : 3);
            // follow runs after settling, so any activity the action started has been recorded by
            // then.
            follow();
            print();
        }
    }

    /**
     * A showing dialog becomes the search root for click and type; tap, press and search always
     * act on the top screen itself.
     */
    void act(String verb, String arg) {
        Activity screen = screens.peek();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
        switch (verb) {
            case "tap":
            case "press":
                // Takes the first visible list on the screen; the argument is an adapter position.
                View list = find(screen.getWindow().getDecorView(), null);
                int position = Integer.parseInt(arg);
                // findViewHolderForAdapterPosition returns null for a position with no bound
                // holder, which would throw here. For an AbsListView both tap and press become an
                // item click, and the position is passed as the id.
                if (list instanceof RecyclerView) {
                    View row = ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView;
                    if (verb.equals("tap")) row.performClick();
                    else row.performLongClick();
                } else {
                    ((AbsListView) list).performItemClick(null, position, position);
                }
                break;
            case "click":
                // A text not found among the shown views is tried as the title of an options menu
                // item.
                View view = find(root, arg);
                if (view != null) click(view);
                else clickMenu(screen, arg);
                break;
            // The argument has the form "text=value": the part before the first '=' names the
            // field by its text or hint, and the rest is set into it, so "Password=alice123" fills
            // the field whose hint is Password.
            case "type":
                ((EditText) find(root, arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "search":
                // The casts require the top screen to be MainActivity and its content fragment to
                // implement OnQueryTextListener; otherwise they throw ClassCastException.
                Fragment content = ((MainActivity) screen).getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
                ((SearchView.OnQueryTextListener) content).onQueryTextSubmit(arg);
                break;
            case "back":
                screen.onBackPressed();
                break;
            default:
                break;
        }
    }

    /** The shown view whose text or hint is the given text; with null, the first list. */
    static View find(View view, String text) {
        // A hidden view returns at once, so nothing inside a hidden parent is ever matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Text and hint are compared with contentEquals; the search is depth-first, so the first
        // match in child order wins.
        if (text == null ? view instanceof RecyclerView || view instanceof AbsListView
                : view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(((TextView) view).getHint()))))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the view, the row of a list it stands in, or the nearest clickable parent. */
    static void click(View view) {
        // Walks up through the parents until one handles the click; if none does, the click is
        // dropped without notice.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) v.getParent();
                // The position comes from the list itself, so header rows count toward it.
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable() || v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
    }

    /** Picks the options menu item with that title, as the overflow menu does. */
    static void clickMenu(Activity screen, String title) {
        // A fresh menu is created and prepared through the activity's panel callbacks, so it holds
        // the items the options menu would show.
        Menu menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Every item whose title matches is selected, not only the first.
            if (title.contentEquals(item.getTitle())) screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        }
    }

    /** Opens the screen an action started; closes a finished one and hands its result back. */
    void follow() throws Exception {
        // Every start is listed for the application; one for a result also for its activity.
        ShadowActivity.IntentForResult forResult = shadowOf(screens.peek()).getNextStartedActivityForResult();
        Intent started = shadowOf(screens.peek().getApplication()).getNextStartedActivity();
        // A start without a component, such as an implicit view intent, is consumed and ignored.
        if (started != null && started.getComponent() != null) {
            // The class is loaded by name and taken through its full lifecycle with the intent it
            // was started with.
            screens.push(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get());
            requests.push(forResult != null ? forResult.requestCode : -1);
            intents.push(started);
            settle(3);
        }
        // Pops every finished screen but never the bottom one; a result goes to the screen below
        // only when its request code is non-negative.
        while (screens.size() > 1 && screens.peek().isFinishing()) {
            ShadowActivity finished = shadowOf(screens.pop());
            Intent opener = intents.pop();
            if (requests.pop() >= 0) shadowOf(screens.peek()).receiveResult(opener, finished.getResultCode(), finished.getResultIntent());
            settle(3);
        }
    }

    /** Lets the screen's background loads finish and deliver their results. */
    static void settle(int seconds) throws InterruptedException {
        // Each tenth of a second both advances the looper and sleeps in real time, so work on
        // other threads can finish and post back; 3 seconds means 30 rounds.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /**
     * The top screen's class and title head the output; toasts are reset after printing, so each
     * one is printed once.
     */
    void print() {
        Activity screen = screens.peek();
        System.out.println("=== " + screen.getClass().getSimpleName() + ": " + screen.getTitle() + " ===");
        print(screen.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog ---");
            print(dialog.getWindow().getDecorView(), "");
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    static void print(View view, String indent) {
        // Hidden views are left out together with their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Fields print as "[hint: text]" even when empty; other text views print only when they
        // have text, with newlines turned into spaces.
        if (view instanceof EditText)
            System.out.println(indent + "[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText().toString().replace('\n', ' '));
        // Indentation deepens only below views that have an id.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            print(((ViewGroup) view).getChildAt(i), indent + (view.getId() != View.NO_ID ? "  " : ""));
    }
}
