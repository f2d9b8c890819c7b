package app.feed.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import app.base.FragmentCallbacks;
import app.base.ThemedBottomSheetDialog;
import app.common.util.AppLog;
import app.common.util.BackgroundTask;
import app.common.util.ColorUtils;
import app.common.util.DimensionUtils;
import app.common.util.MenuIconTinter;
import app.common.util.ModuleLocalizer;
import app.data.ActivityThemer;
import app.feed.fetch.AtomFetcher;
import app.feed.fetch.FeedFetchResult;
import app.feed.fetch.RdfFetcher;
import app.feed.fetch.RssFetcher;
import app.feed.group.FeedGroupData;
import app.feed.model.FeedConstants.FeedListType;
import app.feed.model.FeedConstants.ScreenName;
import app.feed.ui.adapter.FeedItemAdapter;
import app.feed.update.FeedUpdateReceiver;
import app.feed.update.RefreshListener;

import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own search, pull-to-refresh, scroll, back-navigation and layout-choice
 * listener; onAttach requires the host activity to implement FeedListListener and onCreate casts
 * it to MainActivity, so it can only be hosted there.
 */
public class FeedArticleListFragment extends Fragment
        implements RefreshListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks, FragmentCallbacks, PlaybackSpeedDialog.Listener {
    public static final Uri PLACEHOLDER_IMAGE_URI = Uri.parse("assets://html/pixel.webp");
    /**
     * Created on the thread that builds the fragment; onRefresh uses it to switch the spinner off
     * one second after a pull.
     */
    public final Handler handler = new Handler();
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public MultiSwipeRefreshLayout swipeRefresh;
    public ObservableRecyclerView recyclerView;
    public TextView emptyView;
    public FeedItemAdapter feedAdapter;
    public Module module;
    /**
     * Stays null for the All list, which has no arguments; when arguments carry DisplayType but no
     * ModuleId, Bundle.getLong returns 0, so the field holds 0 rather than null.
     */
    public Long moduleId = null;
    /**
     * Decides which store query RefreshTask, LoadMoreTask and DeleteManyTask run, and which menu
     * entries onPrepareOptionsMenu and showFeedItemMenu offer.
     */
    public FeedListType displayType;
    public String searchTerm;
    public FeedListListener listener;
    public String previewLink;
    public String previewTitle;
    /**
     * Only the first image is used, as the image link of the synthetic preview feed.
     */
    public List<String> previewImages;
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    /**
     * Both pause flags are only saved in onSaveInstanceState and restored in onActivityCreated; no
     * other code here reads them.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * 150 dp on tablets and 130 dp otherwise, converted to pixels in onCreate.
     */
    public int thumbnailSize;
    /**
     * -1 until onActivityCreated records the current orientation; onResume and
     * onConfigurationChanged compare against it to detect a rotation.
     */
    public int orientation = -1;
    /**
     * Set to 0 dp in onCreate, so the width thresholds in applyLayout and insertAdSlots work out
     * to 660 dp and 980 dp.
     */
    public int horizontalPadding;
    public int smallSpacing;
    /**
     * Both lookup tables are filled by RefreshTask and handed to every new FeedItemAdapter;
     * feedsById is also shared with appContext.feedQueryStore, so the two see the same entries.
     */
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, Module> modulesById;
    /**
     * At most one refresh and one state update run at a time: reloadModules and reloadFeedItems
     * start a new task only when the field is null or its task has finished.
     */
    public RefreshTask refreshTask;
    public UpdateStateTask updateTask;
    /**
     * Raised by beginLoading and set back to zero by endLoading; the delayed check in beginLoading
     * shows the spinner only while it is above zero.
     */
    public int loadingCount = 0;
    /**
     * Counts pages appended since the last refresh; RefreshTask resets it to 0 and LoadMoreTask
     * raises it before computing its offset.
     */
    public int pageIndex = 0;
    /**
     * Number of entries after the last refresh (articles only) or append (adapter count, header
     * and ad slots included).
     */
    public int loadedCount = 0;
    public FeedUpdateReceiver feedReceiver;
    public EndlessScrollListener scrollListener;
    public LoadMoreTask loadMoreTask = null;
    public boolean hideTabStrip = true;
    /**
     * Starts true, is set false by onCreate and by each RefreshTask, and is set true by
     * LoadMoreTask once a page returns fewer than 50 rows; while true, LoadMoreTask runs no query.
     */
    public boolean endReached = true;
    /**
     * Id of the first fully visible article, captured in onConfigurationChanged; scrollToAnchor
     * consumes it and clears it in every case.
     */
    public Long anchorFeedItemId;
    /**
     * Row count fetched by a refresh and also the offset where the first appended page starts; 50
     * unless the adapter already held more entries.
     */
    public long pageSize;
    public RelativeLayout tabFrame;
    public TabLayout tabLayout;
    public TextView appBarSearch;
    public AppBarLayout appBar;
    /**
     * Set by onPause; the next onResume sees it, runs reloadFeedItems to pick up changes made
     * meanwhile, and clears it.
     */
    public boolean paused = false;
    /**
     * onResume posts the first refreshVisibleRunnable on this handler and onPause removes every
     * pending callback and message from it.
     */
    public Handler scrollHandler = new Handler();
    /**
     * Runs refreshVisibleItems, which reposts this same runnable on the view after one second, so
     * one post starts a repeating one-second poll.
     */
    public final Runnable refreshVisibleRunnable = new Runnable() {
        @Override
        public void run() {
            refreshVisibleItemsOn(FeedArticleListFragment.this);
        }
    };
    /**
     * Registered in onResume and removed in onPause; when the activity's bottom sheet settles
     * hidden or collapsed, the list is reloaded, and any exception is only logged.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadModules();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadModules();
                }
            } catch (Exception e) {
                AppLog.logError(e);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    private void hideRefreshSpinner() {
        if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
    }

    /**
     * Registered through ItemClickSupport in setupItemListeners; the adapter position is passed
     * straight to openFeedItemAt.
     */
    private void onFeedItemClick(RecyclerView parent, int position, View view) {
        openFeedItemAt(position);
    }

    /**
     * Returns true so the long press counts as handled once the item menu is shown.
     */
    private boolean onFeedItemLongClick(RecyclerView parent, int position, View view) {
        showFeedItemMenu(position);
        return true;
    }

    /**
     * Called by the FeedUpdateReceiver registered in onResume; a fragment that is not visible
     * skips the reload, and failures are logged rather than thrown.
     */
    @Override
    public void onIntentReceived(Intent intent) {
        try {
            if (isVisible())
                reloadModules();
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * Runs from onCreateOptionsMenu once searchView is taken from the menu item; the fragment
     * handles query submits, suggestion clicks and close itself.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        // The searchable configuration comes from the hosting activity's component; with no
        // SearchManager the view keeps working without suggestions.
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * The spinner appears only if loading is still in progress half a second later, so quick tasks
     * never flash it: a task that ends after 200 ms has already reset loadingCount to 0 when the
     * check runs.
     */
    public final void beginLoading() {
        loadingCount++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getLoadingCount(FeedArticleListFragment.this) > 0)
                    getSwipeRefresh(FeedArticleListFragment.this).setRefreshing(true);
            }
        }, 500);
    }

    /**
     * The dialog preselects the stored sort order, an index into the sortarticleby_entries array.
     */
    public final void showSortDialog() {
        try {
            final CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);
            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(items, appContext.settings.getSortOrder(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Dropping the adapter and detaching it from the list makes the next
                            // RefreshTask.onPostExecute take its applyLayout(true, ...) branch and
                            // build a fresh adapter, instead of calling replaceItems on the old
                            // one.
                            appContext.settings.setSortOrder(whichButton);
                            feedAdapter = null;
                            recyclerView.setAdapter(null);
                            reloadModules();
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    /**
     * Passes true as the second argument; onRefresh uses this for lists whose module type is Feed.
     */
    public final void syncModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * Each toggle starts a new task carrying only the position; the task looks the item up on the
     * main thread in its onPreExecute.
     */
    public final void togglePlayedItem(final int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    public final void toggleReadItem(final int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    public final void toggleStarItem(final int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    /**
     * Pairs with registerNewsReceiver: onResume registers a new receiver and onPause unregisters
     * it.
     */
    public final void unregisterNewsReceiver() {
        getActivity().unregisterReceiver(feedReceiver);
    }

    /**
     * Confirming runs ClearDownloadsTask, which clears this module's downloads and then pops the
     * back stack; cancelling only closes the dialog.
     */
    public final void showUnsubscribeDialog() {
        try {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
            sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweetAlertDialog.setCancelable(true);
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new ClearDownloadsTask().execute();
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.show();
        } catch (Exception e) {
            AppLog.logError(e);
        }
    }

    /**
     * The flag is handed on as DeleteManyTask's unreadOnly; with it set, that task keeps only
     * items whose read flag is on, which is why the delete-all-read menu entry passes true.
     */
    public void showDeleteAllDialog(final boolean unreadOnly) {
        try {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
            sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweetAlertDialog.setCancelable(true);
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // A null item list makes DeleteManyTask query the whole current list itself,
                    // and showUndo true brings up the snackbar with an undo action.
                    new DeleteManyTask(null, true, unreadOnly).execute();
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.show();
        } catch (Exception e) {
            AppLog.logError(e);
        }
    }

    /**
     * Background work clears the module's downloads and recomputes counts; if the fragment is
     * still attached afterwards, the back stack is popped so this list closes.
     */
    public class ClearDownloadsTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.feedStore.clearDownloads(moduleId, false);
            appContext.feedStore.reloadCounts();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Brings visible rows up to date with download progress and playback without rebinding the
     * whole list: each row is notified only when its cached values differ from the tracker or from
     * the app's current item and play state.
     */
    public final void refreshVisibleItems() {
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Returning here also skips the repost at the end, so the one-second loop stops until
            // onResume posts it again.
            if (layoutManager == null) return;
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            // findFirstVisibleItemPosition and findLastVisibleItemPosition return -1 when nothing
            // is shown, which makes this loop run zero times.
            for (int position = firstVisible; position <= lastVisible; position++) {
                FeedItem item = feedAdapter.getItem(position);
                // Null entries are the header and ad slots, and items without a non-negative id
                // are skipped as well.
                if (item == null) continue;
                if (item.getFeedItemId() == null || item.getFeedItemId() < 0) continue;
                if (item.getEnclosureLink() != null && downloadTracker != null) {
                    Download download = downloadTracker.getDownload(item.getMediaUrl());
                    if (download != null) {
                        // The row is rebound only when the state or the percentage has moved, so a
                        // finished download stops triggering updates once both match.
                        if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                            item.DownloadState = download.state;
                            item.PercentDownloaded = download.getPercentDownloaded();
                            feedAdapter.notifyItemChanged(position, item);
                            AppLog.logDebug("mAdapter: " + position);
                        }
                    } else {
                        // With no tracked download, the row's state is set to -1 unless it is
                        // already -1 or -2, so each row is notified at most once for that change.
                        if (item.DownloadState != -2 && item.DownloadState != -1) {
                            item.DownloadState = -1;
                            feedAdapter.notifyItemChanged(position, item);
                            AppLog.logDebug("mAdapter: " + position);
                        }
                    }
                }
                // && binds tighter than ||, so this reads: not flagged playing yet is the current
                // item, or flagged playing yet is not the current item; either mismatch makes the
                // row rebind.
                if (!item.isPlaying && item.getFeedItemId().equals(appContext.currentItemId)
                        || (item.isPlaying && !item.getFeedItemId().equals(appContext.currentItemId))) {
                    feedAdapter.notifyItemChanged(position, item);
                    AppLog.logDebug("mAdapter: " + position);
                }
                // A row that is already the playing current item is rebound when its stored play
                // state no longer matches the app's current play state.
                if (item.isPlaying && item.getFeedItemId().equals(appContext.currentItemId) && item.playState != appContext.currentPlayState) {
                    feedAdapter.notifyItemChanged(position, item);
                    AppLog.logDebug("mAdapter: " + position);
                }
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
        // Reposting happens after exceptions too, so one failed pass does not end the poll while
        // the view exists.
        if (getView() != null) {
            getView().postDelayed(refreshVisibleRunnable, 1000);
        }
    }

    /**
     * Appends one page of up to 50 rows to the adapter; the offset counts past the refreshed block
     * and the pages before it. After a refresh of 50 the first call loads rows 50 to 99 and the
     * second 100 to 149; after a refresh of 120 they start at 120 and 170.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> loadedItems;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The index rises even when no query runs, because the adapter is missing or the
                // end was reached.
                pageIndex++;
                // Preview and unlisted list types match no case, so loadedItems stays null and
                // onPostExecute marks the end.
                if (feedAdapter != null && !endReached) {
                    switch (displayType) {
                        case Media:
                        case Module:
                            // With pageIndex already raised, page 1 starts at pageSize and each
                            // further page 50 rows later.
                            loadedItems = appContext.feedStore.getItemsByModule(moduleId, 50, pageSize + ((pageIndex - 1) * 50L));
                            break;
                        case FeedGroup:
                            // The group's feed list is parsed from the module's JSON with Gson; an
                            // empty group or missing feedIds leaves loadedItems null.
                            FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (data != null && data.feedIds != null && data.feedIds.size() > 0)
                                loadedItems = appContext.feedStore.getItemsByGroup(data, 50, pageSize + ((pageIndex - 1) * 50L));
                            break;
                        case All:
                            loadedItems = appContext.feedStore.getAllItems(50, pageSize + ((pageIndex - 1) * 50L));
                            break;
                        case Search:
                            loadedItems = appContext.feedStore.searchItems(searchTerm, 50, pageSize + ((pageIndex - 1) * 50L));
                            break;
                        case FeedQuery:
                            loadedItems = appContext.feedQueryStore.getItemsForQuery(module, 50, pageSize + ((pageIndex - 1) * 50L));
                            break;
                        case Download:
                            loadedItems = appContext.feedStore.getDownloadedItems("EnclosureLink is not null AND IsDeleted = 0", loadDownloadIds(), 50, pageSize + ((pageIndex - 1) * 50L));
                            break;
                        default:
                            break;
                    }
                }
                // Append mode places ad slots so their spacing continues from the slots already in
                // the adapter; insertAdSlots returns without inserting when loadedItems is null.
                if (!appContext.isPreviewMode) insertAdSlots(loadedItems, false, true);

            } catch (Exception ex) {
                AppLog.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) return;
                // An empty or missing page sets endReached, which makes every later LoadMoreTask
                // skip its query.
                if (loadedItems != null && loadedItems.size() != 0) {
                    feedAdapter.appendItems(loadedItems);
                    loadedCount = feedAdapter.getItemCount();
                    // if it's less than pagesize, it's end of list
                    if (loadedItems.size() < 50)
                        endReached = true;
                } else {
                    endReached = true;
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }
    }

    /**
     * Reloads lookup tables and the list's first rows, then replaces or creates the adapter.
     * onPreExecute runs on the main thread, so the paging fields are reset before the background
     * step reads them.
     */
    public class RefreshTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> loadedItems;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            beginLoading();
            pageIndex = 0;
            endReached = false;
            if (scrollListener != null) scrollListener.resetState();

            // A list that grew past 50 through paging reloads that many rows in a single query, so
            // a refresh does not shrink it; the count includes the header and ad nulls, so 163
            // entries give a limit of 163.
            if (feedAdapter != null && feedAdapter.getItemCount() > 50)
                pageSize = feedAdapter.getItemCount();
            else
                pageSize = 50;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                List<Module> moduleList = appContext.feedStore.getModules();
                // Entries are put by module id and never removed one by one; the table is emptied
                // only when the store returns null.
                if (modulesById == null)
                    modulesById = new Hashtable<>();
                if (moduleList != null) {
                    for (Module moduleItem : moduleList) {
                        modulesById.put(moduleItem.getModuleId(), moduleItem);
                    }
                } else {
                    modulesById.clear();
                }
                // The module is resolved afresh on every refresh, so changes to it in the store
                // reach the layout and queries.
                if (moduleId != null)
                    module = modulesById.get(moduleId);
                else
                    module = null;

                // The feed list is shared with the query store before the loop below fills the
                // lookup tables it also uses.
                List<Feed> feeds = appContext.feedStore.getFeeds();
                appContext.feedQueryStore.feeds = feeds;

                if (feedsById == null)
                    feedsById = new Hashtable<>();

                // The metadata map is emptied and rebuilt on each refresh: each feed gets the
                // first MetadataModuleFeed whose Guid equals the feed's Guid, and feeds with no
                // match get no entry, which delete checks treat as deletable.
                if (appContext.feedQueryStore.feedMetadata == null) {
                    appContext.feedQueryStore.feedMetadata = new Hashtable<>();
                } else {
                    appContext.feedQueryStore.feedMetadata.clear();
                }

                if (feeds != null) {
                    for (Feed f : feeds) {
                        feedsById.put(f.getFeedId(), f);

                        for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(f.getGuid())) {
                                appContext.feedQueryStore.feedMetadata.put(f.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                // The query store now holds the same table object, so the synthetic preview feed
                // added below ends up in feedsById too.
                appContext.feedQueryStore.feedsById = feedsById;

                switch (displayType) {
                    case Media:
                    case Module:
                        // With pageIndex just reset to 0, the limit equals pageSize and the offset
                        // is 0.
                        loadedItems = appContext.feedStore.getItemsByModule(moduleId, pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedGroup:
                        FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if (data != null && data.feedIds != null && data.feedIds.size() > 0)
                            loadedItems = appContext.feedStore.getItemsByGroup(data, pageSize * (pageIndex + 1), 0);
                        break;
                    case All:
                        loadedItems = appContext.feedStore.getAllItems(pageSize * (pageIndex + 1), 0);
                        break;
                    case Search:
                        loadedItems = appContext.feedStore.searchItems(searchTerm, pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedQuery:
                        loadedItems = appContext.feedQueryStore.getItemsForQuery(module, pageSize * (pageIndex + 1), 0);
                        break;
                    case Download:
                        loadedItems = appContext.feedStore.getDownloadedItems("EnclosureLink is not null AND IsDeleted = 0", loadDownloadIds(), pageSize * (pageIndex + 1), 0);
                        break;
                    // A preview fetches the remote feed directly instead of reading the store: RSS
                    // first, then Atom, then RDF, each tried only when the previous attempt
                    // returned null or Failed, and a success records which format parsed.
                    case Preview:
                        Feed previewFeed = new Feed();
                        previewFeed.setLink(previewLink);
                        try {
                            FeedFetchResult result = new RssFetcher(appContext).fetch(previewFeed);
                            if (result != null && result.status() == FeedFetchResult.FetchStatus.Success)
                                result.feed().setFeedType(Feed.FeedTypeEnum.RSS);
                            if (result == null || result.status() == FeedFetchResult.FetchStatus.Failed) {
                                result = new AtomFetcher(appContext).fetch(previewFeed);
                                if (result != null && result.status() == FeedFetchResult.FetchStatus.Success)
                                    result.feed().setFeedType(Feed.FeedTypeEnum.ATOM);
                            }
                            if (result == null || result.status() == FeedFetchResult.FetchStatus.Failed) {
                                result = new RdfFetcher(appContext).fetch(previewFeed);
                                if (result != null && result.status() == FeedFetchResult.FetchStatus.Success)
                                    result.feed().setFeedType(Feed.FeedTypeEnum.RDF);
                            }
                            // A NoChange or unusable result leaves the switch with no items, so the
                            // header null below is added and the empty text shows.
                            if (result == null || result.status() == FeedFetchResult.FetchStatus.Failed || result.feed() == null || result.feed().getFeedItems() == null)
                                break;
                            else if (result.status() == FeedFetchResult.FetchStatus.NoChange) {
                                break;
                            }

                            // The fetched items are shown under an empty Module, so applyLayout
                            // falls back to the default layout from settings.
                            loadedItems = result.feed().getFeedItems();
                            module = new Module();

                            // A synthetic feed with id -1 carries the preview link, title and
                            // first image, and is registered in the query store so rows can find
                            // it by id.
                            Feed f = new Feed();
                            f.setFeedId(-1L);
                            f.setLink(previewLink);
                            f.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0)
                                f.setImageLink(previewImages.get(0));
                            appContext.feedQueryStore.feedsById.put(f.getFeedId(), f);
                            // Items are numbered 0, 1, 2 and so on before being linked to the
                            // synthetic feed and saved, so refreshVisibleItems and
                            // UpdateStateTask, which skip null or negative ids, still treat them
                            // as articles.
                            long id = 0;
                            for (FeedItem fItem : loadedItems) {
                                fItem.setFeed(f);
                                fItem.setFeedItemId(id);
                                appContext.syncManager.linkFeedItem(f, fItem);
                                id++;
                            }
                            appContext.syncManager.saveItems(loadedItems, false);
                        } catch (Exception ex) {
                            AppLog.logError(ex);
                        }
                        break;
                    default:
                        break;
                }

                // A list type with no query, or a failed preview, leaves an empty list, and the
                // header insert below then produces a count of 1.
                if (loadedItems == null) loadedItems = new ArrayList<>();
                // Counted before ad slots and the header are added, so this is the number of
                // articles only.
                loadedCount = loadedItems.size();

                if (loadedItems != null) {
                    // Every loaded item's flag is reset to None before display.
                    for (int i = 0; i < loadedItems.size(); i++) {
                        loadedItems.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                // Ad positions are computed on the bare article list; the header null added next
                // shifts every entry, ads included, down by one.
                if (!appContext.isPreviewMode) insertAdSlots(loadedItems, false, false);
                loadedItems.add(0, null);
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) return;
                endLoading();

                // Lists nested in a FeedTabFragment leave the title alone.
                if (!(getParentFragment() instanceof FeedTabFragment))
                    updateTitle();

                // An adapter that is already attached gets its items replaced; otherwise
                // applyLayout(true, ...) builds a new adapter around loadedItems for the module's
                // layout.
                if (feedAdapter != null && recyclerView.getAdapter() != null)
                    feedAdapter.replaceItems(loadedItems);
                else
                    applyLayout(true, loadedItems, false, false);

                // A count of 1 is the header alone, so the empty text replaces the list; otherwise
                // the adapter is attached if needed and the list shown.
                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }

            // Clearing the field lets the next reloadModules start at once; an early return above
            // leaves it set, and the finished-status check in reloadModules then allows the next
            // run.
            refreshTask = null;
        }
    }

    /**
     * Run by confirmMarkAllRead, either directly or after the confirm dialog; afterwards the list
     * is reloaded and the action bar refreshed.
     */
    public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginLoading();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules delete by module id. FeedQuery deletes with
                // the first query whose module Guid matches, then stops. Other types, and the All
                // list with no module, delete the adapter's current items.
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
                    appContext.feedStore.deleteModuleItems(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql feedQuery : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule m : appContext.metadata.MetadataModules) {
                            if (m.Id == feedQuery.ModuleId && m.Guid.equals(module.getGuid())) {
                                appContext.feedStore.deleteItemsByQuery(feedQuery.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    appContext.feedStore.deleteItems(feedAdapter.getItems());
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            reloadModules();
            endLoading();
            mainActivity.refreshActionBar();
        }
    }

    /**
     * Soft-deletes one article; showUndo picks between the first delete with its undo snackbar and
     * the undo pass, which reloads the list.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public final boolean showUndo;
        public FeedItem feedItem;

        public DeleteItemTask(FeedItem feedItem, boolean showUndo) {
            this.feedItem = feedItem;
            this.showUndo = showUndo;
        }

        private void undoDelete(View v) {
            new DeleteItemTask(feedItem, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginLoading();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The feed's metadata decides whether deleting is allowed; a feed without metadata
                // may always be deleted.
                MetadataModuleFeed feed = appContext.feedQueryStore.feedMetadata.get(feedItem.getFeed().getFeedId());
                if (feed == null || feed.IsAllowDelete) {
                    appContext.feedStore.softDeleteItems(feedItem, showUndo);
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;

            // The row leaves the adapter at once, without waiting for a reload, and the snackbar
            // stays 6000 ms with an Undo action.
            if (showUndo) {
                feedAdapter.removeItem(feedItem);
                List<FeedItem> list = feedAdapter.getItems();
                if (appContext.feedQueryStore != null && list != null) {
                    list.remove(feedItem);
                }

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                        "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.theme.styleSnackbar(snackbar);
                // Undo runs the task again for the same item with showUndo false; that pass hands
                // false to softDeleteItems and, instead of a snackbar, reloads the list half a
                // second later.
                snackbar.setAction(R.string.undo, v -> undoDelete(v));
                snackbar.show();
                mainActivity.refreshNavigation();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadModules();
                    }
                }, 500);
            }
            endLoading();
            mainActivity.refreshActionBar();
        }
    }

    /**
     * Deletes many articles in one background pass and reports how many with an undo snackbar;
     * items is either the caller's list or one gathered from the current list query.
     */
    public class DeleteManyTask extends BackgroundTask<Void, Void, Void> {
        public final boolean showUndo;
        public List<FeedItem> loadedItems;
        public List<FeedItem> items;
        public boolean unreadOnly;
        public boolean hasInitialItems;
        public int deletedCount = 0;

        public DeleteManyTask(List<FeedItem> items, boolean showUndo, boolean unreadOnly) {
            this.showUndo = showUndo;
            // A null list means gather the items in the background; undoDeleteAll passes the
            // gathered list back in, so the undo pass runs no query.
            if (items == null) {
                this.items = new ArrayList<>();
                this.unreadOnly = unreadOnly;
                hasInitialItems = false;
            } else {
                this.items = items;
                this.unreadOnly = unreadOnly;
                hasInitialItems = true;
            }
        }

        /**
         * The undo pass hands the same items to softDeleteItemsCount with showUndo false and then
         * just reloads.
         */
        private void undoDeleteAll(View v) {
            new DeleteManyTask(items, false, unreadOnly).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                beginLoading();
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Up to 50000 rows of the current list are read from offset 0 and filtered before
                // deletion.
                if (!hasInitialItems) {
                    switch (displayType) {
                        case Media:
                        case Module:
                            loadedItems = appContext.feedStore.getItemsByModule(moduleId, 50000, 0);
                            break;
                        case FeedGroup:
                            FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (data != null && data.feedIds != null && data.feedIds.size() > 0)
                                loadedItems = appContext.feedStore.getItemsByGroup(data, 50000, 0);
                            break;
                        case All:
                            loadedItems = appContext.feedStore.getAllItems(50000, 0);
                            break;
                        case Search:
                            loadedItems = appContext.feedStore.searchItems(searchTerm, 50000, 0);
                            break;
                        case FeedQuery:
                            loadedItems = appContext.feedQueryStore.getItemsForQuery(module, 50000, 0);
                            break;
                        case Download:
                            loadedItems = appContext.feedStore.getDownloadedItems("EnclosureLink is not null AND IsDeleted = 0", loadDownloadIds(), 50000, 0);
                            break;
                        default:
                            break;
                    }

                    // An item is kept when unreadOnly is off or the item is read, it is not
                    // starred, and its feed allows deletion; with 120 rows, 30 of them starred and
                    // unreadOnly off, 90 items are passed on.
                    for (FeedItem item : loadedItems) {
                        if (!unreadOnly || item.getIsRead()) {
                            if (!item.getIsStar()) {
                                MetadataModuleFeed feedMetadata = appContext.feedQueryStore.feedMetadata.get(item.getFeed().getFeedId());
                                if (feedMetadata == null || feedMetadata.IsAllowDelete) {
                                    items.add(item);
                                }
                            }
                        }
                    }
                }
                // The store returns the count shown in the snackbar, such as "90 deleted".
                if (items != null) {
                    deletedCount = appContext.feedStore.softDeleteItemsCount(items, showUndo);
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                // With showUndo, the reload, loading reset and action bar refresh happen before
                // the snackbar appears.
                if (showUndo) {
                    reloadModules();
                    endLoading();
                    mainActivity.refreshActionBar();

                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                            deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.theme.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, v -> undoDeleteAll(v));
                    snackbar.show();
                    mainActivity.refreshNavigation();
                } else {
                    reloadModules();
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }
    }

    /**
     * Flips an item between played and unplayed, treating a position equal to a positive duration
     * as played. Duration 3600 with position 3600 resets to 0 and unread; position 1200 jumps to
     * 3600 and read; with no duration, position 0 becomes 1 and read, and a positive position
     * returns to 0 and unread.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem feedItem;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginLoading();
            try {
                // The position may point at the header or an ad slot, in which case the adapter
                // gives null.
                feedItem = getFeedItemAt(FeedArticleListFragment.this, position);
                if (feedItem == null) return;
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A fully played item is reset: it becomes unread if it was read and its stored
                // position is set to 0.
                if (feedItem.getEnclosureCurrentPosition() != null &&
                        feedItem.getEnclosureDuration() != null &&
                        feedItem.getEnclosureDuration() > 0 &&
                        feedItem.getEnclosureDuration().equals(feedItem.getEnclosureCurrentPosition())) {
                    if (feedItem.getIsRead()) {
                        feedItem.setIsRead(false);
                        appContext.feedStore.setRead(feedItem, false);
                    }
                    feedItem.setEnclosureCurrentPosition(0);
                    appContext.feedStore.setEnclosurePosition(feedItem.getFeedItemId(), 0);
                } else {
                    // With a known non-zero duration, marking played moves the position to the end
                    // and sets the item read.
                    if (feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() != 0) {
                        feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.feedStore.setRead(feedItem, true);
                        }
                    } else if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureCurrentPosition() > 0) {
                        // Without a usable duration, a started item (position above 0) is reset to
                        // 0 and unread.
                        feedItem.setEnclosureCurrentPosition(0);
                        if (feedItem.getIsRead()) {
                            feedItem.setIsRead(false);
                            appContext.feedStore.setRead(feedItem, false);
                        }
                    } else {
                        // Without a duration and not started, position 1 is stored as the played
                        // marker and the item is set read.
                        feedItem.setEnclosureCurrentPosition(1);
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.feedStore.setRead(feedItem, true);
                        }
                    }
                    appContext.feedStore.setEnclosurePosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            endLoading();
            feedAdapter.refreshItem(feedItem);
            mainActivity.refreshActionBar();
        }
    }

    /**
     * Inverts the item's read flag in memory and in the store, then rebinds that row and refreshes
     * the action bar.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem feedItem;
        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginLoading();
            try {
                feedItem = getFeedItemAt(FeedArticleListFragment.this, position);
                if (feedItem == null) return;
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The in-memory item is changed as well as the store, so refreshItem can redraw it
                // without a reload.
                if (feedItem.getIsRead()) {
                    feedItem.setIsRead(false);
                    appContext.feedStore.setRead(feedItem, false);
                } else {
                    feedItem.setIsRead(true);
                    appContext.feedStore.setRead(feedItem, true);
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            endLoading();

            feedAdapter.refreshItem(feedItem);
            mainActivity.refreshActionBar();
        }
    }

    /**
     * Inverts the starred flag; starring can also mark the item unread, depending on a setting.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem feedItem;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginLoading();

            try {
                feedItem = getFeedItemAt(FeedArticleListFragment.this, position);
                if (feedItem == null) return;
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A position with no item, the header or an ad slot, leaves feedItem null and this
                // step does nothing.
                if (feedItem == null) return null;
                if (feedItem.getIsStar()) {
                    feedItem.setIsStar(false);
                    appContext.feedStore.setStarred(feedItem.getFeedItemId(), false);
                } else {
                    feedItem.setIsStar(true);
                    appContext.feedStore.setStarred(feedItem.getFeedItemId(), true);

                    // Starring with the keep-unread setting on also clears the read flag;
                    // unstarring leaves the read state as it is.
                    if (appContext.settings.isKeepUnreadOnStar()) {
                        feedItem.setIsRead(false);
                        appContext.feedStore.setRead(feedItem, false);
                    }
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            endLoading();
            feedAdapter.refreshItem(feedItem);
        }
    }

    /**
     * Refreshes the state of the rows already shown without reloading the list: fresh copies are
     * read for the adapter's items and any that compare different are copied into the shown
     * objects. Run from onResume after a pause.
     */
    public class UpdateStateTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            beginLoading();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Fresh copies are indexed by id so each shown row costs one lookup instead of a
                // scan.
                items = appContext.feedStore.getItemsForUpdate(feedAdapter.getItems());
                itemsById = new Hashtable<>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                // Rows are neither added nor removed here, so new articles need a full
                // reloadModules.
                for (int i = 0; i < feedAdapter.getItemCount(); i++) {
                    FeedItem item = feedAdapter.getItem(i);
                    if (item == null) continue;
                    if (item.getFeedItemId() == null || item.getFeedItemId() < 0) continue;

                    FeedItem freshItem = itemsById.get(item.getFeedItemId());
                    // A changed item is updated in place through applyChange, so the adapter keeps
                    // the same objects and only needs notifying.
                    if (freshItem != null && !freshItem.compare(item, appContext)) {
                        item.applyChange(freshItem);
                        changed = true;
                    }
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                endLoading();

                if (!(getParentFragment() instanceof FeedTabFragment))
                    updateTitle();

                if (feedAdapter != null && recyclerView.getAdapter() != null) {
                    // notifyDataSetChanged runs only when some item actually changed.
                    if (changed)
                        feedAdapter.notifyDataSetChanged();
                }

                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // With forceApply false and a layout manager already set, this leaves the adapter
                // and layout manager as they are and only sets the background.
                applyLayout(false, null, false, false);
            } catch (Exception ex) {
                AppLog.logError(ex);
            }

            updateTask = null;
        }
    }

    /**
     * Opens the module that owns the item's feed, using the feed's module id found through
     * feedsById.
     */
    public class GotoChannelTask extends BackgroundTask<Void, Void, Void> {
        public final int position;
        /**
         * This field shadows the fragment's module, so the lookup never changes the module the
         * list itself shows.
         */
        public Module module;

        public GotoChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                beginLoading();
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem item = feedAdapter.getItem(position);
                if (item == null || item.getFeed() == null) return null;
                // An item with no feed, or a feed missing from the table, leaves module null and
                // nothing opens.
                Feed feed = feedsById.get(item.getFeed().getFeedId());
                if (feed != null)
                    module = appContext.feedStore.getModuleById(feed.getModuleId());
            } catch (Exception e) {
                AppLog.logError(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                endLoading();
                // Both true flags are passed to the activity's openModule along with type, id and
                // Guid.
                if (module != null)
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }
    }

    /**
     * A new receiver is made on each registration and listens for the application's
     * feedUpdateAction broadcast; onPause unregisters it.
     */
    public final void registerNewsReceiver() {
        feedReceiver = new FeedUpdateReceiver(this);
        getActivity().registerReceiver(feedReceiver, new IntentFilter(appContext.feedUpdateAction));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with no parent; all view lookups wait for onActivityCreated.
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * These static accessors take the fragment as an argument and read or write its fields; the
     * anonymous runnables, listeners and span lookups here reach the fragment through them with
     * FeedArticleListFragment.this.
     */
    public static MultiSwipeRefreshLayout getSwipeRefresh(FeedArticleListFragment feedArticleListFragment) {
        return feedArticleListFragment.swipeRefresh;
    }

    public static List getDownloadIds(FeedArticleListFragment feedArticleListFragment) {
        return feedArticleListFragment.loadDownloadIds();
    }

    public static Module getModule(FeedArticleListFragment feedArticleListFragment) {
        return feedArticleListFragment.module;
    }

    /**
     * The position goes unchanged to the adapter, so header and ad-slot positions return null.
     */
    public static FeedItem getFeedItemAt(FeedArticleListFragment feedArticleListFragment, int position) {
        return feedArticleListFragment.findFeedItem(position);
    }

    public static Module setModule(FeedArticleListFragment feedArticleListFragment, Module module) {
        feedArticleListFragment.module = module;
        return module;
    }

    public static String getPreviewLink(FeedArticleListFragment feedArticleListFragment) {
        return feedArticleListFragment.previewLink;
    }

    public static String getPreviewTitle(FeedArticleListFragment feedArticleListFragment) {
        return feedArticleListFragment.previewTitle;
    }

    public static int setLoadedCount(FeedArticleListFragment feedArticleListFragment, int loadedCount) {
        feedArticleListFragment.loadedCount = loadedCount;
        return loadedCount;
    }

    public static void insertAdSlotsOf(FeedArticleListFragment feedArticleListFragment, List list, boolean removeNulls, boolean addLastItemAsNull) {
        feedArticleListFragment.insertAdSlots(list, removeNulls, addLastItemAsNull);
    }

    public static RefreshTask setRefreshTask(FeedArticleListFragment feedArticleListFragment, RefreshTask refreshTask) {
        feedArticleListFragment.refreshTask = refreshTask;
        return refreshTask;
    }

    public static EndlessScrollListener getScrollListener(FeedArticleListFragment feedArticleListFragment) {
        return feedArticleListFragment.scrollListener;
    }

    /**
     * A reload asked for while a refresh runs is dropped rather than queued; the running task's
     * result stands.
     */
    public void reloadModules() {
        try {
            if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.Status.FINISHED) {
                refreshTask = new RefreshTask();
                refreshTask.execute();
            }
        } catch (Exception e) {
            AppLog.logError(e);
        }
    }

    /**
     * Same guard as reloadModules, for the lighter state update run after a pause.
     */
    public void reloadFeedItems() {
        try {
            if (updateTask == null || updateTask.getStatus() == BackgroundTask.Status.FINISHED) {
                updateTask = new UpdateStateTask();
                updateTask.execute();
            }
        } catch (Exception e) {
            AppLog.logError(e);
        }
    }

    public static FeedItemAdapter getFeedAdapter(FeedArticleListFragment feedArticleListFragment) {
        return feedArticleListFragment.feedAdapter;
    }

    public static FeedItemAdapter setFeedAdapter(FeedArticleListFragment feedArticleListFragment, FeedItemAdapter feedItemAdapter) {
        feedArticleListFragment.feedAdapter = feedItemAdapter;
        return feedItemAdapter;
    }

    public static void toggleStarAt(FeedArticleListFragment feedArticleListFragment, int position) {
        feedArticleListFragment.toggleStarItem(position);
    }

    public static void toggleReadAt(FeedArticleListFragment feedArticleListFragment, int position) {
        feedArticleListFragment.toggleReadItem(position);
    }

    public static void gotoChannelAt(FeedArticleListFragment feedArticleListFragment, int position) {
        feedArticleListFragment.gotoChannel(position);
    }

    public static void togglePlayedAt(FeedArticleListFragment feedArticleListFragment, int position) {
        feedArticleListFragment.togglePlayedItem(position);
    }

    public static void hideLoadingOn(FeedArticleListFragment feedArticleListFragment) {
        feedArticleListFragment.endLoading();
    }

    public static void refreshVisibleItemsOn(FeedArticleListFragment feedArticleListFragment) {
        feedArticleListFragment.refreshVisibleItems();
    }

    public static ObservableRecyclerView getRecyclerView(FeedArticleListFragment feedArticleListFragment) {
        return feedArticleListFragment.recyclerView;
    }

    public static TextView getEmptyView(FeedArticleListFragment feedArticleListFragment) {
        return feedArticleListFragment.emptyView;
    }

    public static void applyLayoutFrom(FeedArticleListFragment feedArticleListFragment, boolean forceApply, List list, boolean scrollToAnchor, boolean forceRefreshLayout) {
        feedArticleListFragment.applyLayout(forceApply, list, scrollToAnchor, forceRefreshLayout);
    }

    public static UpdateStateTask setUpdateTask(FeedArticleListFragment feedArticleListFragment, UpdateStateTask updateStateTask) {
        feedArticleListFragment.updateTask = updateStateTask;
        return updateStateTask;
    }

    public static void beginLoadingOn(FeedArticleListFragment feedArticleListFragment) {
        feedArticleListFragment.beginLoading();
    }

    public static MainActivity getMainActivity(FeedArticleListFragment feedArticleListFragment) {
        return feedArticleListFragment.mainActivity;
    }

    public static LoadMoreTask getLoadMoreTask(FeedArticleListFragment feedArticleListFragment) {
        return feedArticleListFragment.loadMoreTask;
    }

    public static int getLoadingCount(FeedArticleListFragment feedArticleListFragment) {
        return feedArticleListFragment.loadingCount;
    }

    public static LoadMoreTask setLoadMoreTask(FeedArticleListFragment feedArticleListFragment, LoadMoreTask loadMoreTask) {
        feedArticleListFragment.loadMoreTask = loadMoreTask;
        return loadMoreTask;
    }

    public static long getPageSize(FeedArticleListFragment feedArticleListFragment) {
        return feedArticleListFragment.pageSize;
    }

    public static long setPageSize(FeedArticleListFragment feedArticleListFragment, long pageSize) {
        feedArticleListFragment.pageSize = pageSize;
        return pageSize;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            listener = (FeedListListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Finds the views, reads the list type from the arguments, then either starts the first
     * refresh or reattaches a retained adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            final View view = getView();

            // App bar, tab strip and tab frame belong to the activity layout, not to this
            // fragment's view.
            appBar = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);

            emptyView = view.findViewById(R.id.empty);
            if (appContext.theme.isDarkTheme())
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            else
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));

            recyclerView = view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // The list shares the application-wide view pool, so row views can be reused across
            // fragments.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Pull-to-refresh works from the list and from the empty views, so an empty list can
            // still be refreshed.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);
            // Without arguments, or without DisplayType, the fragment shows every article.
            Bundle bundle = getArguments();
            if (bundle != null && bundle.containsKey("DisplayType")) {
                String type = bundle.getString("DisplayType");
                moduleId = bundle.getLong("ModuleId");

                // "Feed" and "Module" both map to the Module list type; Search and Preview also
                // read their extra arguments.
                if (type.equals("Module"))
                    displayType = FeedListType.Module;
                else if (type.equals("Search")) {
                    displayType = FeedListType.Search;
                    searchTerm = bundle.getString("SearchTerm");
                } else if (type.equals("FeedQuery"))
                    displayType = FeedListType.FeedQuery;
                else if (type.equals("Feed"))
                    displayType = FeedListType.Module;
                else if (type.equals("FeedGroup"))
                    displayType = FeedListType.FeedGroup;
                else if (type.equals("Preview")) {
                    displayType = FeedListType.Preview;
                    previewLink = bundle.getString("PreviewLink");
                    previewTitle = bundle.getString("PreviewTitle");
                    previewImages = bundle.getStringArrayList("PreviewImages");
                } else if (type.equals("Download"))
                    displayType = FeedListType.Download;
                else if (type.equals("Media"))
                    displayType = FeedListType.Media;
            } else {
                displayType = FeedListType.All;
            }

            // The tab strip is hidden unless the arguments say otherwise, and hiding it also hides
            // the activity's bottom bar.
            if (bundle != null && bundle.containsKey("HideTabStrip")) {
                hideTabStrip = bundle.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip)
                mainActivity.setBottomBarVisibility(View.GONE);
            if (!(getParentFragment() instanceof FeedTabFragment))
                mainActivity.showTabs();

            // Only the two pause flags are restored here; the list scroll state comes back through
            // onViewStateRestored.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                    pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
                }
                if (savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                    pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
                }
            }

            appContext.tracker.logScreen("FeedArticleList");

            orientation = getActivity().getResources().getConfiguration().orientation;

            // A retained fragment keeps its adapter, so it is reattached with no reload. Here an
            // empty list means a count of 1, the header null.
            if (feedAdapter == null) {
                reloadModules();
            } else {
                applyLayout(false, null, false, false);

                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            paused = false;
        } catch (Exception e) {
            AppLog.logError(e);
        }
    }

    /**
     * Re-themes the activity and keeps the first fully visible article as the anchor; on rotation
     * the layout manager is dropped so applyLayout builds one with span counts for the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ActivityThemer.applyTheme(getActivity());

            // The first fully visible position is read before the layout manager is replaced,
            // while it still describes what the user sees.
            if (recyclerView.getLayoutManager() != null && feedAdapter != null) {
                GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
                int pos = manager.findFirstCompletelyVisibleItemPosition();
                FeedItem item = feedAdapter.getItem(pos);
                if (item != null)
                    anchorFeedItemId = item.getFeedItemId();
            }

            // Same orientation means only the theme changed, and applyLayout below then just
            // resets the background.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;

                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                // Without a layout manager, applyLayout(false, ...) builds a new one and restores
                // the scroll state saved just above.
                recyclerView.setLayoutManager(null);

                // Ad spacing depends on the new column count, so all nulls, header included, are
                // stripped and slots re-inserted before the header is added back.
                if (feedAdapter != null && feedAdapter.getItems() != null && !appContext.isPreviewMode) {
                    insertAdSlots(feedAdapter.getItems(), true, false);
                    feedAdapter.getItems().add(0, null);
                }
            }

            applyLayout(false, null, false, false);
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    /**
     * Hands the full item list, the paging state and the clicked position to the host activity's
     * FeedListListener.
     */
    public final void openFeedItemAt(int position) {
        listener.openFeedList(feedAdapter.getItems(), module, displayType, searchTerm, pageIndex, endReached, position, moduleId);
    }

    /**
     * Builds a bottom-sheet menu for one article, leaving out entries the item, its feed, its
     * download state or app settings do not allow.
     */
    public final void showFeedItemMenu(final int position) {
        // The All list has no module and previews have no stored items, so neither gets a menu.
        if (module == null) return;
        if (displayType == FeedListType.Preview) return;

        final FeedItem feedItem = findFeedItem(toAdapterPosition(position));
        if (feedItem == null) return;
        MetadataModuleFeed metadataModuleFeed = appContext.feedQueryStore.feedMetadata.get(feedItem.getFeed().getFeedId());

        // Dialog style and sheet background both follow the dark or light theme.
        int theme = appContext.theme.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        final ThemedBottomSheetDialog mBottomSheetDialog = new ThemedBottomSheetDialog(getActivity(), theme);
        MenuSheetView menu = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The sheet closes before any action runs; toggle-played and pause fall through to
                // the final return true.
                if (mBottomSheetDialog.isShowing())
                    mBottomSheetDialog.dismiss();
                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStarAt(FeedArticleListFragment.this, position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleReadAt(FeedArticleListFragment.this, position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    gotoChannelAt(FeedArticleListFragment.this, position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayedAt(FeedArticleListFragment.this, position);
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteFeedItem(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_media_download) {
                    downloadMedia(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_delete) {
                    appContext.downloadController.removeDownload(feedItem);
                    getFeedAdapter(FeedArticleListFragment.this).refreshItem(feedItem);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_resume) {
                    appContext.downloadController.resumeDownload(feedItem);
                    getFeedAdapter(FeedArticleListFragment.this).refreshItem(feedItem);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_pause) {
                    appContext.downloadController.pauseDownload(feedItem);
                    getFeedAdapter(FeedArticleListFragment.this).refreshItem(feedItem);
                }
                return true;
            }
        }, appContext.theme.isDarkTheme());

        // Menu ids in this list are left out when inflateMenu builds the sheet.
        List<Integer> exclude = new ArrayList<Integer>();
        // Delete is hidden when the feed has metadata and either it or the global setting forbids
        // deletion; feeds without metadata keep it.
        if (metadataModuleFeed != null && (metadataModuleFeed.IsAllowDelete == false || appContext.metadata.MetadataSetting.IsAllowDelete == false))
            exclude.add(R.id.feeditem_context_menu_delete);
        // Going to an item's channel is offered only in FeedQuery and FeedGroup lists.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup"))
            exclude.add(R.id.feeditem_context_menu_goto_channel);

        // For an item with an enclosure, the tracked download decides the entries: none hides
        // resume, pause and delete; downloading hides resume; failed, stopped or queued hides
        // pause; completed hides both.
        if (feedItem.getEnclosureLink() != null) {
            // Without the download manager no menu is shown at all.
            if (ExoDownLoadManger.getSingle() == null) return;
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
            if (download == null) {
                exclude.add(R.id.menu_resume);
                exclude.add(R.id.menu_pause);
                exclude.add(R.id.menu_delete);
            } else {
                // An existing download hides Download. Its state then decides which of Resume and
                // Pause remain.
                exclude.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    exclude.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    exclude.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    exclude.add(R.id.menu_resume);
                    exclude.add(R.id.menu_pause);
                }
            }
        } else {
            exclude.add(R.id.menu_resume);
            exclude.add(R.id.menu_pause);
            exclude.add(R.id.menu_delete);
            exclude.add(R.id.menu_media_download);
            exclude.add(R.id.feeditem_context_menu_toggle_played);
        }

        // R.id.menu_download stays only for an item with an enclosure and no tracked download;
        // every other case excludes it.
        boolean canDownload = true;
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
            if (download == null)
                canDownload = false;
        }

        if (canDownload)
            exclude.add(R.id.menu_download);

        // When podcast downloads are disabled, every download-related entry is removed whatever
        // the state above.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            exclude.add(R.id.menu_resume);
            exclude.add(R.id.menu_pause);
            exclude.add(R.id.menu_delete);
            exclude.add(R.id.menu_media_download);
        }

        menu.inflateMenu(R.menu.feeditem_context_menu, exclude);

        if (appContext.theme.isDarkTheme())
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        else
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        // The sheet opens fully expanded and skips the collapsed state, so the whole menu is
        // visible at once.
        mBottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        mBottomSheetDialog.setContentView(menu);
        mBottomSheetDialog.setCanceledOnTouchOutside(true);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.show();
    }

    /**
     * The in-memory deleted flag is set before the task starts, so repeat requests for the same
     * item are ignored.
     */
    public void deleteFeedItem(final int position) {
        final FeedItem feedItem = findFeedItem(position);
        if (feedItem == null) return;

        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);
            new DeleteItemTask(feedItem, true).execute();
        }
    }

    /**
     * Starts a download only when the tracker holds none for the item's media URL; the item id
     * becomes the request id, which loadDownloadIds later reads back as a number.
     */
    public void downloadMedia(final int position) {
        final FeedItem feedItem = findFeedItem(position);
        if (feedItem == null) return;
        if (ExoDownLoadManger.getSingle() == null) return;

        DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = exoDownloadTracker.getDownload(feedItem.getMediaUrl());
        // With a download already tracked, nothing happens and no snackbar is shown.
        if (download == null) {
            exoDownloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(),
                    feedItem.getTitle(), feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                    getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
            appContext.theme.styleSnackbar(snackbar);
            snackbar.show();
            mainActivity.refreshNavigation();
        }
    }

    /**
     * The spinner's vertical offset in pixels: 48 dp in landscape or 56 dp otherwise, plus 46 dp
     * when nested in a parent fragment, so portrait inside a parent gives 102 dp.
     */
    public int getRefreshOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null)
                return DimensionUtils.dpToPx(appContext, 48 + 46);
            else
                return DimensionUtils.dpToPx(appContext, 48);
        } else {
            if (getParentFragment() != null)
                return DimensionUtils.dpToPx(appContext, 56 + 46);
            else
                return DimensionUtils.dpToPx(appContext, 56);
        }
    }

    /**
     * Header and ad-slot positions hold null entries, so callers check the result.
     */
    public final FeedItem findFeedItem(int position) {
        return feedAdapter.getItem(position);
    }

    /**
     * Collects the request id of each tracked download as a Long, for the Download list queries;
     * an id that is not a number makes Long.valueOf throw.
     */
    public final List<Long> loadDownloadIds() {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Uri, Download> mapEntry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = mapEntry.getValue();
            if (download != null && download.request != null) {
                ids.add(Long.valueOf(download.request.id));
            }
        }
        return ids;
    }

    /**
     * Saves the query to recent suggestions, then replaces the main content with a new Search
     * instance of this fragment on the back stack.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // The suggestions authority is the package name plus ".suggestion.provider", in query-only
        // mode.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FeedArticleListFragment();
        Bundle b = new Bundle();
        b.putString("DisplayType", "Search");
        // The All list has no module id.
        if (moduleId != null) b.putLong("ModuleId", moduleId);
        b.putString("SearchTerm", query);
        b.putBoolean("HideTabStrip", true);
        fragment.setArguments(b);
        // The new search fragment is retained and keeps its tab strip hidden.
        fragment.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        // Committing with allowed state loss keeps a submit that arrives after the activity saved
        // its state from throwing.
        ft.commitAllowingStateLoss();

        // The action view is collapsed so the search field closes over the old list.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Returning false lets the SearchView handle closing itself.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public void onBackToHome() {
        mainActivity.refreshMainContent();
    }

    /**
     * Returning false lets the activity handle the back press.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Reads the text column of the suggestion cursor row at the given position.
     */
    public final String getSuggestionText(int pos) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(pos);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    public final void gotoChannel(final int position) {
        new GotoChannelTask(position).execute();
    }

    /**
     * Setting the query with submit true sends the suggestion through onQueryTextSubmit like a
     * typed search.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        searchView.setQuery(getSuggestionText(position), true);
        return true;
    }

    /**
     * The counter is reset rather than decremented, so one endLoading also clears loads started by
     * other tasks; the spinner is hidden half a second later.
     */
    public final void endLoading() {
        loadingCount = 0;
        swipeRefresh.postDelayed(() -> hideRefreshSpinner(), 500);
    }

    // Pull-to-refresh callback
    @Override
    public void onRefresh() {
        // The spinner is switched off after one second whether or not the reload has finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getSwipeRefresh(FeedArticleListFragment.this).setRefreshing(false);
            }
        }, 1000);
        reloadModules();
        // Previews only reload; other lists also sync, a Feed module just itself and anything else
        // the whole app.
        if (displayType != FeedListType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                syncModule();
            } else if (appContext.getSyncingCount() == 0) {
                // A full sync starts only when none is running; the toast appears either way.
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                appContext.syncManager.syncAll(true);
            } else {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Chooses item layouts and column counts from the module's layout string, optionally builds a
     * new adapter, and builds a GridLayoutManager when none exists or forceRefreshLayout is set.
     * Width is measured in dp: 660 dp or more gives a base span of 2, narrower gives 1.
     */
    public final void applyLayout(boolean forceApply, final List<FeedItem> items, boolean scrollToAnchor, boolean forceRefreshLayout) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        final float scale = getResources().getDisplayMetrics().density;
        float dpWidth = displayMetrics.widthPixels / scale;
        // The 980 dp check also yields 2, so the base span is only ever 1 or 2.
        int spanSize = 2;
        if (getActivity() != null) {
            if (dpWidth >= horizontalPadding * 2 + 640 + 20) {
                spanSize = 2;
            } else {
                spanSize = 1;
            }

            if (dpWidth >= horizontalPadding * 2 + 960 + 20) {
                spanSize = 2;
            }
        } else {
            spanSize = 1;
        }
        final int finalSpanSize = spanSize;

        // A module with no layout is given the default from settings; that value is written into
        // the module.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout()))
                module.setLayout(appContext.settings.getDefaultLayout());

            // Grid layouts use three columns per base span (a 411 dp phone gets 3) and tiles two
            // (an 800 dp tablet gets 4).
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.theme.isDarkTheme())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.main_background_light);

                int spanCount = 3 * spanSize;
                int layoutId = R.layout.feeditem_grid_item_classic_simple;
                int layoutIdPlayer = -1;

                if (module.getLayout().equals("GRID_COMPACT"))
                    layoutId = R.layout.feeditem_grid_item_classic_simple_compact;
                else if (module.getLayout().equals("TILE")) {
                    spanCount = 2 * spanSize;
                    layoutId = R.layout.feeditem_tile_item_classic_simple;
                }
                // forceApply replaces the adapter with one built on items; otherwise the existing
                // adapter is kept.
                if (forceApply) {
                    feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, layoutId, layoutIdPlayer, DimensionUtils.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.isTwoPane(), spanCount + 1);
                    feedAdapter.setHasStableIds(false);
                }

                // A layout manager already present is kept unless forceRefreshLayout is set, so
                // routine calls cost little.
                if (recyclerView.getLayoutManager() == null || forceRefreshLayout) {
                    final int finalSpanCount = spanCount;
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, spanCount);
                    // Header, ad and player rows fill the whole row; every other type takes one cell.
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (getFeedAdapter(FeedArticleListFragment.this) == null) return 1;
                            switch (getFeedAdapter(FeedArticleListFragment.this).getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_HEADER:
                                case FeedItemAdapter.TYPE_AD:
                                case FeedItemAdapter.TYPE_PLAYER:
                                    return finalSpanCount;
                                default:
                                    return 1;
                            }
                        }
                    });
                    // Saved scroll state is applied once to the new layout manager and then
                    // dropped.
                    if (savedListState != null) {
                        gridLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    // The scroll listener is rebuilt after the new layout manager is set, because
                    // it keeps a reference to that manager.
                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();

                    // clear previous list decorations
                    clearItemDecorations();

                    getRefreshOffset();
                    setupItemListeners();

                    // Grid lists scroll to the anchor minus the column count, LIST lists to the
                    // anchor itself, and the other layouts to one position before it.
                    if (scrollToAnchor)
                        scrollToAnchor(spanCount);
                }
                return;
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.theme.isDarkTheme())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.card_background_light);

                // LIST and LIST_RICH use one row per base span and a separate player row layout;
                // LIST_RICH swaps only the main row.
                int layoutId = R.layout.feeditem_list_item_classic_rich;
                int layoutIdPlayer = R.layout.feeditem_list_item_classic_rich_3thumb;

                if (module.getLayout().equals("LIST_RICH"))
                    layoutId = R.layout.feeditem_list_item_classic_rich_ex;

                if (forceApply) {
                    feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, layoutId, layoutIdPlayer, DimensionUtils.dpToPx(appContext, 4), false, true, module.getLayout(), mainActivity.isTwoPane(), spanSize + 1);
                    feedAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || forceRefreshLayout) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, spanSize);
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (getFeedAdapter(FeedArticleListFragment.this) == null) return 1;
                            switch (getFeedAdapter(FeedArticleListFragment.this).getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_HEADER:
                                case FeedItemAdapter.TYPE_AD:
                                case FeedItemAdapter.TYPE_PLAYER:
                                    return finalSpanSize;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (savedListState != null) {
                        gridLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();

                    // clear previous list decorations
                    clearItemDecorations();

                    getRefreshOffset();
                    setupItemListeners();
                    if (scrollToAnchor)
                        scrollToAnchor(0);
                }
                return;
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.theme.isDarkTheme())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.main_background_light);

                int layoutId;
                int layoutIdPlayer;

                // Magazine cards use one, two or three columns per base span for the plain, X2 and
                // X3 variants, flat or not; for example CARD_MAGAZINE_X3 on a 700 dp screen gives
                // 6 columns.
                int spanCount = 1 * spanSize;

                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layoutIdPlayer = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        spanCount = 2 * spanSize;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        layoutIdPlayer = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        spanCount = 3 * spanSize;
                    } else {
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layoutIdPlayer = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                        layoutIdPlayer = R.layout.feeditem_list_item_classic_mg_card_light;
                        spanCount = 2 * spanSize;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        layoutIdPlayer = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        spanCount = 3 * spanSize;
                    } else {
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                        layoutIdPlayer = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }

                if (forceApply) {
                    feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, layoutId, layoutIdPlayer, DimensionUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.isTwoPane(), spanCount + 1);
                    feedAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || forceRefreshLayout) {
                    final int finalSpanCount = spanCount;
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, spanCount);
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (getFeedAdapter(FeedArticleListFragment.this) == null) return 1;
                            switch (getFeedAdapter(FeedArticleListFragment.this).getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_HEADER:
                                    return finalSpanCount;
                                case FeedItemAdapter.TYPE_AD:
                                    return finalSpanCount;
                                case FeedItemAdapter.TYPE_PLAYER:
                                    return finalSpanCount;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (savedListState != null) {
                        gridLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();

                    // clear previous list decorations
                    clearItemDecorations();

                    getRefreshOffset();
                    setupItemListeners();
                    if (scrollToAnchor)
                        scrollToAnchor(1);
                }
                return;
            } else if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.theme.isDarkTheme())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.main_background_light);

                // CARD_FLAT uses the base span as its column count with its own row and player
                // layouts.
                int layoutId = R.layout.feeditem_list_item_classic_nice_flat_stroke;
                int layoutIdPlayer = R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb;

                if (forceApply) {
                    feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, layoutId, layoutIdPlayer, DimensionUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.isTwoPane(), spanSize + 1);
                    feedAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || forceRefreshLayout) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, spanSize);
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (getFeedAdapter(FeedArticleListFragment.this) == null) return 1;
                            switch (getFeedAdapter(FeedArticleListFragment.this).getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_HEADER:
                                case FeedItemAdapter.TYPE_AD:
                                case FeedItemAdapter.TYPE_PLAYER:
                                    return finalSpanSize;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (savedListState != null) {
                        gridLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();

                    // clear previous list decorations
                    clearItemDecorations();

                    getRefreshOffset();
                    setupItemListeners();
                    if (scrollToAnchor)
                        scrollToAnchor(1);
                }
                return;
            }
        }

        // Any other layout string, or no module at all, gets the default list rows with the base
        // span as column count.
        if (appContext.theme.isDarkTheme())
            getView().setBackgroundResource(R.color.main_background_dark);
        else
            getView().setBackgroundResource(R.color.main_background_light);

        if (forceApply) {
            // Without a module the adapter is told the layout is LIST.
            feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DimensionUtils.dpToPx(appContext, 4), false, true, module == null ? "LIST" : module.getLayout(), mainActivity.isTwoPane(), spanSize + 1);
            feedAdapter.setHasStableIds(false);
        }

        if (recyclerView.getLayoutManager() == null || forceRefreshLayout) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, spanSize);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (getFeedAdapter(FeedArticleListFragment.this) == null) return 1;
                    switch (getFeedAdapter(FeedArticleListFragment.this).getItemViewType(position)) {
                        case FeedItemAdapter.TYPE_HEADER:
                        case FeedItemAdapter.TYPE_AD:
                        case FeedItemAdapter.TYPE_PLAYER:
                            return finalSpanSize;
                        default:
                            return 1;
                    }
                }
            });
            if (savedListState != null) {
                gridLayoutManager.onRestoreInstanceState(savedListState);
                savedListState = null;
            }
            recyclerView.setLayoutManager(gridLayoutManager);
            setupScrollListener();

            // clear previous list decorations
            clearItemDecorations();

            getRefreshOffset();
            setupItemListeners();
            if (scrollToAnchor)
                scrollToAnchor(1);
        }
    }

    /**
     * Finds the anchor article's position and scrolls the given offset before it; the anchor is
     * cleared in the finally block whether or not it was found.
     */
    public final void scrollToAnchor(int offset) {
        try {
            if (anchorFeedItemId != null && feedAdapter != null) {
                // Null header and ad entries are skipped while searching for the anchor id.
                for (int i = 0; i < feedAdapter.getItemCount(); i++) {
                    FeedItem item = feedAdapter.getItem(i);
                    if (item == null) continue;
                    if (item.getFeedItemId().equals(anchorFeedItemId)) {
                        // The loop keeps running after a match, so a repeated id scrolls to its
                        // last position.
                        recyclerView.getLayoutManager().scrollToPosition(i - offset);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logError(e);
        } finally {
            anchorFeedItemId = null;
        }
    }

    /**
     * Takes the application context and host activity, resets paging, and works out pixel sizes
     * used later by layout and ad placement.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        pageIndex = 0;
        endReached = false;
        anchorFeedItemId = null;

        setHasOptionsMenu(true);
        appContext.settings.initialize();
        // 150 dp on tablets, 130 dp elsewhere, converted with the display density.
        thumbnailSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, appContext.getResources().getDisplayMetrics());
        // Zero padding makes the width thresholds in applyLayout and insertAdSlots exactly 660 and
        // 980 dp.
        horizontalPadding = DimensionUtils.dpToPx(appContext, 0);
        smallSpacing = DimensionUtils.dpToPx(appContext, 2);
    }

    /**
     * The header shows the item's title, and Delete is visible unless the feed's metadata forbids
     * it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = toAdapterPosition(info.position);

            FeedItem feedItem = findFeedItem(position);
            if (feedItem == null) return;
            if (feedItem.getTitle() != null) menu.setHeaderTitle(feedItem.getTitle());
            MetadataModuleFeed metadataModuleFeed = appContext.feedQueryStore.feedMetadata.get(feedItem.getFeed().getFeedId());

            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);

            MenuItem delete = menu.findItem(R.id.feeditem_context_menu_delete);
            // A feed without metadata keeps Delete visible.
            if (metadataModuleFeed != null) {
                delete.setVisible(metadataModuleFeed.IsAllowDelete);
            } else {
                delete.setVisible(true);
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    /**
     * Inflates the options menu and sets up the search view; search placement 1 shows the search
     * item in the toolbar.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.settings.getSearchPlacement() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();
            // The magnifier icon is tinted white when white contrasts with the action bar
            // background, and grey otherwise.
            if (ColorUtils.getContrastColor(appContext.theme.getActiveTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    /**
     * Context-menu actions share the same handlers as the bottom-sheet menu; unknown ids, and
     * failures, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            int position = toAdapterPosition(info.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStarItem(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleReadItem(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayedItem(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteFeedItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Returns the position unchanged; callers pass positions through it before item lookups.
     */
    public final int toAdapterPosition(int position) {
        return position;
    }

    /**
     * Detaching the adapter releases the list's hold on it when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) recyclerView.setAdapter(null);
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    /**
     * Application-wide caches are cleared before the default low-memory handling.
     */
    @Override
    public void onLowMemory() {
        appContext.clearCaches();
        super.onLowMemory();
    }

    /**
     * Every choice falls through to the superclass call, so its return value is what the menu
     * system receives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            // Mark all read goes through confirmMarkAllRead, which runs DeleteAllTask.
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_unsubscribe:
                showUnsubscribeDialog();
                break;
            // Showing or hiding read items is stored in settings, then the list is reloaded to
            // apply it.
            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                reloadModules();
                break;
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                reloadModules();
                break;
            case R.id.menu_delete_all:
                showDeleteAllDialog(false);
                break;
            case R.id.menu_deleteallread:
                showDeleteAllDialog(true);
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops live updates while the fragment is not in front and keeps the scroll position for
     * later.
     */
    @Override
    public void onPause() {
        super.onPause();

        // An inactive adapter is told so before the update receiver is unregistered.
        if (feedAdapter != null) feedAdapter.setActive(false);
        unregisterNewsReceiver();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // save the list view state (scroll position)
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;
        // Pending runs of refreshVisibleRunnable posted on this handler are dropped.
        scrollHandler.removeCallbacksAndMessages(null);

        // The bottom sheet frame must use BottomSheetBehaviorEx, or this cast throws.
        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    /**
     * Previews hide every entry except layout; other lists show the read toggle matching the
     * current setting, subject to the global allow flags.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItem markAllReadItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutItem = menu.findItem(R.id.menu_layout);

        // Previews get no read toggle, search, bulk actions or sort.
        if (displayType == FeedListType.Preview) {
            // hide read/unread options
            showReadItem.setVisible(false);
            hideReadItem.setVisible(false);

            // hide search
            searchItem.setVisible(false);

            // hide mark all read
            markAllReadItem.setVisible(false);

            // hide delete all
            deleteAllItem.setVisible(false);
            deleteAllReadItem.setVisible(false);

            // hide sort by
            sortByItem.setVisible(false);

            unsubscribeItem.setVisible(false);
        } else {
            // Exactly one of show-read and hide-read is visible, the one that reverses the current
            // setting.
            showReadItem.setEnabled(true);
            hideReadItem.setEnabled(true);

            // show correct read/unread options
            if (appContext.settings.isHideRead()) {
                showReadItem.setVisible(true);
                hideReadItem.setVisible(false);
            } else {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(true);
            }

            // The global settings can still hide the read toggle and the delete-all entries
            // afterwards.
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllItem.setVisible(false);
                deleteAllReadItem.setVisible(false);
            }
            unsubscribeItem.setVisible(false);
            // Changing layout needs a module, so lists without a module id hide it.
            layoutItem.setVisible(moduleId == null ? false : true);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutItem.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Makes this the activity's current fragment, sets up the search field and app bar, registers
     * for feed updates, refreshes state changed while paused, and starts the visible-row poll.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The adapter is reactivated to pair with setActive(false) in onPause.
        mainActivity.setCurrentFragment(this);
        if (feedAdapter != null) feedAdapter.setActive(true);

        // With read items hidden, a hint toast explains why some articles are missing.
        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);
        appBar.setExpanded(true);
        if (mainActivity.isSearchOpen()) {
            mainActivity.closeSearch(null, false);
        }

        appBarSearch = getActivity().findViewById(R.id.app_bar_search);
        // The app bar search field is hidden inside MainContentFragment and for previews;
        // otherwise placement 2 shows it, and tapping it expands the menu's search item.
        if (getParentFragment() instanceof MainContentFragment || displayType == FeedListType.Preview) {
            appBarSearch.setVisibility(View.GONE);
        } else {
            if (appBarSearch != null) {
                appBarSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (appContext.settings.getSearchPlacement() == 2) {
                    appBarSearch.setVisibility(View.VISIBLE);
                } else {
                    appBarSearch.setVisibility(View.GONE);
                }
            }
        }
        // Registration pairs with unregisterNewsReceiver in onPause.
        registerNewsReceiver();
        appContext.tracker.setScreen(ScreenName.FeedArticleView);

        // A rotation that happened while the fragment was stopped is caught here by comparing with
        // the stored orientation.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            applyLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // Only a resume after a pause runs the state update, so the first resume after creation
        // relies on RefreshTask.
        if (paused) {
            reloadFeedItems();
            paused = false;
        }

        // Re-registered each resume because onPause removes it.
        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);

        // Starts the one-second poll; after the first run, refreshVisibleItems keeps reposting it.
        scrollHandler.postDelayed(refreshVisibleRunnable, 1000);


        // Spinner margins from resources are shifted down by getRefreshOffset so the spinner
        // clears the toolbar.
        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

        int offset = getRefreshOffset();
        swipeRefresh.setProgressViewOffset(false,
                start + offset,
                end + offset);
        if (!appContext.isPreviewMode)
            mainActivity.refreshNavigation();
    }

    /**
     * The pause flags and the list scroll state are saved; onViewStateRestored reads the list
     * state back from the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        // save the list view state (scroll position)
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
            // The stored state is also kept in savedListState, so the next layout manager built
            // restores it.
            outState.putParcelable("LIST_STATE_KEY", savedListState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Ending a gesture with ScrollState.UP while the activity reports the bar collapsed calls
     * collapseBar and shows the download bar; DOWN with the bar not collapsed calls expandBar and
     * hides it. The checks keep each pair of calls from repeating on every gesture in the same
     * direction.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {

            if (mainActivity.isBarCollapsed()) {
                mainActivity.collapseBar(null);
                appContext.downloadController.showBar();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isBarCollapsed()) {
                mainActivity.expandBar(null);
                appContext.downloadController.hideBar();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * A new listener is created each time because it holds the current GridLayoutManager.
     * Replacing an existing one sets pageSize to the articles shown (the header and ad slots are
     * not articles), so later pages follow them.
     */
    public final void setupScrollListener() {
        // onLoadMore starts a LoadMoreTask only when none exists or the last one is pending or
        // finished, so at most one page load runs at a time.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {

                        if (getLoadMoreTask(FeedArticleListFragment.this) == null || getLoadMoreTask(FeedArticleListFragment.this).getStatus() == BackgroundTask.Status.PENDING || getLoadMoreTask(FeedArticleListFragment.this).getStatus() == BackgroundTask.Status.FINISHED) {
                            setLoadMoreTask(FeedArticleListFragment.this, new LoadMoreTask());
                            getLoadMoreTask(FeedArticleListFragment.this).execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {

                        if (getLoadMoreTask(FeedArticleListFragment.this) == null || getLoadMoreTask(FeedArticleListFragment.this).getStatus() == BackgroundTask.Status.PENDING || getLoadMoreTask(FeedArticleListFragment.this).getStatus() == BackgroundTask.Status.FINISHED) {
                            setLoadMoreTask(FeedArticleListFragment.this, new LoadMoreTask());
                            getLoadMoreTask(FeedArticleListFragment.this).execute();
                        }
                    }
                };
                // Example: 163 entries made of a header, 12 ad nulls and 150 articles give
                // pageSize 150 and pageIndex 0.
                if (feedAdapter != null && feedAdapter.getItemCount() > 50) {
                    pageSize = feedAdapter.getItems().stream().filter(item -> item != null).count();
                    pageIndex = 0;
                } else
                    pageSize = 50;
            }
        }

        // Removing every scroll listener first keeps earlier endless listeners from firing page
        // loads for an old layout manager.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Called after each new layout manager; clicks open the item and long presses show its menu.
     */
    public final void setupItemListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(this::onFeedItemClick);
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(this::onFeedItemLongClick);
    }

    /**
     * Index 0 is removed until the count reaches zero, leaving the list with no decorations.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * The saved list state from onSaveInstanceState is kept until applyLayout next builds a layout
     * manager.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            savedListState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * Written by onPause, onSaveInstanceState, onViewStateRestored and rotation handling, and set
     * back to null by applyLayout once a layout manager has restored it.
     */
    public Parcelable savedListState;

    /**
     * DeleteAllTask runs at once when confirmation is off, otherwise only after OK; Cancel does
     * nothing.
     */
    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new DeleteAllTask().execute();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            // The setting decides whether the dialog appears.
            if (appContext.settings.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                        .show();
            } else {
                new DeleteAllTask().execute();
            }
        } catch (Exception e) {
            AppLog.logError(e);
        }
    }

    /**
     * Receives the choice from the layout dialog: the module's layout changes in memory and the
     * list is rebuilt around the same items with new ad spacing.
     */
    @Override
    public void onLayoutChanged(String layout) {
        module.setLayout(layout);
        List<FeedItem> items = feedAdapter.getItems();
        // Outside preview mode, old nulls, header included, are stripped and slots re-inserted for
        // the new column count before the header is added back.
        if (!appContext.isPreviewMode) {
            insertAdSlots(items, true, false);
            items.add(0, null);
        }
        // Both the adapter and the layout manager are cleared so applyLayout builds fresh ones for
        // the new layout.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        // forceApply and forceRefreshLayout are both true, so a new adapter and a new layout
        // manager are made.
        applyLayout(true, items, false, true);

        // Only the header null left means an empty list.
        if (feedAdapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(feedAdapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The chooser dialog gets this fragment as its listener, so a picked layout comes back through
     * onLayoutChanged.
     */
    public final void showLayoutDialog() {
        // The dialog receives both the module id and the module.
        final PlaybackSpeedDialog chooserDialog = PlaybackSpeedDialog.newInstance();
        chooserDialog.moduleId = moduleId;
        chooserDialog.module = module;
        chooserDialog.listener = this;
        chooserDialog.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        chooserDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

    }

    /**
     * Inserts null ad slots so each falls at a row boundary for the module's layout: the first
     * after startPosition articles, then one after every adsInterval articles. A one-column list
     * of 25 articles gets slots at 1, 12 and 23, which is one article, an ad, ten articles, an ad,
     * ten articles.
     */
    public final void insertAdSlots(List<FeedItem> items, boolean removeNulls, boolean addLastItemAsNull) {
        // Stripping nulls first lets a list be re-spaced, but it also removes the header, which
        // callers add back.
        if (removeNulls) {
            for (Iterator<FeedItem> iter = items.iterator(); iter.hasNext(); ) {
                FeedItem item = iter.next();
                if (item == null)
                    iter.remove();
            }
        }

        // Ten articles between slots unless the layout sets another interval.
        int adsInterval = 10;
        int startPosition;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        final float scale = getResources().getDisplayMetrics().density;
        float dpWidth = displayMetrics.widthPixels / scale;
        // The base span starts at 1 here and becomes 2 at 660 dp or more, matching the column
        // counts applyLayout gives the list layouts.
        int spanSize = 1;
        if (getActivity() != null) {
            // Wide screens start the first slot after two articles, one full row of a two-column
            // list.
            if (dpWidth >= horizontalPadding * 2 + 640 + 20) {
                spanSize = 2;
                startPosition = 2;
            } else {
                startPosition = 1;
            }

            if (dpWidth >= horizontalPadding * 2 + 960 + 20) {
                spanSize = 2;
                startPosition = 2;
            }
        } else {
            startPosition = 1;
        }

        // The module's layout is filled from settings if empty, the same as in applyLayout.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout()))
                module.setLayout(appContext.settings.getDefaultLayout());

            // Grids start after one row of three columns per base span and repeat every five rows:
            // a phone gives start 3 and interval 15, a wide screen 6 and 30.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                startPosition = spanSize * 3;
                adsInterval = startPosition * 5;

                // Tiles use two columns per base span: start 2 and interval 10 on a phone, start 4
                // and interval 20 on a wide screen.
                if (module.getLayout().equals("TILE")) {
                    spanSize *= 2;
                    adsInterval = spanSize * 5;
                    startPosition = spanSize;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                // X2 and X3 magazine variants multiply the span by two or three and space ads
                // every five rows; the plain variants keep the ten-article interval.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        spanSize *= 2;
                        adsInterval = spanSize * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanSize *= 3;
                        adsInterval = spanSize * 5;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        spanSize *= 2;
                        adsInterval = spanSize * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        spanSize *= 3;
                        adsInterval = spanSize * 5;
                    }
                }
                // Magazine layouts start the first slot after one full row.
                startPosition = spanSize;
            }
        }

        // Append mode continues the spacing from the slots already in the adapter instead of
        // starting over at startPosition.
        if (addLastItemAsNull && !removeNulls) {
            // Example for a one-column list whose adapter holds a header, 50 articles and 5 slots,
            // 56 entries: (56 - 1 - 2) % 11 = 9, so the first slot lands at index 1 of the new
            // page, after the tenth article since the last slot.
            int offset = (feedAdapter.getItems().size() - startPosition - 2) % (adsInterval + 1);
            if (items != null) {
                // Each insert bumps i past the new null before adding the interval, so later slots
                // sit at 1, 12, 23 and so on within the page.
                for (int i = adsInterval - offset; i <= items.size(); i += adsInterval) {
                    items.add(i, null);
                    i++;
                }
            }
        } else {
            // Fresh mode starts at startPosition and is used for refreshes and re-spacing.
            if (items != null) {
                // i may equal the list size, so a slot can be appended after the last article.
                for (int i = startPosition; i <= items.size(); i += adsInterval) {
                    items.add(i, null);
                    i++;
                }
            }
        }
    }

    /**
     * Sets the activity title from the search term, else the preview title, else the module's
     * localized name; it does nothing until onResume has found the app bar search view.
     */
    public void updateTitle() {
        try {
            // Before onResume has looked up the app bar search view this is null, so titles from
            // RefreshTask's first load are skipped.
            if (appBarSearch != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setTitle(previewTitle);
                } else if (module != null) {
                    mainActivity.setTitle(ModuleLocalizer.localize(appContext, module.getName()));
                }
            }
        } catch (Exception ex) {
            // Exceptions without a message are swallowed without logging.
            if (ex.getMessage() != null)
                AppLog.logError(ex);
        }
    }

    /**
     * The host activity must implement this; onAttach enforces it, and openFeedItemAt calls it
     * with the list and paging state.
     */
    public interface FeedListListener {
        void openFeedList(List<FeedItem> items, Module module, FeedListType displayType, String searchTerm,
                          int pageIndex, boolean endReached, int position, Long moduleId);
    }
}
