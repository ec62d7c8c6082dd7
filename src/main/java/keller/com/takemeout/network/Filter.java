/*
 * Builds the JSON filter sent with event queries from the saved tag and city preferences plus a
 * date value chosen by the caller.
 */
package keller.com.takemeout.network;

import android.content.Context;

import java.util.ArrayList;

import keller.com.takemeout.PreferencesManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Filter {

    public static final String field_tags = "tags";
    public static final String field_city = "city";
    public static final String field_date = "time";

    public static final String VALUE_DATE_ALL = "all";
    public static final String VALUE_DATE_TODAY = "today";
    public static final String VALUE_DATE_WEEK = "week";

    private Context mContext;

    public Filter(Context c) {
        mContext = c;
    }

    public JSONObject getInstance(String date) throws JSONException {

        JSONObject filter = new JSONObject();
        JSONArray tags = new JSONArray();
        ArrayList<String> tagsIds = PreferencesManager.readTagsPreference(mContext);
        // With no saved tags, the tags key is left out entirely rather than sent empty.
        if (tagsIds != null) {
            for (String id : tagsIds) {
                tags.put(id);
            }
            filter.put(field_tags, tags);
        }
        String city = PreferencesManager.readCityPreference(mContext);
        // An empty city preference falls back to a fixed default city. Example: tags a and b, no
        // city, date week gives {"tags":["a","b"],"city":"Muenster","time":"week"}.
        if (!city.equals("")) {
            filter.put(field_city, city);
        } else {
            filter.put(field_city, "Muenster");
        }
        filter.put(field_date, date);

        return filter;
    }
}
