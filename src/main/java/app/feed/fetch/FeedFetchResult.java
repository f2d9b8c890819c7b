/*
 * Immutable pair of outcome and feed from FeedFetcher.fetch, which always hands back the Feed it
 * was given, updated only on Success.
 */
package app.feed.fetch;

import com.appyet.data.Feed;

/**
 * What a fetch gave: Success with the feed and its items, NoChange when the server answered 304
 * to the last fetch's validators, Failed on errors and documents of another format.
 */
public class FeedFetchResult {
    public enum FetchStatus { Success, Failed, NoChange }

    private final FetchStatus status;
    private final Feed feed;

    public FeedFetchResult(FetchStatus status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public FetchStatus status() {
        return status;
    }

    public Feed feed() {
        return feed;
    }
}
