/*
 * Turns row actions into DownloadManager calls keyed by String.valueOf(feedItemId). That is the
 * same id that FeedStore.clearDownloads removes by. Pause and resume both go through
 * setStopReason, so a paused download stays in the manager rather than being removed. showBar
 * reads the tracker's map, which the tracker's listener keeps current; bar must be set before
 * showBar does anything.
 */
package com.appyet.exoplayer;

import android.view.View;
import android.widget.TextView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

/**
 * Pauses, resumes and removes an article's media download (the download id is the article id),
 * and shows the downloads in progress in MainActivity's bottom bar.
 */
public class DownloadController {
    /** Stop reason of a paused download. */
    public static final int STOP_REASON_PAUSED = 1;

    public final ApplicationContext appContext;
    // MainActivity's bottom bar, set when the activity is created.
    public TextView bar;

    public DownloadController(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public void removeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().downloadManager.removeDownload(String.valueOf(item.getFeedItemId()));
    }

    public void resumeDownload(FeedItem item) {
        // STOP_REASON_NONE clears the stop reason, so the manager may run the download again.
        ExoDownLoadManger.getSingle().downloadManager.setStopReason(String.valueOf(item.getFeedItemId()), Download.STOP_REASON_NONE);
    }

    public void pauseDownload(FeedItem item) {
        // DownloadManager does not run a download whose stop reason is not STOP_REASON_NONE; 1
        // marks a user pause here.
        ExoDownLoadManger.getSingle().downloadManager.setStopReason(String.valueOf(item.getFeedItemId()), STOP_REASON_PAUSED);
    }

    /**
     * Shows the bar with the count and overall percent of the running downloads; hides it when none runs.
     */
    public void showBar() {
        if (bar == null) return;
        int running = 0;
        float percent = 0;
        // Only downloading and queued entries count; completed, failed, stopped and removing ones
        // are left out.
        for (Download download : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().values()) {
            if (download.state == Download.STATE_DOWNLOADING || download.state == Download.STATE_QUEUED) {
                running++;
                // getPercentDownloaded can be negative while the size is unknown; clamping to 0
                // makes it pull the average down instead of subtracting. Example: 50% and unknown
                // give (50 + 0) / 2, shown as 25%.
                percent += Math.max(0, download.getPercentDownloaded());
            }
        }
        if (running == 0) {
            hideBar();
            return;
        }
        // The text reads as the downloading string, then the count and the rounded average, e.g.
        // ": 2 (25%)" after it.
        bar.setText(appContext.getString(R.string.downloading) + ": " + running + " (" + Math.round(percent / running) + "%)");
        bar.setVisibility(View.VISIBLE);
    }

    public void hideBar() {
        if (bar != null) bar.setVisibility(View.GONE);
    }
}
