/*
 * Checks the JSON request body Filter builds from the stored city and tag preferences and the
 * chosen time range. With nothing stored, the city is Muenster and there is no tags key; an empty
 * stored list gives "tags":[], and a stored tag is listed. The same filter object picks up each
 * preference change, so getInstance reads the preferences on every call.
 */
package keller.com.takemeout.network;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import keller.com.takemeout.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    @Test
    public void bodyHoldsTheChosenCityTagsAndTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Filter filter = new Filter(context);
        // Nothing chosen: Muenster and no tags key.
        assertEquals("{\"city\":\"Muenster\",\"time\":\"week\"}", filter.getInstance(Filter.VALUE_DATE_WEEK).toString());
        PreferencesManager.writeCityPreference(context, "Berlin");
        PreferencesManager.writeTagsPreference(context, new ArrayList<String>());
        // The expected strings fix the key order as tags, city, time, as toString produces it.
        assertEquals("{\"tags\":[],\"city\":\"Berlin\",\"time\":\"all\"}", filter.getInstance(Filter.VALUE_DATE_ALL).toString());
        PreferencesManager.writeTagsPreference(context, new ArrayList<>(Arrays.asList("music")));
        assertEquals("{\"tags\":[\"music\"],\"city\":\"Berlin\",\"time\":\"today\"}",
                filter.getInstance(Filter.VALUE_DATE_TODAY).toString());
    }
}
