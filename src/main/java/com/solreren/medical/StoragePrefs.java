/*
 * Reads and writes one string preference, STORAGE_LOC, in the default shared preferences of the
 * context passed to the constructor.
 */
package com.solreren.medical;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StoragePrefs {

    private final Context context;

    public StoragePrefs(final Context context) {
        this.context = context;
    }

    public String getStorageLocation() {
        String loc = "";

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Stays an empty string if the key is missing, or if reading it throws, such as when a
            // non-string value is stored under the key.
            loc = sp.getString("STORAGE_LOC", "");
        } catch (Exception e) {
        }

        return loc;
    }

    public void setStorageLocation(final String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() saves to disk in the background, but the new value can be read back at once.
        sp.edit().putString("STORAGE_LOC", value).apply();
    }
}
