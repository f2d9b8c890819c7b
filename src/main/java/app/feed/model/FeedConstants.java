/*
 * Two plain enums shared across screens, with no behaviour attached; their names are the values
 * callers compare and pass along.
 */
package app.feed.model;

public class FeedConstants {
    /**
     * What an article list shows: all articles, one module (Module, Media, FeedGroup, FeedQuery),
     * search results, a feed preview or the downloaded articles.
     */
    public enum FeedListType {
        All, Module, Media, FeedGroup, FeedQuery, Search, Preview, Download
    }

    /**
     * Screen names reported to the analytics stand-in.
     */
    public enum ScreenName {
        FeedArticleView
    }
}
