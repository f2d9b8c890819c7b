/*
 * Plain holder for one row of the Feed table. FeedStore.readFeeds fills every field except
 * FeedItems, which has no column. updateFeed writes back Title, ImageLink, FeedType, ETag and
 * LastModified after a fetch; FeedId, ModuleId, Guid and Link keep their seeded values.
 */
package com.appyet.data;

import java.util.List;

/**
 * A feed of a module. ETag and LastModified are the validators of the last successful fetch,
 * sent back so that an unchanged feed answers 304.
 */
public class Feed {
    /**
     * FeedType is stored as the constant's name and read back with valueOf, so renaming a constant
     * makes rows stored under the old name throw on read.
     */
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    /**
     * FeedId is the table key; readItems uses it to attach this object to each of the feed's
     * articles.
     */
    public Long FeedId;
    public Long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public String ImageLink;
    public FeedTypeEnum FeedType;
    public String ETag;
    public String LastModified;
    public List<FeedItem> FeedItems;

    public Long getFeedId() { return FeedId; }
    public void setFeedId(Long feedId) { FeedId = feedId; }
    public Long getModuleId() { return ModuleId; }
    public String getGuid() { return Guid; }
    public String getTitle() { return Title; }
    public void setTitle(String title) { Title = title; }
    public String getLink() { return Link; }
    public void setLink(String link) { Link = link; }
    public String getImageLink() { return ImageLink; }
    public void setImageLink(String imageLink) { ImageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return FeedType; }
    public void setFeedType(FeedTypeEnum feedType) { FeedType = feedType; }
    public List<FeedItem> getFeedItems() { return FeedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { FeedItems = feedItems; }
}
