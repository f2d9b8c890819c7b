/*
 * Tests the media-download rows of an article's long-press menu end to end under Robolectric.
 * setUp starts a local HTTP server for the media, marks the network as validated, creates the
 * download manager and launches MainActivity. Each test adds one episode whose enclosure points at
 * that server and opens a module. It then works the menu through showFeedItemMenu and the latest
 * dialog, and polls the download tracker with await until the expected state appears. menu()
 * records which download rows are present as a five-character string, so each state's menu is
 * checked in one assertion.
 */
package com.appyet.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.feed.ui.FeedArticleListFragment;

/**
 * Media downloads from the article menu, against an in-process media server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * The running application, used for feedStore, system services and strings.
     */
    ApplicationContext app;
    HttpServer server;
    MainActivity activity;
    // Holds the slow file's download after its first bytes until released.
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * The 64 KiB body of every response: the handler sends the first 1024 bytes, then the
     * remaining 64 * 1024 - 1024 = 64512.
     */
    final byte[] media = new byte[64 * 1024];

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask work at once on the calling thread, so work the app starts has finished
        // before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Announces the full length before any bytes are written, so the client knows the size
            // even while the slow path is paused partway through.
            exchange.sendResponseHeaders(200, media.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(media, 0, 1024);
                // Flushing before the wait lets the client receive the first 1024 bytes, so a
                // /slow download is already in the downloading state while its handler blocks on
                // release.
                out.flush();
                if (exchange.getRequestURI().getPath().startsWith("/slow")) release.await();
                out.write(media, 1024, media.length - 1024);
            } catch (InterruptedException ex) {
                // Keeps the interrupt flag set; try-with-resources still closes the response,
                // which leaves the body short.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // A device whose internet connection is validated, as downloads require.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Creates the download manager that state() and the tests later reach through getSingle().
        ExoDownLoadManger.create(app);
        activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
    }

    @After
    public void tearDown() {
        // Frees any handler still blocked on the slow file, so its thread can finish when the
        // server stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * Stores one item titled "Episode" in the feed at index 3, with its enclosure on the local
     * server, then opens the Media module 4; the tests read that item at adapter position 1.
     */
    FeedArticleListFragment openPodcast(String file) {
        FeedItem item = new FeedItem();
        item.setFeed(app.feedStore.getFeeds().get(3));
        // Guid and Title are both "Episode"; the Downloads list check relies on that title.
        item.Guid = item.Title = "Episode";
        item.PubDate = new Date();
        item.EnclosureLink = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
        app.feedStore.insertItem(item);
        return open("Media", 4);
    }

    FeedArticleListFragment open(String type, long moduleId) {
        activity.openModule(type, moduleId, null, false, false);
        // Runs the queued main-looper work so the module's fragment is attached before
        // findFragmentById looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /**
     * Polls for up to 20 s, idling the main looper between 10 ms sleeps so callbacks posted by the
     * download machinery can run; the final assert makes a timeout fail the test.
     */
    void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    int state(FeedArticleListFragment list) {
        // Finds the download by the item's media URL; -1 means no download and lies outside
        // Download's state constants.
        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(list.feedAdapter.getItem(1).getMediaUrl());
        return download == null ? -1 : download.state;
    }

    /** The download rows the long-press menu shows, in menu order. */
    String menu(FeedArticleListFragment list) {
        // Every call opens a new dialog, and getLatestDialog reads that one.
        list.showFeedItemMenu(1);
        StringBuilder rows = new StringBuilder();
        // Rows in order: download, media download, pause, resume, delete, with "+" for present and
        // "-" for absent; for example, "--+-+" offers only pause and delete.
        for (int id : new int[]{R.id.menu_download, R.id.menu_media_download, R.id.menu_pause, R.id.menu_resume, R.id.menu_delete})
            rows.append(ShadowDialog.getLatestDialog().findViewById(id) == null ? "-" : "+");
        // Closed so the next call starts from a fresh menu.
        ShadowDialog.getLatestDialog().dismiss();
        return rows.toString();
    }

    void tap(int menuId, FeedArticleListFragment list) {
        // The dialog stays open; the next showFeedItemMenu makes a newer dialog the latest.
        list.showFeedItemMenu(1);
        ShadowDialog.getLatestDialog().findViewById(menuId).performClick();
    }

    @Test
    public void downloadCompletesShowsInTheDownloadsListAndDeletes() throws Exception {
        FeedArticleListFragment podcast = openPodcast("e.mp3");
        // Before any download only the two download rows show.
        assertEquals("++---", menu(podcast));
        tap(R.id.menu_media_download, podcast);
        await(() -> state(podcast) == Download.STATE_COMPLETED);
        // Once completed, delete is the only row left.
        assertEquals("----+", menu(podcast));

        // The one-second refresh shows the state on the visible row.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        TextView row = podcast.recyclerView.getChildAt(1).findViewById(R.id.feeditem_download);
        assertEquals(app.getString(R.string.downloaded), row.getText().toString());

        // Module "Download" 7 should list the finished episode as its item 1.
        FeedArticleListFragment downloads = open("Download", 7);
        assertEquals("Episode", downloads.feedAdapter.getItem(1).getTitle());
        tap(R.id.menu_delete, downloads);
        // Deletion runs asynchronously, so the test waits for an empty tracker before it reloads.
        await(() -> ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().isEmpty());
        // Reloading and idling lets the list see that nothing is left and show emptyView.
        downloads.reloadModules();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, downloads.emptyView.getVisibility());
    }

    @Test
    public void pauseAndResumeChangeTheStateAndUnsubscribeClearsIt() throws Exception {
        // The /slow path holds the body after 1024 bytes, so the download stays in
        // STATE_DOWNLOADING long enough to pause it.
        FeedArticleListFragment podcast = openPodcast("slow.mp3");
        tap(R.id.menu_media_download, podcast);
        await(() -> state(podcast) == Download.STATE_DOWNLOADING);
        // While downloading, the menu offers pause and delete.
        assertEquals("--+-+", menu(podcast));
        tap(R.id.menu_pause, podcast);
        await(() -> state(podcast) == Download.STATE_STOPPED);
        // While stopped, the menu offers resume and delete.
        assertEquals("---++", menu(podcast));
        tap(R.id.menu_resume, podcast);
        await(() -> state(podcast) == Download.STATE_DOWNLOADING);

        // Unsubscribing asks for confirmation in a SweetAlert dialog; after confirming, the test
        // expects every download to be removed.
        podcast.onOptionsItemSelected(new RoboMenuItem(R.id.menu_unsubscribe));
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        await(() -> ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().isEmpty());
    }
}
