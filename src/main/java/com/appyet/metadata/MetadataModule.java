/*
 * A plain Gson-mapped record: the field names must match the JSON keys exactly, capitals included.
 */
package com.appyet.metadata;

/**
 * A module of the shipped metadata. Type is Feed, Media, FeedGroup, FeedQuery, Download or Forum;
 * JsonData carries the type's own data (a FeedGroup's feed ids, a Forum's server address).
 */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    public String JsonData;
}
