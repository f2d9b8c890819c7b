package app.forum;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.context.ApplicationContext;

import java.util.function.BooleanSupplier;

import forum.server.ForumServer;

/**
 * The forum tests' server (the stand-in on a free loopback port, set as module 9's address) and
 * their wait for background work.
 */
public class ForumTestSupport {
    public static ForumServer startServer(ApplicationContext app) throws Exception {
        ForumServer server = new ForumServer(ForumServer.DATA_FILE);
        int port = server.start(0);
        app.metadata.getModule(9).JsonData = "{\"url\":\"http://127.0.0.1:" + port + "/xmlrpc\"}";
        return server;
    }

    /** Runs the main looper until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not reached");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    public static boolean finished(AsyncTask<?, ?, ?> task) {
        return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
    }

    /** The texts of the views with the id under root, in order, joined by "|". */
    public static String texts(View root, int id) {
        StringBuilder out = new StringBuilder();
        collect(root, id, out);
        return out.toString();
    }

    private static void collect(View view, int id, StringBuilder out) {
        if (view.getId() == id && view instanceof TextView)
            out.append(out.length() > 0 ? "|" : "").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, out);
    }
}
