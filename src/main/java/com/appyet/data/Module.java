/*
 * Mirrors one row of the Module table, filled by FeedStore.getModules. setLayout changes only this
 * object; FeedStore.setModuleLayout writes the column. Type "FeedGroup" makes getModuleFeeds read
 * feed ids from JsonData.
 */
package com.appyet.data;

/**
 * A module as kept in the store, seeded from the shipped metadata; Layout may be changed by the
 * layout chooser.
 */
public class Module {
    public Long ModuleId;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    public String JsonData;

    public Long getModuleId() { return ModuleId; }
    public String getGuid() { return Guid; }
    public String getName() { return Name; }
    public String getType() { return Type; }
    public String getLayout() { return Layout; }
    public void setLayout(String layout) { Layout = layout; }
    public String getJsonData() { return JsonData; }
}
