/*
 * A plain Gson-mapped record; ModuleId ties each feed to the MetadataModule with that Id.
 */
package com.appyet.metadata;

/**
 * A feed of a module in the shipped metadata.
 */
public class MetadataModuleFeed {
    // The feed's id in the store: FeedGroup modules name their feeds by it.
    public long Id;
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
}
