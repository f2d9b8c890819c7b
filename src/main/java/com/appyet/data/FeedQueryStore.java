/*
 * Runs a FeedQuery module's stored SQL. It finds the entry in the metadata's
 * MetadataModuleFeedSqls whose ModuleId matches the module, and hands that where clause to
 * FeedStore.queryItems, which adds the deleted, hide-read, sort and paging rules. feeds, feedsById
 * and feedMetadata are public fields for callers to fill; nothing here reads them.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * FeedQuery modules' lists, and the feed tables the article list fills on each refresh.
 */
public class FeedQueryStore {
    private final ApplicationContext appContext;
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> feedMetadata = new Hashtable<>();

    public FeedQueryStore(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * The articles matching the module's query (the metadata's where clause, run as given), under
     * the list rules of every article list.
     */
    public List<FeedItem> getItemsForQuery(Module module, long limit, long offset) {
        for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
            // The first matching entry wins. A null module, a null id or no match falls through to
            // an empty list rather than an error.
            if (module != null && module.getModuleId() != null && sql.ModuleId == module.getModuleId())
                return appContext.feedStore.queryItems(sql.Query, null, limit, offset);
        }
        return new ArrayList<>();
    }
}
