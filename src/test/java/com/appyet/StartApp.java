package com.appyet;

import static org.robolectric.Shadows.shadowOf;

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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pull the feeds from their servers (the stand-ins in stubs/), as the list's pull to refresh does.
        ApplicationContext appContext = (ApplicationContext) activity.getApplication();
        appContext.syncManager.syncAll(true);
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        } while (appContext.getSyncingCount() > 0 && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        System.out.println("=== " + activity.getTitle() + " ===");
        print(activity.getWindow().getDecorView(), "");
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
