package com.appyet.metadata;

/**
 * A feed of a module in the shipped metadata.
 */
public class MetadataModuleFeed {
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
}
