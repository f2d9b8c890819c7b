/*
 * Resolves module titles that point at a string resource; null, plain names and names with no
 * matching resource come back unchanged.
 */
package app.common.util;

import android.content.Context;

/**
 * Module names may name a string resource ("@string/name"); that string is shown in the app's
 * language. Other names are shown as they are.
 */
public class ModuleLocalizer {
    public static String localize(Context context, String name) {
        if (name == null || !name.startsWith("@string/")) return name;
        // 8 is the length of "@string/", so "@string/news" looks up the string resource named
        // news.
        int id = context.getResources().getIdentifier(name.substring(8), "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }
}
