/*
 * Keeps an in-memory map from media URL to Download that mirrors the DownloadManager. The
 * constructor registers a listener, then loads the downloads already in the stored index. download
 * only adds a request; its state reaches the map later through onDownloadChanged.
 * FeedItem.getMediaUrl must give the same Uri as the request so that getDownload finds it.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.util.HashMap;
import java.util.Map;

import app.common.util.AppLog;

/**
 * The media downloads by media URL, kept current by the DownloadManager's listener.
 */
public class DownloadTracker {
    public final DownloadManager downloadManager;
    /**
     * Keyed by request URI, so two articles with the same enclosure link share one entry, and the
     * later change overwrites the earlier.
     */
    public final HashMap<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        // The listener is added before the index is read, and the read then fills the map with
        // downloads stored earlier.
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (Exception ex) {
            // A failure while reading the index is logged, and the map keeps whatever was loaded
            // so far; the listener still adds later changes.
            AppLog.logError(ex);
        }
    }

    public Download getDownload(Uri mediaUrl) {
        // A null URL gives null, which FeedItem.getMediaUrl returns for articles without an
        // enclosure.
        return mediaUrl == null ? null : downloads.get(mediaUrl);
    }

    public Map<Uri, Download> getDownloads() {
        // Returns the live map, not a copy, so callers see later changes and any change they make
        // alters the tracker.
        return downloads;
    }

    /**
     * Starts downloading a progressive media file; the request's id is the caller's (the feed
     * item id) and its data the title.
     */
    public void download(FragmentManager fragmentManager, String id, String title, Uri mediaUrl, String ext, RenderersFactory renderersFactory) {
        // The title is encoded with the platform default charset; a null title gives a request
        // with no data.
        DownloadRequest request = new DownloadRequest.Builder(id, mediaUrl)
                .setData(title == null ? null : title.getBytes())
                .build();
        // addDownload only hands the request to the manager; the map gains the entry when
        // onDownloadChanged fires.
        downloadManager.addDownload(request);
    }
}
