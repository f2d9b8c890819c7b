/*
 * Article record passed between FeedStore and the article lists. readItems builds it with its Feed
 * already attached, and insertItem stores it and sets FeedItemId. A list can refresh a shown row
 * in place: it rereads stored state with getItemsForUpdate, tests it with compare and copies it
 * with applyChange. getMediaUrl links the article to its media download in DownloadTracker, whose
 * map is keyed by media URL.
 */
package com.appyet.data;

import android.net.Uri;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/**
 * An article of a feed. The stored columns carry the same names; DownloadState,
 * PercentDownloaded, isPlaying and playState are the row's live state and are not stored.
 */
public class FeedItem {
    /** New marks an article stored by the sync that just ran; lists reset it to None. */
    public enum FlagEnum { None, New }

    /**
     * FeedItemId stays null until insertItem stores the article; storedIds and
     * softDeleteItemsCount skip items whose id is null, and storedIds also skips negative ids.
     */
    public Long FeedItemId;
    /**
     * readItems sets feed from a table of all stored feeds, so it is null when the row's FeedId
     * has no Feed row; storedIds then treats the article as unstored.
     */
    public Feed feed;
    public String Guid;
    public String Title;
    public String Link;
    public Date PubDate;
    public String Description;
    public String ImageLink;
    public String EnclosureLink;
    public String EnclosureType;
    public Integer EnclosureDuration;
    public Integer EnclosureCurrentPosition;
    public boolean IsRead;
    public boolean IsStar;
    public boolean IsDeleted;
    /**
     * Flag has no column, so every article read from the store starts as None.
     */
    public FlagEnum Flag = FlagEnum.None;
    // -2: not looked up yet, -1: no download, else ExoPlayer's Download.state.
    public int DownloadState = -2;
    /**
     * PercentDownloaded, isPlaying and playState have no column either; they start at 0 or false
     * on each read and are filled by whatever shows the row.
     */
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return FeedItemId; }
    public void setFeedItemId(Long feedItemId) { FeedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getGuid() { return Guid; }
    public String getTitle() { return Title; }
    public String getLink() { return Link; }
    public Date getPubDate() { return PubDate; }
    public String getDescription() { return Description; }
    public String getImageLink() { return ImageLink; }
    public String getEnclosureLink() { return EnclosureLink; }
    public String getEnclosureType() { return EnclosureType; }
    public Integer getEnclosureDuration() { return EnclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return EnclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { EnclosureCurrentPosition = position; }
    public boolean getIsRead() { return IsRead; }
    public void setIsRead(boolean isRead) { IsRead = isRead; }
    public boolean getIsStar() { return IsStar; }
    public void setIsStar(boolean isStar) { IsStar = isStar; }
    public boolean getIsDeleted() { return IsDeleted; }
    public void setIsDeleted(boolean isDeleted) { IsDeleted = isDeleted; }
    public FlagEnum getFlag() { return Flag; }
    public void setFlag(FlagEnum flag) { Flag = flag; }

    /**
     * The media address the download tracker keys its downloads by.
     */
    public Uri getMediaUrl() {
        // No enclosure gives null, and DownloadTracker.getDownload answers null for a null URL, so
        // an article without media never matches a download.
        return EnclosureLink == null ? null : Uri.parse(EnclosureLink);
    }

    /**
     * True when the stored state that a row shows (read, star, deleted, playback position) is the
     * same in both. appContext is the caller's; no compared value depends on it.
     */
    public boolean compare(FeedItem item, ApplicationContext appContext) {
        // Objects.equals counts two nulls as equal, so a position and duration missing in both
        // copies still count as unchanged. Title, link, description and the other content fields
        // are never compared.
        return IsRead == item.IsRead && IsStar == item.IsStar && IsDeleted == item.IsDeleted
                && Objects.equals(EnclosureCurrentPosition, item.EnclosureCurrentPosition)
                && Objects.equals(EnclosureDuration, item.EnclosureDuration);
    }

    /**
     * Copies the stored state of a fresher copy of this article onto this one.
     */
    public void applyChange(FeedItem item) {
        // Copies exactly the fields compare checks, so compare with the same item afterwards is
        // always true.
        IsRead = item.IsRead;
        IsStar = item.IsStar;
        IsDeleted = item.IsDeleted;
        EnclosureCurrentPosition = item.EnclosureCurrentPosition;
        EnclosureDuration = item.EnclosureDuration;
    }
}
