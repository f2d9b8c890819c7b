/*
 * Gson-mapped record tying a query string to a module through ModuleId.
 */
package com.appyet.metadata;

/**
 * The where clause of a FeedQuery module, run as given against the FeedItem table.
 */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
