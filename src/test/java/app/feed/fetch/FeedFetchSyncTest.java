/*
 * Each test gets an HTTP server on a free loopback port. It serves files from the stubs folder at
 * the request path, tags each body with an ETag, answers 304 when If-None-Match matches that tag,
 * and answers 404 for missing files. The fetch tests point a bare Feed at a stub file and check
 * each fetcher's parse and its rejection of the other formats. The sync test moves the stored
 * feeds' links onto this server and counts update broadcasts. The server stops after each test.
 */
package app.feed.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.IntentFilter;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import app.feed.update.FeedUpdateReceiver;

/**
 * Fetching and syncing against stubs/feeds, served in-process with ETag validators.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedFetchSyncTest {
    private ApplicationContext app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, so tests never collide on a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is joined under stubs. For example, /feeds/news.rss reads
            // stubs/feeds/news.rss relative to the working folder.
            Path file = Paths.get("stubs", exchange.getRequestURI().getPath());
            byte[] body = Files.exists(file) ? Files.readAllBytes(file) : null;
            // The tag is the quoted hash of the body, so the same bytes always give the same tag
            // and changed content gives a new one.
            String etag = body == null ? null : "\"" + Arrays.hashCode(body) + "\"";
            if (body != null) exchange.getResponseHeaders().add("ETag", etag);
            if (body != null && etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                // A length of -1 tells HttpExchange that no body follows.
                exchange.sendResponseHeaders(304, -1);
            } else {
                // A missing file gets 404 with no body, which the fetchers report as Failed, as
                // missing.rss shows below.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Only the link is set, so the feed carries no stored ETag and the server answers 200 with the
     * full body.
     */
    private FeedFetchResult fetch(FeedFetcher fetcher, String file) {
        Feed feed = new Feed();
        feed.setLink(base + "/feeds/" + file);
        return fetcher.fetch(feed);
    }

    @Test
    public void eachFormatParsedAndOtherFormatsFail() {
        FeedFetchResult rss = fetch(new RssFetcher(app), "news.rss");
        FeedFetchResult atom = fetch(new AtomFetcher(app), "matches.atom");
        FeedFetchResult rdf = fetch(new RdfFetcher(app), "archive.rdf");
        // All three formats must give three items, each with title, link, guid, date and
        // description set, plus the same feed image.
        for (FeedFetchResult result : Arrays.asList(rss, atom, rdf)) {
            assertEquals(FeedFetchResult.FetchStatus.Success, result.status());
            List<FeedItem> items = result.feed().getFeedItems();
            assertEquals(3, items.size());
            for (FeedItem item : items) {
                assertNotNull(item.getTitle());
                assertNotNull(item.getLink());
                assertNotNull(item.getGuid());
                assertNotNull(item.getPubDate());
                assertNotNull(item.getDescription());
            }
            // The expected image links stay relative, exactly as the stub files give them.
            assertEquals("img/crest.png", result.feed().getImageLink());
        }
        // Images from media:thumbnail, content:encoded's first img, an Atom image enclosure, RDF's description.
        assertEquals("img/player.png", rss.feed().getFeedItems().get(0).getImageLink());
        assertEquals("img/stadium.png", rss.feed().getFeedItems().get(1).getImageLink());
        assertEquals("img/stadium.png", atom.feed().getFeedItems().get(0).getImageLink());
        assertEquals("img/stadium.png", rdf.feed().getFeedItems().get(0).getImageLink());
        // Compared as epoch milliseconds, so the Atom timestamp's parse, including its zone, is
        // pinned exactly.
        assertEquals(1741125600000L, atom.feed().getFeedItems().get(0).getPubDate().getTime());
        assertEquals("archive/1.html", rdf.feed().getFeedItems().get(0).getGuid());

        FeedItem episode = fetch(new RssFetcher(app), "podcast.rss").feed().getFeedItems().get(0);
        assertEquals("media/episode.mp3", episode.getEnclosureLink());
        assertEquals("audio/mpeg", episode.getEnclosureType());
        // The duration is an Integer object, so it is compared boxed.
        assertEquals(Integer.valueOf(1), episode.getEnclosureDuration());

        // A fetcher given another format reports Failed rather than an empty success, and so does
        // a 404.
        assertEquals(FeedFetchResult.FetchStatus.Failed, fetch(new RssFetcher(app), "matches.atom").status());
        assertEquals(FeedFetchResult.FetchStatus.Failed, fetch(new AtomFetcher(app), "archive.rdf").status());
        assertEquals(FeedFetchResult.FetchStatus.Failed, fetch(new RdfFetcher(app), "news.rss").status());
        assertEquals(FeedFetchResult.FetchStatus.Failed, fetch(new RssFetcher(app), "missing.rss").status());
    }

    @Test
    public void unchangedFeedIsNoChange() {
        FeedFetchResult first = fetch(new AtomFetcher(app), "matches.atom");
        // The feed returned by the first fetch is fetched again. The server answers 304 because
        // the tag matches, and the fetcher reports that as NoChange.
        assertEquals(FeedFetchResult.FetchStatus.NoChange, new AtomFetcher(app).fetch(first.feed()).status());
    }

    @Test
    public void syncStoresNewArticlesOnceAndBroadcasts() {
        // Rewrites the host prefix of every stored feed link to this server's base and keeps the
        // paths, so the sync fetches the stub files.
        app.feedStore.getWritableDatabase().execSQL("UPDATE Feed SET Link = replace(Link, 'http://localhost:8089', ?)", new Object[]{base});
        final int[] received = {0};
        // Counts update broadcasts. The receiver runs on the main looper, so counting needs that
        // looper idled.
        app.registerReceiver(new FeedUpdateReceiver(intent -> received[0]++), new IntentFilter(app.feedUpdateAction));

        for (int sync = 1; sync <= 2; sync++) {
            app.syncManager.syncAll(true);
            // syncAll returns with one sync still counted as running, so the work continues off
            // the test thread.
            assertEquals(1, app.getSyncingCount());
            // The loop idles the main looper until the broadcast for this round arrives. The
            // 20-second cap turns a lost broadcast into a failed assert instead of a hang.
            long deadline = System.currentTimeMillis() + 20000;
            while (received[0] < sync && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle();
            assertEquals(sync, received[0]);
            // The running count is back to zero once the broadcast has been delivered.
            assertEquals(0, app.getSyncingCount());
            // The second sync fetches everything again: no validators are sent.
            app.feedStore.getWritableDatabase().execSQL("UPDATE Feed SET ETag = NULL");
        }
        List<FeedItem> items = app.feedStore.getAllItems(50, 0);
        // Eleven items after two full fetches proves that the second sync stores no duplicates.
        assertEquals(11, items.size());
        assertEquals(2, app.feedStore.getItemsByModule(4L, 50, 0).size());
        FeedItem episode = app.feedStore.getItemsByModule(4L, 50, 0).get(0);
        // Sync stores the enclosure as an absolute link under the feed's address, whereas the bare
        // fetch kept it relative.
        assertEquals(base + "/feeds/media/episode.mp3", episode.getEnclosureLink());
        assertEquals("Inter Podcast", episode.getFeed().getTitle());
        // The third stored feed's type is recorded as RDF.
        assertEquals(Feed.FeedTypeEnum.RDF, app.feedStore.getFeeds().get(2).getFeedType());
    }
}
