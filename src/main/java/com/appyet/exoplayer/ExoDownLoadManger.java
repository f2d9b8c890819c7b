/*
 * Builds, once per application instance, a SimpleCache in the app's files folder, an ExoPlayer
 * DownloadManager that fetches over HTTP into that cache, and a DownloadTracker that watches the
 * manager. create must run before getSingle, because getSingle returns null until then. A later
 * create releases the previous cache before it builds a new one over the same folder. SimpleCache
 * allows only one live instance per folder.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * The app's one media download manager (ExoPlayer's offline DownloadManager over a cache in the
 * app's files), created by the application.
 */
public class ExoDownLoadManger {
    /**
     * The instance from the latest create call, shared statically and replaced by each later call.
     */
    private static ExoDownLoadManger single;

    public final SimpleCache cache;
    public final DownloadManager downloadManager;
    public final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        // One database provider is handed to both the cache and the download manager, so the cache
        // index and the download index sit in the same database.
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never removes anything, so downloaded media stay until they are deleted
        // explicitly.
        cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        // Redirects between http and https are followed. The fixed pool of two threads runs the
        // downloads.
        downloadManager = new DownloadManager(context, databaseProvider, cache,
                new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true), Executors.newFixedThreadPool(2));
        downloadTracker = new DownloadTracker(downloadManager);
        // A new DownloadManager starts paused; this app has no download service to resume it.
        downloadManager.resumeDownloads();
    }

    public static synchronized ExoDownLoadManger create(Context context) {
        // A new application (as in each test) replaces the old manager and frees its cache folder.
        if (single != null) single.cache.release();
        single = new ExoDownLoadManger(context);
        return single;
    }

    /**
     * Not synchronized like create. It returns null before the first create and the latest
     * instance after it.
     */
    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
