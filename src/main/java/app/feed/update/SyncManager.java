package app.feed.update;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.common.util.AppLog;
import app.feed.fetch.AtomFetcher;
import app.feed.fetch.FeedFetchResult;
import app.feed.fetch.FeedFetcher;
import app.feed.fetch.RdfFetcher;
import app.feed.fetch.RssFetcher;

/**
 * Fetches feeds and stores their new articles, one sync after another on its own thread (not the
 * BackgroundTask executor, which the lists' tasks need). A sync that ends broadcasts
 * feedUpdateAction when asked to.
 */
public class SyncManager {
    private final ApplicationContext appContext;
    private final AtomicInteger syncing = new AtomicInteger();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "feed-sync");
        thread.setDaemon(true);
        return thread;
    });

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Syncs started and not yet ended. */
    public int getSyncingCount() {
        return syncing.get();
    }

    public void syncAll(boolean broadcast) {
        sync(null, broadcast);
    }

    /** Syncs the feeds the module lists. */
    public void syncModule(Long moduleId, boolean broadcast) {
        sync(moduleId, broadcast);
    }

    private void sync(final Long moduleId, final boolean broadcast) {
        syncing.incrementAndGet();
        executor.execute(() -> {
            try {
                List<Feed> feeds = moduleId == null ? appContext.feedStore.getFeeds() : appContext.feedStore.getModuleFeeds(moduleId);
                for (Feed feed : feeds) {
                    syncFeed(feed);
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            } finally {
                // The sync ends on the main thread, so a list reloading on the broadcast sees it ended.
                new Handler(Looper.getMainLooper()).post(() -> {
                    syncing.decrementAndGet();
                    if (broadcast) {
                        Intent intent = new Intent(appContext.feedUpdateAction);
                        intent.setPackage(appContext.getPackageName());
                        appContext.sendBroadcast(intent);
                    }
                });
            }
        });
    }

    /**
     * One feed: its known format, else RSS, Atom and RDF in turn; new articles are stored.
     */
    private void syncFeed(Feed feed) {
        FeedFetchResult result = null;
        for (Feed.FeedTypeEnum type : Feed.FeedTypeEnum.values()) {
            if (feed.FeedType != null && feed.FeedType != type) continue;
            result = fetcher(type).fetch(feed);
            if (result.status() != FeedFetchResult.FetchStatus.Failed) {
                feed.FeedType = type;
                break;
            }
        }
        if (result == null || result.status() != FeedFetchResult.FetchStatus.Success) return;
        for (FeedItem item : feed.getFeedItems()) {
            linkFeedItem(feed, item);
        }
        saveItems(feed.getFeedItems(), true);
        feed.ImageLink = absolute(feed, feed.ImageLink);
        appContext.feedStore.updateFeed(feed);
    }

    private FeedFetcher fetcher(Feed.FeedTypeEnum type) {
        switch (type) {
            case ATOM:
                return new AtomFetcher(appContext);
            case RDF:
                return new RdfFetcher(appContext);
            default:
                return new RssFetcher(appContext);
        }
    }

    /**
     * Ties a fetched article to its feed: links relative to the feed's address become absolute.
     */
    public void linkFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        item.Link = absolute(feed, item.Link);
        item.ImageLink = absolute(feed, item.ImageLink);
        item.EnclosureLink = absolute(feed, item.EnclosureLink);
        if (item.Guid == null) item.Guid = item.Link;
    }

    private static String absolute(Feed feed, String link) {
        if (link == null || feed.getLink() == null) return link;
        try {
            return new URL(new URL(feed.getLink()), link).toString();
        } catch (Exception ex) {
            return link;
        }
    }

    /**
     * persist true stores the articles their feed does not hold yet (flagged New) and returns
     * them; false (a preview's articles, of no stored feed) stores nothing.
     */
    public List<FeedItem> saveItems(List<FeedItem> items, boolean persist) {
        List<FeedItem> added = new ArrayList<>();
        if (!persist || items == null) return added;
        for (FeedItem item : items) {
            if (appContext.feedStore.insertItem(item)) {
                item.setFlag(FeedItem.FlagEnum.New);
                added.add(item);
            }
        }
        return added;
    }
}
