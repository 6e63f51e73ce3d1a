/*
 * Static accessors over the default SharedPreferences, the same store the preference screen writes
 * to; each getter supplies its own default, so a key never written reads as that default.
 */
package com.alnedex.falconvpn.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The settings of res/xml/preferences.xml and the traffic counters, in the default
 * SharedPreferences.
 */
public class PropertiesService {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static long getDownloaded(Context context) {
        return prefs(context).getLong("downloaded", 0);
    }

    public static void setDownloaded(long downloaded, Context context) {
        // apply() writes to disk in the background, but a read right after already sees the new
        // value through the in-memory copy.
        prefs(context).edit().putLong("downloaded", downloaded).apply();
    }

    public static boolean getShowRating(Context context) {
        return prefs(context).getBoolean("show_rating", true);
    }

    public static void setShowRating(boolean showRating, Context context) {
        prefs(context).edit().putBoolean("show_rating", showRating).apply();
    }

    public static boolean getAutomaticSwitching(Context context) {
        return prefs(context).getBoolean("automatic_switching", true);
    }

    public static long getAutomaticSwitchingSeconds(Context context) {
        // The preference holds the seconds as a string, parsed here; text that is not a whole
        // number throws NumberFormatException.
        return Long.parseLong(prefs(context).getString("automatic_switching_seconds", "40"));
    }

    public static boolean getCountryPriority(Context context) {
        return prefs(context).getBoolean("country_priority", false);
    }

    public static String getSelectedCountry(Context context) {
        // Null until a country is picked; after that, the long name saved by SettingsActivity.
        return prefs(context).getString("selected_country", null);
    }
}
