/*
 * Adapter for article lists in list or grid form. The list is the one the caller passed:
 * appendItems, removeItem and refreshItem edit it in place and send the matching notify call,
 * while replaceItems swaps it and redraws everything. getItemViewType picks header, ad, player or
 * article rows, and onCreateViewHolder builds them. onBindViewHolder fills only article rows,
 * reading feed titles from feedsById and download state through bindDownload.
 */
package app.feed.ui.adapter;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import java.util.Hashtable;
import java.util.List;

/**
 * The rows of an article list. Position 0 holds the null header; other null entries are ad slots,
 * shown as a placeholder row. Articles use the list's layout, media articles the player layout
 * where the list has one.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_HEADER = -2;
    public static final int TYPE_AD = -1;
    public static final int TYPE_PLAYER = 0;
    public static final int TYPE_ITEM = 1;

    public final ApplicationContext appContext;
    public List<FeedItem> items;
    public final Module module;
    public final Hashtable<Long, Feed> feedsById;
    public final int layoutId;
    /**
     * -1 means there is no player layout, so media articles use layoutId like the rest.
     */
    public final int layoutIdPlayer;
    /**
     * Pixels, used as the header's height and as every article row's margin on all four sides.
     */
    public final int spacing;
    public final boolean isGrid;
    public final String layout;
    public boolean active = true;

    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int layoutId, int layoutIdPlayer, int spacing, boolean isGrid,
                           boolean isList, String layout, boolean twoPane, int columnCount) {
        this.appContext = appContext;
        this.items = items;
        this.module = module;
        this.feedsById = feedsById;
        this.layoutId = layoutId;
        this.layoutIdPlayer = layoutIdPlayer;
        this.spacing = spacing;
        this.isGrid = isGrid;
        this.layout = layout;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final SimpleDraweeView image;
        public final TextView title;
        public final TextView feed;
        public final TextView date;
        public final ImageView star;
        public final TextView download;
        public final ProgressBar progress;

        public ItemViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.feeditem_image);
            title = view.findViewById(R.id.feeditem_title);
            feed = view.findViewById(R.id.feeditem_feed);
            date = view.findViewById(R.id.feeditem_date);
            star = view.findViewById(R.id.feeditem_star);
            download = view.findViewById(R.id.feeditem_download);
            progress = view.findViewById(R.id.feeditem_progress);
        }
    }

    public FeedItem getItem(int position) {
        // Out-of-range positions give null, the same as header and ad entries.
        if (items == null || position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void appendItems(List<FeedItem> newItems) {
        // Inserted rows start at the old size, e.g. 20 rows plus 10 notifies positions 20 to 29.
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void replaceItems(List<FeedItem> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    public void removeItem(FeedItem item) {
        // indexOf goes by equals, and only the first equal entry is removed; an absent item does
        // nothing.
        int position = items.indexOf(item);
        if (position < 0) return;
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void refreshItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) notifyItemChanged(position);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = getItem(position);
        // A null at 0 is the header and a null anywhere else is an ad slot; an article with an
        // enclosure gets TYPE_PLAYER only when layoutIdPlayer is set.
        if (item == null) return position == 0 ? TYPE_HEADER : TYPE_AD;
        return item.getEnclosureLink() != null && layoutIdPlayer != -1 ? TYPE_PLAYER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            View header = new View(parent.getContext());
            // A bare view whose height is spacing, giving the gap above the first row.
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacing));
            return new RecyclerView.ViewHolder(header) { };
        }
        if (viewType == TYPE_AD)
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.feeditem_ad_placeholder, parent, false)) { };
        View view = inflater.inflate(viewType == TYPE_PLAYER ? layoutIdPlayer : layoutId, parent, false);
        // Inflating with the parent but not attaching gives the view RecyclerView layout params,
        // which this cast relies on.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        params.setMargins(spacing, spacing, spacing, spacing);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and ad holders have nothing to bind.
        if (!(holder instanceof ItemViewHolder)) return;
        ItemViewHolder h = (ItemViewHolder) holder;
        FeedItem item = getItem(position);

        h.title.setText(item.getTitle());
        // Read articles are dimmed, unread ones bold.
        h.title.setTypeface(null, item.getIsRead() ? Typeface.NORMAL : Typeface.BOLD);
        h.title.setAlpha(item.getIsRead() ? 0.6f : 1f);
        // The feed from feedsById wins over the one on the item, which is used when the map is
        // null or has no entry.
        Feed feed = item.getFeed() == null || feedsById == null ? null : feedsById.get(item.getFeed().getFeedId());
        if (feed == null) feed = item.getFeed();
        h.feed.setText(feed == null ? null : feed.getTitle());
        // Date and time in the device's format with a short month; no date gives empty text.
        h.date.setText(item.getPubDate() == null ? null : DateUtils.formatDateTime(appContext, item.getPubDate().getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH));
        h.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        // Grids always show the image cell; lists only when the article has an image.
        if (item.getImageLink() != null) {
            h.image.setVisibility(View.VISIBLE);
            h.image.setImageURI(Uri.parse(item.getImageLink()));
        } else {
            // Holders are recycled, so the previous article's picture must be cleared here.
            h.image.setImageURI((Uri) null);
            h.image.setVisibility(isGrid ? View.VISIBLE : View.GONE);
        }

        bindDownload(h, item);
    }

    /**
     * Shows the media download's state and percent; nothing for articles without a tracked download.
     */
    public void bindDownload(ItemViewHolder h, FeedItem item) {
        String state = null;
        boolean showProgress = false;
        // Rounded and floored at 0: 42.6 gives 43, a negative value gives 0.
        int percent = Math.max(0, Math.round(item.PercentDownloaded));
        // Articles without an enclosure use -1, which no download state matches, so they show
        // nothing.
        switch (item.getEnclosureLink() == null ? -1 : item.DownloadState) {
            case Download.STATE_QUEUED:
            case Download.STATE_DOWNLOADING:
            case Download.STATE_RESTARTING:
                state = appContext.getString(R.string.downloading) + " " + percent + "%";
                showProgress = true;
                break;
            case Download.STATE_STOPPED:
                state = appContext.getString(R.string.paused) + " " + percent + "%";
                showProgress = true;
                break;
            case Download.STATE_COMPLETED:
                state = appContext.getString(R.string.downloaded);
                break;
            // Other states, such as failed or removing, show no label.
            default:
                break;
        }
        // Every field is set on each bind, so a recycled row never keeps another article's
        // download label.
        h.download.setText(state);
        h.download.setVisibility(state == null ? View.GONE : View.VISIBLE);
        h.progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        // Set even when the bar is hidden, so it is already current when it shows again.
        h.progress.setProgress(percent);
    }
}
