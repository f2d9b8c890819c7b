/*
 * Gson maps metadata.json onto the public fields by their exact names. Because Gson builds the
 * object through its no-argument constructor, keys missing from the file keep the empty lists and
 * default switches. load never throws: a missing or unreadable asset is logged and gives an empty
 * Metadata. getModule scans the module list.
 */
package com.appyet.metadata;

import com.appyet.context.ApplicationContext;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.common.util.AppLog;

/**
 * The shipped metadata: modules, their feeds and queries, and the app's switches, read with Gson
 * from assets/metadata.json.
 */
public class Metadata {
    public List<MetadataModule> MetadataModules = new ArrayList<>();
    public List<MetadataModuleFeed> MetadataModuleFeeds = new ArrayList<>();
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls = new ArrayList<>();
    public MetadataSetting MetadataSetting = new MetadataSetting();

    public static Metadata load(ApplicationContext appContext) {
        // The try-with-resources closes the asset stream whether parsing succeeds or fails.
        try (Reader reader = new InputStreamReader(appContext.getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            return new com.google.gson.Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            AppLog.logError(ex);
            // Callers get an object with empty lists, not null, so loops over the modules still
            // run and simply find nothing.
            return new Metadata();
        }
    }

    /**
     * Linear scan that returns the first module with a matching Id, or null when no module has it.
     */
    public MetadataModule getModule(long id) {
        for (MetadataModule module : MetadataModules) {
            if (module.Id == id) return module;
        }
        return null;
    }
}
