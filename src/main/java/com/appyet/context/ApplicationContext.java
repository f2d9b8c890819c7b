/*
 * Builds the app-wide objects once in onCreate and keeps them in public fields, which screens
 * reach by casting getApplicationContext(). The order matters: settings get their defaults before
 * ThemeManager receives them, and Fresco is set up before the stores, the sync manager and the
 * download objects. The forum screens share forumManager and forumState through this object, so
 * values such as the selected conversation outlive a single activity. startActivity adds the
 * new-task flag to every call made from this context.
 */
package com.appyet.context;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.FeedQueryStore;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.appyet.data.FeedStore;
import com.appyet.exoplayer.DownloadController;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.Metadata;

import app.feed.update.SyncManager;
import app.forum.api.ForumManager;
import app.forum.api.ForumState;

/**
 * The application: holds the app-wide stores, settings and managers that the screens reach through
 * getApplicationContext().
 */
public class ApplicationContext extends Application {
    /**
     * Built from the package name in onCreate; null before that.
     */
    public String feedUpdateAction;
    public Settings settings;
    public ThemeManager theme;
    public Analytics tracker;
    public Metadata metadata;
    public FeedStore feedStore;
    public FeedQueryStore feedQueryStore;
    public SyncManager syncManager;
    public DownloadController downloadController;
    public ForumManager forumManager;
    public ForumState forumState;
    // Row views are shared by every article list.
    public RecyclerView.RecycledViewPool recycledViewPool;
    // Set while the app shows a feed preview: lists get no ad slots.
    public boolean isPreviewMode;
    // Playback state; this code has no player, so they only carry values.
    public Long currentItemId;
    public int currentPlayState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Prefixed with the package name so the action string belongs to this app; for example,
        // package a.b gives a.b.FEED_UPDATE.
        feedUpdateAction = getPackageName() + ".FEED_UPDATE";
        settings = new Settings(this);
        // Writes the missing defaults before anything else reads the settings.
        settings.initialize();
        theme = new ThemeManager(settings);
        tracker = new Analytics();
        recycledViewPool = new RecyclerView.RecycledViewPool();
        // Images through Fresco's Java pipeline: no native libraries.
        ImagePipelineConfig imageConfig = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        // Must run before any Fresco drawee view is inflated, so it comes ahead of the screens'
        // use of images.
        Fresco.initialize(this, imageConfig, null, false);
        metadata = Metadata.load(this);
        feedStore = new FeedStore(this);
        feedQueryStore = new FeedQueryStore(this);
        syncManager = new SyncManager(this);
        ExoDownLoadManger.create(this);
        downloadController = new DownloadController(this);
        forumManager = new ForumManager(this);
        forumState = new ForumState();
    }

    /**
     * The number of syncs running now.
     */
    public int getSyncingCount() {
        // 0 until onCreate has built the sync manager.
        return syncManager == null ? 0 : syncManager.getSyncingCount();
    }

    public void clearCaches() {
        // Drops the pooled row views; the lists build new ones on their next layout.
        recycledViewPool.clear();
    }

    /**
     * Screens start activities from this context (the forum's cards do); the platform allows that
     * only as a new task.
     */
    @Override
    public void startActivity(android.content.Intent intent) {
        // Changes the caller's own intent; the flag stays on it after the call.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
