/*
 * Static helpers for the forum tests. startServer runs ForumServer from its data file on a port
 * the system picks and writes that address into module 9's JsonData. It must run before the forum
 * module is opened. idleUntil and finished let tests wait for AsyncTasks to end. iconTint and
 * texts read back what the fragments rendered.
 */
package app.forum;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;

import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import forum.server.ForumServer;

/**
 * The forum tests' server (the stand-in on a free loopback port, set as module 9's address) and
 * their wait for background work.
 */
public class ForumTestSupport {
    public static ForumServer startServer(ApplicationContext app) throws Exception {
        ForumServer server = new ForumServer(ForumServer.DATA_FILE);
        // Port 0 lets the system pick a free port, which start returns.
        int port = server.start(0);
        // Edits only the loaded Metadata object, not the asset, and fails if module 9 is absent
        // from the metadata.
        app.metadata.getModule(9).JsonData = "{\"url\":\"http://127.0.0.1:" + port + "/xmlrpc\"}";
        return server;
    }

    /** Runs the main looper until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        // After 15 seconds the wait throws an AssertionError, so a stuck condition fails the test
        // instead of hanging.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not reached");
            shadowOf(Looper.getMainLooper()).idle();
            // Yields between idles so that background threads get a chance to finish their work.
            Thread.yield();
        }
    }

    public static boolean finished(AsyncTask<?, ?, ?> task) {
        // A null task counts as not finished.
        return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
    }

    /** The tint that the fragment's options menu gives an item's icon on an action bar of that colour. */
    public static int iconTint(Fragment fragment, String actionBarColor, int itemId) {
        ((ApplicationContext) fragment.requireActivity().getApplication()).theme.getActiveTheme().ActionBarBgColor = actionBarColor;
        // The colour is set on the active theme before the menu is built, because the fragment
        // applies the tint while it creates the menu. The tint is then read by reflection from the
        // icon's constant state. That requires a drawable whose state has an mTint field.
        Menu menu = new MenuBuilder(fragment.requireActivity());
        fragment.onCreateOptionsMenu(menu, fragment.requireActivity().getMenuInflater());
        ColorStateList tint = ReflectionHelpers.getField(menu.findItem(itemId).getIcon().getConstantState(), "mTint");
        return tint.getDefaultColor();
    }

    /** The texts of the views with the id under root, in order, joined by "|". */
    public static String texts(View root, int id) {
        StringBuilder out = new StringBuilder();
        collect(root, id, out);
        return out.toString();
    }

    private static void collect(View view, int id, StringBuilder out) {
        // Depth-first and parent-first, so texts come in layout order, with the separator only
        // between matches. Two matching views reading a and b give a|b, and no match gives an
        // empty string.
        if (view.getId() == id && view instanceof TextView)
            out.append(out.length() > 0 ? "|" : "").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, out);
    }
}
