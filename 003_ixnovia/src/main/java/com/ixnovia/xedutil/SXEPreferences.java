/*
 * Reads and writes string settings in the current user's preferences node for this class's
 * package; the one-argument get returns null when a key is absent.
 */
package com.ixnovia.xedutil;

import java.util.prefs.Preferences;

public class SXEPreferences {

    public static final String PROJECT_DIR_KEY = "projects-directory";

    public static Preferences userNodeForSXE() {
        return Preferences.userNodeForPackage(SXEPreferences.class);
    }

    public static String get(String key, String def){
        return userNodeForSXE().get(key, def); 
    }

    public static String get(String key){
        return get(key, null);
    }

    public static void put(String key, String value){
        userNodeForSXE().put(key, value);
    }
}
