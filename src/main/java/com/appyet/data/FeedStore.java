/*
 * Every article list and unread count in the app is read from one SQLite database. onCreate seeds
 * Module and Feed from appContext.metadata once. Fetches add articles through insertItem and
 * record feed details through updateFeed. All article lists go through queryItems, which wraps the
 * caller's clause and calls readItems. Each method opens the database through getReadableDatabase
 * or getWritableDatabase per call. Article state changes are single-column updates keyed by
 * FeedItemId. No write here touches unreadCounts; it changes only when reloadCounts is called.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Settings;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import app.feed.group.FeedGroupData;

/**
 * The local store of modules, feeds and articles (SQLite). A fresh install holds the modules and
 * feeds of the shipped metadata. Every article list leaves out soft-deleted articles, honours the
 * sort order and hide-read settings, and pages with limit and offset.
 */
public class FeedStore extends SQLiteOpenHelper {
    /**
     * appContext supplies the metadata that onCreate seeds from and the settings read on every
     * queryItems call.
     */
    private final ApplicationContext appContext;
    // Unread articles per module, as of the last reloadCounts.
    public Hashtable<Long, Integer> unreadCounts = new Hashtable<>();

    public FeedStore(ApplicationContext appContext) {
        // onCreate runs only when feeds.db does not exist yet, so the metadata is seeded once per
        // install; later metadata changes never reach an existing database, and onUpgrade does
        // nothing.
        super(appContext, "feeds.db", null, 1);
        this.appContext = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ModuleId and FeedId take the metadata's own ids rather than generated ones, so ids named
        // elsewhere in metadata, such as MetadataModuleFeedSql.ModuleId or a FeedGroup's feedIds,
        // match stored rows.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT)");
        // ImageLink, FeedType, ETag and LastModified start out NULL; the first fetch's updateFeed
        // fills them.
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, "
                + "ImageLink TEXT, FeedType TEXT, ETag TEXT, LastModified TEXT)");
        // An article is stored once per feed: Guid is the feed's guid/id, else the link.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, "
                + "Title TEXT, Link TEXT, PubDate INTEGER, Description TEXT, ImageLink TEXT, EnclosureLink TEXT, "
                + "EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, "
                + "IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, "
                + "UNIQUE (FeedId, Guid))");
        // Plain insert returns -1 instead of throwing on a duplicate key, so a repeated metadata
        // id keeps its first row and the seeding carries on.
        for (MetadataModule m : appContext.metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", m.Id);
            values.put("Guid", m.Guid);
            values.put("Name", m.Name);
            values.put("Type", m.Type);
            values.put("Layout", m.Layout);
            values.put("JsonData", m.JsonData);
            db.insert("Module", null, values);
        }
        // Feeds are seeded with only id, module, guid, title and link.
        for (MetadataModuleFeed f : appContext.metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("FeedId", f.Id);
            values.put("ModuleId", f.ModuleId);
            values.put("Guid", f.Guid);
            values.put("Title", f.Title);
            values.put("Link", f.Link);
            db.insert("Feed", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Modules and feeds

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        // Ordered by ModuleId, so module order is stable across reads, and reloadCounts walks
        // modules in that order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module ORDER BY ModuleId", null)) {
            while (c.moveToNext()) {
                Module m = new Module();
                m.ModuleId = c.getLong(c.getColumnIndexOrThrow("ModuleId"));
                m.Guid = string(c, "Guid");
                m.Name = string(c, "Name");
                m.Type = string(c, "Type");
                m.Layout = string(c, "Layout");
                m.JsonData = string(c, "JsonData");
                modules.add(m);
            }
        }
        return modules;
    }

    /**
     * Each call rereads the whole Module table and scans it, so getModuleFeeds and reloadCounts,
     * which calls it once per module, query the table each time.
     */
    public Module getModuleById(Long moduleId) {
        if (moduleId == null) return null;
        for (Module m : getModules()) {
            if (m.ModuleId.equals(moduleId)) return m;
        }
        return null;
    }

    /**
     * Keeps the layout picked in the layout chooser, so later refreshes show the module in it.
     */
    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        // Only the stored column changes; Module objects already read keep their old Layout until
        // the modules are read again.
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public List<Feed> getFeeds() {
        return readFeeds(null, null);
    }

    /**
     * The feeds a module lists: its own, or for a FeedGroup the feeds its JsonData names.
     */
    public List<Feed> getModuleFeeds(Long moduleId) {
        // A FeedGroup's JsonData is parsed with Gson and may name feeds of any module. Gson gives
        // null for null JsonData, and a null or empty feedIds list yields no feeds rather than all
        // feeds.
        Module module = getModuleById(moduleId);
        if (module != null && "FeedGroup".equals(module.Type)) {
            FeedGroupData data = new Gson().fromJson(module.JsonData, FeedGroupData.class);
            if (data == null || data.feedIds == null || data.feedIds.isEmpty()) return new ArrayList<>();
            return readFeeds(in("FeedId", data.feedIds.size()), strings(data.feedIds));
        }
        // Modules of other types, and unknown ids, match Feed.ModuleId; a null moduleId becomes
        // the text "null", which matches no row, so it gives an empty list.
        return readFeeds("ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    private List<Feed> readFeeds(String where, String[] args) {
        List<Feed> feeds = new ArrayList<>();
        // Feeds come back ordered by FeedId.
        try (Cursor c = getReadableDatabase().query("Feed", null, where, args, null, null, "FeedId")) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.FeedId = c.getLong(c.getColumnIndexOrThrow("FeedId"));
                f.ModuleId = c.getLong(c.getColumnIndexOrThrow("ModuleId"));
                f.Guid = string(c, "Guid");
                f.Title = string(c, "Title");
                f.Link = string(c, "Link");
                f.ImageLink = string(c, "ImageLink");
                String type = string(c, "FeedType");
                // valueOf throws on a stored name that no FeedTypeEnum constant has.
                f.FeedType = type == null ? null : Feed.FeedTypeEnum.valueOf(type);
                f.ETag = string(c, "ETag");
                f.LastModified = string(c, "LastModified");
                feeds.add(f);
            }
        }
        return feeds;
    }

    /**
     * Keeps what a fetch learnt about a feed: its format, validators and image.
     */
    public void updateFeed(Feed feed) {
        // Title is written too, so a fetch that leaves Title null clears the stored title;
        // ModuleId, Guid and Link keep their seeded values.
        ContentValues values = new ContentValues();
        values.put("Title", feed.Title);
        values.put("ImageLink", feed.ImageLink);
        values.put("FeedType", feed.FeedType == null ? null : feed.FeedType.name());
        values.put("ETag", feed.ETag);
        values.put("LastModified", feed.LastModified);
        getWritableDatabase().update("Feed", values, "FeedId = ?", new String[]{String.valueOf(feed.FeedId)});
    }

    /**
     * Stores an article of a stored feed unless that feed already holds one with its Guid.
     * Returns true when it was new; its FeedItemId is then set.
     */
    public boolean insertItem(FeedItem item) {
        ContentValues values = new ContentValues();
        // getFeed() must be set, or this line throws before anything is written.
        values.put("FeedId", item.getFeed().FeedId);
        values.put("Guid", item.Guid);
        values.put("Title", item.Title);
        values.put("Link", item.Link);
        values.put("PubDate", item.PubDate == null ? null : item.PubDate.getTime());
        values.put("Description", item.Description);
        values.put("ImageLink", item.ImageLink);
        values.put("EnclosureLink", item.EnclosureLink);
        values.put("EnclosureType", item.EnclosureType);
        values.put("EnclosureDuration", item.EnclosureDuration);
        // CONFLICT_IGNORE with the UNIQUE (FeedId, Guid) constraint makes a refetched article a
        // no-op that returns -1, so its stored read, star and delete state and its position
        // survive. SQLite treats NULLs as distinct in UNIQUE, so rows with a null Guid never
        // conflict.
        long id = getWritableDatabase().insertWithOnConflict("FeedItem", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1) return false;
        item.FeedItemId = id;
        return true;
    }

    // Article lists

    /**
     * The list rules every article list shares, around the caller's where clause (run as given).
     */
    public List<FeedItem> queryItems(String where, String[] args, long limit, long offset) {
        Settings settings = appContext.settings;
        // For where "FeedId IN (?,?)" with hide-read on, the selection becomes "(FeedId IN (?,?))
        // AND IsDeleted = 0 AND IsRead = 0". The parentheses keep an OR in the caller's clause, as
        // in searchItems, from escaping the added rules.
        String selection = "(" + where + ") AND IsDeleted = 0" + (settings.isHideRead() ? " AND IsRead = 0" : "");
        String order;
        // An unknown sort value falls to newest first. FeedItemId breaks ties, so pages stay
        // stable when PubDates are equal or null.
        switch (settings.getSortOrder()) {
            case Settings.SORT_OLDEST_FIRST:
                order = "PubDate ASC, FeedItemId ASC";
                break;
            case Settings.SORT_TITLE:
                order = "Title COLLATE NOCASE ASC, FeedItemId DESC";
                break;
            default:
                order = "PubDate DESC, FeedItemId DESC";
                break;
        }
        // SQLite reads "offset,limit" as skip then take: offset 40 and limit 20 give "40,20", rows
        // 41 to 60.
        return readItems(selection, args, order, offset + "," + limit);
    }

    public List<FeedItem> getItemsByModule(Long moduleId, long limit, long offset) {
        List<Long> feedIds = new ArrayList<>();
        // Goes through getModuleFeeds, so a FeedGroup module lists the articles of its group's
        // feeds.
        for (Feed f : getModuleFeeds(moduleId)) feedIds.add(f.FeedId);
        return getItemsOfFeeds(feedIds, limit, offset);
    }

    public List<FeedItem> getItemsByGroup(FeedGroupData data, long limit, long offset) {
        // data must not be null; a null or empty feedIds gives an empty list.
        return getItemsOfFeeds(data.feedIds, limit, offset);
    }

    private List<FeedItem> getItemsOfFeeds(List<Long> feedIds, long limit, long offset) {
        // An empty feed list returns here, before any query is run.
        if (feedIds == null || feedIds.isEmpty()) return new ArrayList<>();
        return queryItems(in("FeedId", feedIds.size()), strings(feedIds), limit, offset);
    }

    public List<FeedItem> getAllItems(long limit, long offset) {
        // "1 = 1" is a clause that is always true, so queryItems still builds valid SQL around it.
        return queryItems("1 = 1", null, limit, offset);
    }

    public List<FeedItem> searchItems(String term, long limit, long offset) {
        // The term is bound as a parameter, but % and _ in it still act as LIKE wildcards, and
        // SQLite's LIKE ignores case only for ASCII letters.
        String like = "%" + term + "%";
        return queryItems("Title LIKE ? OR Description LIKE ?", new String[]{like, like}, limit, offset);
    }

    /**
     * The articles among ids (the downloads' ids) that match the caller's where clause.
     */
    public List<FeedItem> getDownloadedItems(String where, List<Long> ids, long limit, long offset) {
        if (ids == null || ids.isEmpty()) return new ArrayList<>();
        // where is joined with AND and no parentheses of its own, so a caller clause with OR must
        // bracket itself. The args cover only the ids, so where must hold no ? placeholders.
        return queryItems(where + " AND " + in("FeedItemId", ids.size()), strings(ids), limit, offset);
    }

    /**
     * The stored state of the given articles, deleted or not, whatever the list rules; null
     * slots and unstored (preview) articles are skipped.
     */
    public List<FeedItem> getItemsForUpdate(List<FeedItem> items) {
        List<Long> ids = storedIds(items);
        if (ids.isEmpty()) return new ArrayList<>();
        // Calls readItems directly, with no order or limit, so deleted and read articles come back
        // whatever the settings.
        return readItems(in("FeedItemId", ids.size()), strings(ids), null, null);
    }

    private List<FeedItem> readItems(String selection, String[] args, String order, String limit) {
        // All feeds are reread on every call to attach Feed objects; an article whose FeedId has
        // no feed gets a null feed.
        Hashtable<Long, Feed> feeds = new Hashtable<>();
        for (Feed f : getFeeds()) feeds.put(f.FeedId, f);
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("FeedItem", null, selection, args, null, null, order, limit)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.FeedItemId = c.getLong(c.getColumnIndexOrThrow("FeedItemId"));
                item.feed = feeds.get(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                item.Guid = string(c, "Guid");
                item.Title = string(c, "Title");
                item.Link = string(c, "Link");
                Long pubDate = number(c, "PubDate");
                item.PubDate = pubDate == null ? null : new Date(pubDate);
                item.Description = string(c, "Description");
                item.ImageLink = string(c, "ImageLink");
                item.EnclosureLink = string(c, "EnclosureLink");
                item.EnclosureType = string(c, "EnclosureType");
                Long duration = number(c, "EnclosureDuration");
                item.EnclosureDuration = duration == null ? null : duration.intValue();
                Long position = number(c, "EnclosureCurrentPosition");
                item.EnclosureCurrentPosition = position == null ? null : position.intValue();
                // Only a stored 1 reads as true; any other value reads as false.
                item.IsRead = c.getInt(c.getColumnIndexOrThrow("IsRead")) == 1;
                item.IsStar = c.getInt(c.getColumnIndexOrThrow("IsStar")) == 1;
                item.IsDeleted = c.getInt(c.getColumnIndexOrThrow("IsDeleted")) == 1;
                items.add(item);
            }
        }
        return items;
    }

    // Article state

    public void setRead(FeedItem item, boolean read) {
        // The object changes first, even when no row has that id.
        item.IsRead = read;
        setFlag(item.FeedItemId, "IsRead", read);
    }

    /**
     * Only the row changes; callers must set IsStar on their FeedItem themselves.
     */
    public void setStarred(Long feedItemId, boolean starred) {
        setFlag(feedItemId, "IsStar", starred);
    }

    public void setEnclosurePosition(Long feedItemId, Integer position) {
        ContentValues values = new ContentValues();
        values.put("EnclosureCurrentPosition", position);
        // A null position stores NULL, which readItems reads back as null.
        getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /**
     * Returns 1 when the flag flipped and 0 when it was already set that way or no row has the id.
     * SQLite converts the bound "1" or "0" to an integer for the column comparison.
     */
    private int setFlag(Long feedItemId, String column, boolean on) {
        ContentValues values = new ContentValues();
        values.put(column, on ? 1 : 0);
        // Only rows whose flag changes count, so a soft delete's count is what it removed.
        return getWritableDatabase().update("FeedItem", values, "FeedItemId = ? AND " + column + " <> ?",
                new String[]{String.valueOf(feedItemId), on ? "1" : "0"});
    }

    /**
     * Soft delete: showUndo true removes the article from every list; the undo reruns it with
     * showUndo false, which brings the article back.
     */
    public void softDeleteItems(FeedItem item, boolean showUndo) {
        // showUndo is the new IsDeleted value; object and row change together.
        item.IsDeleted = showUndo;
        setFlag(item.FeedItemId, "IsDeleted", showUndo);
    }

    /**
     * As softDeleteItems for many; returns how many articles changed.
     */
    public int softDeleteItemsCount(List<FeedItem> items, boolean showUndo) {
        int count = 0;
        SQLiteDatabase db = getWritableDatabase();
        // All updates commit together. If an exception skips setTransactionSuccessful,
        // endTransaction rolls all of them back. Example: for a null item, an already deleted item
        // and a listed item with showUndo true, the result is 1.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item == null || item.FeedItemId == null) continue;
                item.IsDeleted = showUndo;
                count += setFlag(item.FeedItemId, "IsDeleted", showUndo);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    // Mark all read (DeleteAllTask): the module's, the query's or the listed articles become read.

    public void deleteItems(List<FeedItem> items) {
        // Articles not in the store are skipped; when none remain, nothing is written.
        List<Long> ids = storedIds(items);
        if (ids.isEmpty()) return;
        markRead(in("FeedItemId", ids.size()), strings(ids));
    }

    public void deleteModuleItems(Long moduleId) {
        List<Long> feedIds = new ArrayList<>();
        for (Feed f : getModuleFeeds(moduleId)) feedIds.add(f.FeedId);
        if (feedIds.isEmpty()) return;
        // For a FeedGroup module this marks read every article of the group's feeds, which may
        // also belong to other modules.
        markRead(in("FeedId", feedIds.size()), strings(feedIds));
    }

    public void deleteItemsByQuery(String query) {
        // The query runs with no args and no list rules, so soft-deleted articles are marked too.
        markRead("(" + query + ")", null);
    }

    private void markRead(String where, String[] args) {
        ContentValues values = new ContentValues();
        values.put("IsRead", 1);
        // IsRead is set to 1 whatever its current value, and the count of changed rows is not
        // returned.
        getWritableDatabase().update("FeedItem", values, where, args);
    }

    /**
     * Unsubscribe: the module's media articles lose their downloads and playback position and, with
     * removeItems, leave the lists. Returns their ids, which are the ids of their downloads.
     */
    public List<Long> clearDownloads(Long moduleId, boolean removeItems) {
        List<Long> ids = new ArrayList<>();
        List<Feed> feeds = getModuleFeeds(moduleId);
        if (feeds.isEmpty()) return ids;
        List<Long> feedIds = new ArrayList<>();
        for (Feed f : feeds) feedIds.add(f.FeedId);
        // Only articles with an enclosure are touched, deleted ones included.
        String where = in("FeedId", feedIds.size()) + " AND EnclosureLink IS NOT NULL";
        try (Cursor c = getReadableDatabase().query("FeedItem", new String[]{"FeedItemId"}, where, strings(feedIds), null, null, null)) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        // Their media downloads go too: a download's id is its article's id.
        for (Long id : ids) ExoDownLoadManger.getSingle().downloadManager.removeDownload(String.valueOf(id));
        // The position is always cleared; IsDeleted is set only with removeItems, so without it
        // the articles stay in the lists.
        ContentValues values = new ContentValues();
        values.putNull("EnclosureCurrentPosition");
        if (removeItems) values.put("IsDeleted", 1);
        // The update uses the same where and args as the select above, so it reaches the articles
        // whose ids are returned.
        getWritableDatabase().update("FeedItem", values, where, strings(feedIds));
        return ids;
    }

    /**
     * Recounts the unread articles of every module into unreadCounts.
     */
    public void reloadCounts() {
        // Counts go into a new table that replaces unreadCounts only at the end, so readers see
        // either the old or the complete new counts. A module without feeds gets no entry, so get
        // returns null for it rather than 0.
        Hashtable<Long, Integer> counts = new Hashtable<>();
        for (Module m : getModules()) {
            List<Long> feedIds = new ArrayList<>();
            for (Feed f : getModuleFeeds(m.ModuleId)) feedIds.add(f.FeedId);
            if (feedIds.isEmpty()) continue;
            try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM FeedItem WHERE "
                    + in("FeedId", feedIds.size()) + " AND IsRead = 0 AND IsDeleted = 0", strings(feedIds))) {
                if (c.moveToFirst()) counts.put(m.ModuleId, c.getInt(0));
            }
        }
        unreadCounts = counts;
    }

    // Helpers

    private static List<Long> storedIds(List<FeedItem> items) {
        // Keeps only items with a non-negative FeedItemId and a feed with a non-negative FeedId; a
        // null list gives an empty one.
        List<Long> ids = new ArrayList<>();
        if (items == null) return ids;
        for (FeedItem item : items) {
            if (item != null && item.FeedItemId != null && item.FeedItemId >= 0 && item.feed != null
                    && item.feed.FeedId != null && item.feed.FeedId >= 0)
                ids.add(item.FeedItemId);
        }
        return ids;
    }

    private static String in(String column, int count) {
        // in("FeedId", 3) gives "FeedId IN (?,?,?)", to be paired with strings of the same three
        // ids.
        StringBuilder sb = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < count; i++) sb.append(i == 0 ? "?" : ",?");
        return sb.append(")").toString();
    }

    private static String[] strings(List<Long> values) {
        String[] args = new String[values.size()];
        for (int i = 0; i < args.length; i++) args[i] = String.valueOf(values.get(i));
        return args;
    }

    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static Long number(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        // A NULL column gives null, so optional columns such as PubDate and EnclosureDuration stay
        // null instead of becoming the 0 that a plain getLong returns.
        return c.isNull(i) ? null : c.getLong(i);
    }
}
