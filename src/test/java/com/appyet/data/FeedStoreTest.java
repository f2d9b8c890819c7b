/*
 * Exercises FeedStore on the database of a fresh install, seeding five items before each test.
 * Three go into the first feed on days 3, 2 and 1, one into the second feed on day 5, and a
 * podcast episode with an enclosure into the fourth feed on day 4. The tests check module metadata
 * and layout, sorting, paging and hide-read, soft delete and undo, search and group queries, bulk
 * deletes seen with hide-read on, and the round trip of star, read and playback position. Results
 * are compared as lists of titles.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.feed.group.FeedGroupData;

@RunWith(RobolectricTestRunner.class)
public class FeedStoreTest {
    private ApplicationContext app;
    private FeedStore store;
    /**
     * Holds the inserted items in insertion order, so indexes 0 to 4 are B, d, a, Inter wins and
     * Episode; later tests read FeedItemId from them after insertion.
     */
    private List<FeedItem> added = new ArrayList<>();

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        store = app.feedStore;
        Feed[] feeds = store.getFeeds().toArray(new Feed[0]);
        // Feed 1 (Club News): B, d, a (newest to oldest); feed 2: Inter ...; feed 4: a podcast.
        add(feeds[0], "B news", "plain", 3, null);
        add(feeds[0], "d news", "plain", 2, null);
        add(feeds[0], "a news", "plain", 1, null);
        add(feeds[1], "Inter wins", "report", 5, null);
        add(feeds[3], "Episode", "about Inter", 4, "http://x/e.mp3");
    }

    private void add(Feed feed, String title, String description, int day, String enclosure) {
        FeedItem item = new FeedItem();
        item.setFeed(feed);
        item.Guid = title;
        item.Title = title;
        item.Description = description;
        // Days count whole days after the epoch: day 3 gives 259,200,000 ms, so a higher day is
        // newer.
        item.PubDate = new Date(day * 86400000L);
        item.EnclosureLink = enclosure;
        // A first insert returns true; the first test checks that inserting the same item again
        // returns false.
        assertTrue(store.insertItem(item));
        added.add(item);
    }

    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void freshInstallHoldsShippedModulesFeedsAndPickedLayout() {
        List<Module> modules = store.getModules();
        // The store holds one module for each module in the metadata.
        assertEquals(app.metadata.MetadataModules.size(), modules.size());
        assertEquals("Forum", store.getModuleById(9L).getType());
        assertEquals("GRID", store.getModuleById(2L).getLayout());
        assertEquals(4, store.getFeeds().size());
        // The third feed's link points at a local feed server on port 8089.
        assertTrue(store.getFeeds().get(2).getLink().startsWith("http://localhost:8089/feeds/"));
        assertFalse(store.insertItem(added.get(0)));

        store.setModuleLayout(2L, "TILE");
        assertEquals("TILE", store.getModuleById(2L).getLayout());
    }

    @Test
    public void listsSortPageAndHideRead() {
        // The default order is newest first across feeds: days 5, 4 and 3 fill a page of 3, and
        // offset 3 returns days 2 and 1.
        assertEquals(Arrays.asList("Inter wins", "Episode", "B news"), titles(store.getAllItems(3, 0)));
        assertEquals(Arrays.asList("d news", "a news"), titles(store.getAllItems(3, 3)));
        assertEquals(Arrays.asList("B news", "d news", "a news"), titles(store.getItemsByModule(1L, 50, 0)));
        assertEquals("Club News", store.getItemsByModule(1L, 50, 0).get(0).getFeed().getTitle());

        app.settings.setSortOrder(Settings.SORT_OLDEST_FIRST);
        // Oldest first with a limit of 2 returns days 1 and 2.
        assertEquals(Arrays.asList("a news", "d news"), titles(store.getItemsByModule(1L, 2, 0)));
        app.settings.setSortOrder(Settings.SORT_TITLE);
        // Title order ignores case, giving a, B, d rather than the plain string order B, a, d.
        assertEquals(Arrays.asList("a news", "B news", "d news"), titles(store.getItemsByModule(1L, 50, 0)));

        store.setRead(added.get(2), true);
        app.settings.setHideRead(true);
        // With "a news" marked read and hide-read on, it drops out of the list.
        assertEquals(Arrays.asList("B news", "d news"), titles(store.getItemsByModule(1L, 50, 0)));
    }

    @Test
    public void softDeleteCountsAndUndoRestores() {
        List<FeedItem> two = Arrays.asList(added.get(0), null, added.get(1));
        // Nulls are skipped and only items whose state changes are counted: 2 the first time, 0
        // when the call is repeated.
        assertEquals(2, store.softDeleteItemsCount(two, true));
        assertEquals(0, store.softDeleteItemsCount(two, true));
        store.softDeleteItems(added.get(3), true);
        // Soft-deleted items leave both the lists and search; with "Inter wins" gone, only
        // "Episode" matches "Inter", through its description.
        assertEquals(Arrays.asList("Episode", "a news"), titles(store.getAllItems(50, 0)));
        assertEquals(Arrays.asList("Episode"), titles(store.searchItems("Inter", 50, 0)));

        assertEquals(2, store.softDeleteItemsCount(two, false));
        store.softDeleteItems(added.get(3), false);
        assertEquals(5, store.getAllItems(50, 0).size());
        // The undo also clears the flag on the item object passed in.
        assertFalse(added.get(3).getIsDeleted());
    }

    @Test
    public void searchGroupQueryAndDownloadedLists() {
        // Search ignores case and matches the description as well as the title, which is how
        // "Episode" matches with "about Inter".
        assertEquals(Arrays.asList("Inter wins", "Episode"), titles(store.searchItems("inter", 50, 0)));
        FeedGroupData group = new FeedGroupData();
        group.feedIds = Arrays.asList(2L, 4L);
        // A group lists items from its feed ids, newest first.
        assertEquals(Arrays.asList("Inter wins", "Episode"), titles(store.getItemsByGroup(group, 50, 0)));
        // Highlights (module 5) groups feeds 1 and 2.
        assertEquals(4, store.getItemsByModule(5L, 50, 0).size());
        // Module 6's shipped query: Title or Description mentions Inter.
        assertEquals(Arrays.asList("Inter wins", "Episode"), titles(app.feedQueryStore.getItemsForQuery(store.getModuleById(6L), 50, 0)));

        List<Long> ids = Arrays.asList(added.get(0).FeedItemId, added.get(4).FeedItemId);
        String where = "EnclosureLink is not null AND IsDeleted = 0";
        // Only items whose ids are listed and that match the where clause come back, so "B news",
        // which has no enclosure, is excluded; an empty id list returns nothing.
        assertEquals(Arrays.asList("Episode"), titles(store.getDownloadedItems(where, ids, 50, 0)));
        assertEquals(0, store.getDownloadedItems(where, new ArrayList<>(), 50, 0).size());
    }

    @Test
    public void markAllReadByModuleQueryAndList() {
        app.settings.setHideRead(true);
        // Runs the first shipped feed query; with hide-read on, "Inter wins" and "Episode" vanish
        // while the first feed's items stay.
        store.deleteItemsByQuery(app.metadata.MetadataModuleFeedSqls.get(0).Query);
        assertEquals(Arrays.asList("B news", "d news", "a news"), titles(store.getAllItems(50, 0)));
        // The null in the list is skipped.
        store.deleteItems(Arrays.asList(null, added.get(0)));
        assertEquals(Arrays.asList("d news", "a news"), titles(store.getAllItems(50, 0)));
        // Highlights (module 5) groups feeds 1 and 2.
        store.deleteModuleItems(5L);
        // Module 5 covers feeds 1 and 2, and everything else is already hidden, so nothing
        // remains.
        assertEquals(0, store.getAllItems(50, 0).size());
    }

    @Test
    public void updateStateRoundTrip() {
        FeedItem shown = store.getAllItems(1, 0).get(0);
        FeedItem preview = new FeedItem();
        // An item with id 0 has no stored row, so only the shown item comes back from
        // getItemsForUpdate; the null is skipped.
        preview.FeedItemId = 0L;
        store.setStarred(shown.getFeedItemId(), true);
        store.setRead(added.get(3), true);
        store.setEnclosurePosition(shown.getFeedItemId(), 42);

        List<FeedItem> fresh = store.getItemsForUpdate(Arrays.asList(null, shown, preview));
        assertEquals(1, fresh.size());
        // shown is "Inter wins", the same row as added.get(3), so the read flag set through that
        // object is included; compare reports the stale copy as different until applyChange copies
        // star, read and position across.
        assertFalse(fresh.get(0).compare(shown, app));
        shown.applyChange(fresh.get(0));
        assertTrue(shown.getIsStar() && shown.getIsRead());
        assertEquals(Integer.valueOf(42), shown.getEnclosureCurrentPosition());
        assertTrue(fresh.get(0).compare(shown, app));
    }
}
