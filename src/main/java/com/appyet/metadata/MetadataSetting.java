/*
 * Gson-mapped flags; a key missing from the JSON leaves its flag false.
 */
package com.appyet.metadata;

/**
 * App-wide switches of the shipped metadata.
 */
public class MetadataSetting {
    public boolean IsAllowDelete;
    public boolean IsAllowPodcastDownload;
    public boolean IsAllowHideRead;
    public boolean IsAllowSwitchLayout;
}
