/*
 * Plain holder; nothing here fills, checks or copies the list.
 */
package app.feed.group;

import java.util.List;

/**
 * A FeedGroup module's JsonData: the ids of the feeds whose articles it lists.
 */
public class FeedGroupData {
    public List<Long> feedIds;
}
