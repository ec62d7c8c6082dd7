/*
 * Static helpers over the default SharedPreferences: the chosen city id as a string, the chosen
 * tag ids as a string set, and arbitrary booleans by key. Writes use apply, so a read in the same
 * process sees the new value at once while the disk write happens in the background.
 */
package keller.com.takemeout;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes the app's settings in the default SharedPreferences.
 */
public class PreferencesManager {

    private static final String KEY_CITY = "city";
    private static final String KEY_TAGS = "tags";

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean readBooleanPreference(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void writeBooleanPreference(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * The chosen city's id, "" when none was chosen.
     */
    public static String readCityPreference(Context context) {
        return preferences(context).getString(KEY_CITY, "");
    }

    public static void writeCityPreference(Context context, String cityId) {
        preferences(context).edit().putString(KEY_CITY, cityId).apply();
    }

    /**
     * The chosen tags' ids, null when none were ever chosen.
     */
    public static ArrayList<String> readTagsPreference(Context context) {
        Set<String> tags = preferences(context).getStringSet(KEY_TAGS, null);
        // The set is copied into a new list whose order is the set's iteration order. Writing
        // [music, art] may read back as [art, music].
        return (tags == null) ? null : new ArrayList<>(tags);
    }

    public static void writeTagsPreference(Context context, ArrayList<String> tagIds) {
        // Duplicate ids collapse into one entry. An empty list is stored as an empty set and reads
        // back as an empty list, not null, so "none chosen" differs from "never chosen".
        preferences(context).edit().putStringSet(KEY_TAGS, new HashSet<>(tagIds)).apply();
    }
}
