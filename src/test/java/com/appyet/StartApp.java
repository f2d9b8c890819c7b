package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine: Robolectric is the Android host. Launches MainActivity and
 * prints what its screen shows. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The forum server stand-in, at the address of the forum module's metadata.
        new forum.server.ForumServer(forum.server.ForumServer.DATA_FILE).start(8090);
        // FEED_LINK starts the app with a feed link (its preview), as a browser hands one on.
        String link = System.getenv("FEED_LINK");
        Intent intent = link == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Pull the feeds from their servers (the stand-ins in stubs/), as the list's pull to refresh does.
        ApplicationContext appContext = (ApplicationContext) activity.getApplication();
        appContext.syncManager.syncAll(true);
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        } while (appContext.getSyncingCount() > 0 && System.currentTimeMillis() < end);
        settle();
        // TAB picks a navigation tab by its name, as a tap on it does.
        for (int i = 0; System.getenv("TAB") != null && i < activity.tabLayout.getTabCount(); i++) {
            if (System.getenv("TAB").contentEquals(activity.tabLayout.getTabAt(i).getText())) {
                activity.tabLayout.getTabAt(i).select();
                settle();
            }
        }
        System.out.println("=== " + activity.getTitle() + " ===");
        print(activity.getWindow().getDecorView(), "");
    }

    /** Lets the screen's background loads finish and deliver their results. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), indent + (view.getId() != View.NO_ID ? "  " : ""));
        }
    }
}
