/*
 * Every test starts from the application's store and adds 60 dated articles to the first feed, one
 * to the second and a podcast episode to the fourth. It then launches MainActivity and drives the
 * article list fragment in the main content frame through its members, menus and dialogs.
 * AsyncTask background work runs inline, but results arrive only when the main looper is idled, so
 * the helpers idle after each step. A page holds 50 articles, so the 62 stored articles need two
 * pages. Ad slots are null entries in the adapter's items, and titles skips them.
 */
package app.feed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.app.SearchManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Settings;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;


/**
 * The article list's jobs, driven through MainActivity as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedArticleListFragmentTest {
    ApplicationContext app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    FeedItem episode;

    @Before
    public void setUp() {
        // Tasks run their background part at once; the looper delivers their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The Robolectric application is the app's own ApplicationContext, with the store and
        // metadata loaded.
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        List<Feed> feeds = app.feedStore.getFeeds();
        // Days 0 to 59 give News 00 as the oldest and News 59 as the newest of these. The padding
        // keeps the titles two digits wide.
        for (int i = 0; i < 60; i++) add(feeds.get(0), String.format("News %02d", i), i, null);
        // Day 100 makes this article the newest overall, so newest-first lists open with it.
        add(feeds.get(1), "Inter wins the derby", 100, null);
        // The enclosure makes this item a media episode, which is what offers the download row in
        // its menu. Day 50 places it among the News items by date.
        episode = add(feeds.get(3), "Episode 1", 50, "http://127.0.0.1:1/e.mp3");
    }

    /**
     * The guid equals the title, so each call adds a distinct article.
     */
    FeedItem add(Feed feed, String title, int day, String enclosure) {
        FeedItem item = new FeedItem();
        item.setFeed(feed);
        item.Guid = title;
        item.Title = title;
        item.Description = "<p>About " + title + "</p>";
        // The long constant keeps the product in long. Day 200 gives 17,280,000,000 ms, which
        // would overflow an int.
        item.PubDate = new Date(day * 86400000L);
        item.EnclosureLink = enclosure;
        app.feedStore.insertItem(item);
        return item;
    }

    MainActivity start(Intent intent) {
        // setup runs create, start and resume and makes the activity visible; the following idle
        // delivers the first list load.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    FeedArticleListFragment list() {
        // Reads whichever fragment is currently in the main content frame, so after a module is
        // opened it returns the new list. The cast fails if another kind of fragment is shown.
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    FeedArticleListFragment open(String type, long moduleId) {
        // Opens the module by type and id, then idles so its articles are loaded before the test
        // reads them.
        activity.openModule(type, moduleId, null, false, false);
        idle();
        return list();
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Null entries are ad slots or the header and are skipped, so the result counts articles
        // only.
        for (FeedItem item : list().feedAdapter.getItems()) if (item != null) titles.add(item.getTitle());
        return titles;
    }

    void clickDialogItem(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the entry at that position in the latest dialog's list, as a tap would, then
        // idles to let the choice apply.
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    View menuRow(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    String snackbarText() {
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void startShowsAllArticlesAndEveryModule() {
        start(new Intent());
        // The first page shows 50 of the 62 articles, newest first.
        assertEquals(50, titles().size());
        assertEquals("Inter wins the derby", titles().get(0));
        assertEquals(app.getString(R.string.app_name), activity.getTitle().toString());
        // All, eight modules, and the forum's account screen.
        assertEquals(10, activity.tabLayout.getTabCount());
        // Tab 2's module lists only the second feed's article.
        activity.tabLayout.getTabAt(2).select();
        idle();
        assertEquals(Arrays.asList("Inter wins the derby"), titles());
        activity.tabLayout.getTabAt(0).select();
        idle();
        // Going back to the first tab restores the app name as the title.
        assertEquals(app.getString(R.string.app_name), activity.getTitle().toString());
    }

    @Test
    public void moduleListsUseTheirLayoutAndShowEmptyText() {
        start(new Intent());
        FeedArticleListFragment grid = open("Feed", 2);
        // Module 2's stored layout gives three grid columns, and the media module gives two.
        assertEquals(3, ((GridLayoutManager) grid.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(2, ((GridLayoutManager) open("Media", 4).recyclerView.getLayoutManager()).getSpanCount());
        open("FeedQuery", 6);
        // The FeedQuery module's where clause matches only the derby article.
        assertEquals(Arrays.asList("Inter wins the derby"), titles());
        open("FeedGroup", 5);
        // The group merges its feeds newest first: the derby article (day 100) comes before News
        // 59.
        assertEquals(Arrays.asList("Inter wins the derby", "News 59"), titles().subList(0, 2));
        // Nothing has been downloaded, so the download module shows its empty view in place of the
        // list.
        FeedArticleListFragment downloads = open("Download", 7);
        assertEquals(View.VISIBLE, downloads.emptyView.getVisibility());
        assertEquals(View.GONE, downloads.recyclerView.getVisibility());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() {
        start(new Intent());
        // Asks for the next page. With 62 distinct titles the second page starts right after the
        // 50th article without overlap. It ends at the oldest, News 00, and the list marks its
        // end.
        list().scrollListener.onLoadMore(1);
        idle();
        List<String> titles = titles();
        assertEquals(62, titles.size());
        assertEquals(62, titles.stream().distinct().count());
        assertEquals("News 00", titles.get(61));
        assertTrue(list().endReached);
    }

    @Test
    public void pullToRefreshSyncsAndReloadsOnTheBroadcast() {
        start(new Intent());
        // onRefresh starts a sync and shows its toast before the call returns.
        list().onRefresh();
        assertEquals(app.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        // This article goes straight into the store while the sync is running, so it appears only
        // after a reload.
        add(app.feedStore.getFeeds().get(0), "Fresh news", 200, null);
        // Idles for up to ten seconds, until no sync is running and the reloaded list contains the
        // new article.
        long end = System.currentTimeMillis() + 10000;
        while ((app.getSyncingCount() > 0 || !titles().contains("Fresh news")) && System.currentTimeMillis() < end) idle();
        assertTrue(titles().contains("Fresh news"));
    }

    @Test
    public void searchSavesTheQueryAndListsMatches() {
        start(new Intent());
        // Submitting a query lists the matches, uses the query as the title and records it in the
        // suggestions provider, which the resolver query below reads back.
        list().onQueryTextSubmit("derby");
        idle();
        assertEquals(Arrays.asList("Inter wins the derby"), titles());
        assertEquals("derby", activity.getTitle().toString());
        Cursor cursor = app.getContentResolver().query(Uri.parse("content://" + app.getPackageName() + ".suggestion.provider/suggestions"),
                null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("derby", cursor.getString(cursor.getColumnIndex("query")));

        // A one-row suggestion cursor. The fragment gets a new SearchView with this adapter, so
        // onSuggestionClick(0) reads the row's text into the query.
        MatrixCursor suggestions = new MatrixCursor(new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1});
        suggestions.addRow(new Object[]{1, "derby"});
        FeedArticleListFragment search = list();
        search.searchView = new androidx.appcompat.widget.SearchView(activity);
        search.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, suggestions,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        search.onSuggestionClick(0);
        assertEquals("derby", search.searchView.getQuery().toString());
        // Back leaves the search, and the title returns to the app name.
        activity.onBackPressed();
        idle();
        assertEquals(app.getString(R.string.app_name), activity.getTitle().toString());
    }

    @Test
    public void sortHideReadAndMarkAllRead() {
        start(new Intent());
        // Mark all read first asks for confirmation; the positive button applies it to every
        // article.
        list().onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.feedStore.getAllItems(50, 0).stream().allMatch(FeedItem::getIsRead));
        list().showSortDialog();
        // Entry 1 of the sort dialog is oldest first. It is saved to the settings, and the
        // reloaded list then opens with News 00.
        clickDialogItem(1);
        assertEquals(Settings.SORT_OLDEST_FIRST, app.settings.getSortOrder());
        assertEquals("News 00", titles().get(0));

        FeedArticleListFragment news = open("Feed", 1);
        // The same action inside module 1 marks only that module's articles read.
        news.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.feedStore.getItemsByModule(1L, 100, 0).stream().allMatch(FeedItem::getIsRead));

        // With every article read, hiding read ones leaves the empty view; showing them again
        // brings back a page of 50.
        news.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hide_read));
        idle();
        assertEquals(View.VISIBLE, list().emptyView.getVisibility());
        news.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_read));
        idle();
        assertEquals(50, titles().size());
    }

    @Test
    public void deleteAllShowsTheCountAndUndoRestores() {
        start(new Intent());
        FeedArticleListFragment news = open("Feed", 1);
        news.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_all));
        // The confirm button of the delete dialog removes all 60 articles of module 1, and the
        // snackbar reports that count.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
        assertEquals("60 " + app.getString(R.string.deleted), snackbarText());
        assertEquals(View.VISIBLE, list().emptyView.getVisibility());
        // The snackbar's undo action restores the articles, and the reload shows the first page of
        // 50 again.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(50, titles().size());
    }

    @Test
    public void layoutChooserRedrawsAndKeepsTheLayout() {
        start(new Intent());
        FeedArticleListFragment news = open("Feed", 1);
        // Entry 0 of the layout chooser is GRID. The list redraws with three columns and the
        // choice is written to the stored module.
        news.onOptionsItemSelected(new RoboMenuItem(R.id.menu_layout));
        idle();
        clickDialogItem(0);
        assertEquals(3, ((GridLayoutManager) news.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals("GRID", app.feedStore.getModuleById(1L).getLayout());
        // Reloading modules from the store keeps GRID, which proves the layout was saved and not
        // only applied.
        news.reloadModules();
        idle();
        assertEquals("GRID", news.module.getLayout());
    }

    @Test
    public void tapOpensTheReader() {
        start(new Intent());
        // Child 0 is the header, so child 1 is the first article, the derby one.
        list().recyclerView.getChildAt(1).performClick();
        idle();
        assertEquals("Inter wins the derby", ((TextView) activity.findViewById(R.id.reader_title)).getText().toString());
        // The reader shows the description as text, without its paragraph tags.
        assertEquals("About Inter wins the derby", ((TextView) activity.findViewById(R.id.reader_content)).getText().toString().trim());
        activity.onBackPressed();
        idle();
        assertEquals(50, titles().size());
        // Back on the list, scrolling to the end appends the articles that follow.
        list().scrollListener.onLoadMore(1);
        idle();
        assertEquals(62, titles().stream().distinct().count());
    }

    @Test
    public void longPressMenuStarsReadsPlaysAndDeletesWithUndo() {
        start(new Intent());
        // In the media list, child 1 is the episode.
        FeedArticleListFragment podcast = open("Media", 4);
        podcast.recyclerView.getChildAt(1).performLongClick();
        // The long-press menu offers a download row for an item with an enclosure. Go to channel
        // is absent here because only group lists offer it.
        assertNotNull(menuRow(R.id.menu_media_download));
        assertEquals(null, menuRow(R.id.feeditem_context_menu_goto_channel));
        menuRow(R.id.feeditem_context_menu_toggle_star).performClick();
        idle();
        // Each action is picked from a newly opened menu for the same position.
        podcast.showFeedItemMenu(1);
        menuRow(R.id.feeditem_context_menu_toggle_played).performClick();
        idle();
        FeedItem stored = app.feedStore.getItemsByModule(4L, 10, 0).get(0);
        assertTrue(stored.getIsStar());
        // Toggling played marks the episode read, alongside the star set before.
        assertTrue(stored.getIsRead());
        podcast.showFeedItemMenu(1);
        menuRow(R.id.feeditem_context_menu_toggle_read).performClick();
        idle();
        assertFalse(app.feedStore.getItemsByModule(4L, 10, 0).get(0).getIsRead());

        podcast.showFeedItemMenu(1);
        menuRow(R.id.feeditem_context_menu_delete).performClick();
        idle();
        // Deleting one article reports 1 in the snackbar and removes it from the store.
        assertEquals("1 " + app.getString(R.string.deleted), snackbarText());
        assertTrue(app.feedStore.getItemsByModule(4L, 10, 0).isEmpty());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // idleFor advances the looper's clock by one second, so delayed work from the undo also
        // runs before the list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(Arrays.asList("Episode 1"), titles());

        // Go to channel, offered in group lists, opens the article's own module.
        FeedArticleListFragment group = open("FeedGroup", 5);
        // Position 1 in the group list is the derby article. Go to channel opens that article's
        // own module, 2.
        group.showFeedItemMenu(1);
        menuRow(R.id.feeditem_context_menu_goto_channel).performClick();
        idle();
        assertEquals(Long.valueOf(2), list().moduleId);
    }

    @Test
    public void feedLinkOpensThePreview() throws Exception {
        // A one-off server that answers any path with a one-entry Atom feed. A VIEW intent
        // carrying its address makes the activity list that feed as a preview.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] atom = ("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Away</title><entry><title>Preview entry</title>"
                + "<link href=\"http://x/1\"/><id>1</id><updated>2025-03-01T10:00:00Z</updated></entry></feed>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, atom.length);
            exchange.getResponseBody().write(atom);
            exchange.close();
        });
        server.start();
        try {
            start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/away.atom")));
            assertEquals(Arrays.asList("Preview entry"), titles());
        } finally {
            // The server is stopped even if the assertion fails, so the port is freed.
            server.stop(0);
        }
        // A link that gives no feed shows the empty text.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:1/none.rss")));
        // With no feed to list, the preview shows its empty view.
        assertEquals(View.VISIBLE, list().emptyView.getVisibility());
    }

    @Test
    public void rotationKeepsTheFirstArticleAndRebuildsLayoutAndAdSlots() {
        start(new Intent());
        FeedArticleListFragment all = list();
        // The old layout manager is kept to prove that rotation builds a new one.
        Object manager = all.recyclerView.getLayoutManager();
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        idle();
        assertTrue(manager != all.recyclerView.getLayoutManager());
        // Item 0 is the header, and item 1 is still the derby article after the rotation.
        assertEquals("Inter wins the derby", all.feedAdapter.getItem(1).getTitle());
        // The header, then one slot after the first article and every ten articles after it.
        assertEquals(null, all.feedAdapter.getItem(2));
        // Header at 0, the first article at 1, a slot at 2, ten articles at 3 to 12, then a slot
        // at 13.
        assertEquals(null, all.feedAdapter.getItem(13));
    }

    @Test
    public void adSlotsFollowTheLayoutsRows() {
        start(new Intent());
        FeedArticleListFragment news = open("Feed", 1);
        for (String layout : new String[]{"LIST", "GRID", "TILE", "CARD_MAGAZINE_X2"}) {
            news.module.setLayout(layout);
            List<FeedItem> items = new ArrayList<>();
            for (int i = 0; i < 40; i++) items.add(new FeedItem());
            // Forty blank items go through insertAdSlots for each layout, and the positions of the
            // nulls it inserts are collected.
            news.insertAdSlots(items, false, false);
            List<Integer> slots = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) if (items.get(i) == null) slots.add(i);
            // The layout name is the assertion message, so a failure names the layout. LIST puts a
            // slot every 11 positions from 1, GRID every 16 from 3, and TILE and CARD_MAGAZINE_X2
            // every 11 from 2.
            assertEquals(layout, Arrays.asList(
                    Arrays.asList(1, 12, 23, 34), Arrays.asList(3, 19, 35), Arrays.asList(2, 13, 24, 35), Arrays.asList(2, 13, 24, 35))
                    .get(Arrays.asList("LIST", "GRID", "TILE", "CARD_MAGAZINE_X2").indexOf(layout)), slots);
        }
    }
}
