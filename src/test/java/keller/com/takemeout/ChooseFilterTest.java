/*
 * Robolectric tests against the stub server. Choosing a city or tags stores the choice and drops
 * the cached events, after which the event tabs list only matching events. The choice lists come
 * back from the cache when the server is gone, and they show the no-network error when there is no
 * network.
 */
package keller.com.takemeout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import keller.com.takemeout.events.EventsListsPagerFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ChooseFilterTest extends ServerTest {

    /**
     * Returns the shown list's texts, "*" before a checked one; then taps the row with this text.
     */
    static List<String> choose(MyActivity activity, String name) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.listview);
        List<String> names = shown(list);
        // -1 when name is null or not listed; no row is tapped then.
        int position = names.indexOf(name);
        for (int i = 0; i < names.size(); i++) {
            // Checks are read before the tap, so the returned list shows the state the user saw.
            names.set(i, (list.isItemChecked(i) ? "*" : "") + names.get(i));
        }
        if (position >= 0) {
            // Fires the fragment's click listener, which writes the preference and calls
            // clearCachedEvents.
            list.performItemClick(list.getChildAt(position), position, position);
        }
        return names;
    }

    @Test
    public void theChosenCitysEventsAreListed() throws Exception {
        MyActivity activity = start();
        drawerClick(activity, MyActivity.SECTION_CITIES);
        // Before the tap, Münster is checked as the city the lists use by default; tapping Berlin
        // stores the id "Berlin".
        assertEquals(Arrays.asList("Berlin", "Hamburg", "*Münster"), choose(activity, "Berlin"));
        assertEquals("Berlin", PreferencesManager.readCityPreference(activity));
        drawerClick(activity, MyActivity.SECTION_EVENTS);
        assertEquals("Techno night;", titles(activity, EventsListsPagerFragment.POS_WEEK));
        // Both the week tab and the all tab of the rebuilt pager are narrowed to Berlin.
        assertEquals("Techno night;", titles(activity, EventsListsPagerFragment.POS_ALL));
        // The cities again, from the cache.
        server.stop();
        // With the server stopped, the cities can only come from MyActivity's element cache, and
        // Berlin is now checked.
        drawerClick(activity, MyActivity.SECTION_CITIES);
        assertEquals(Arrays.asList("*Berlin", "Hamburg", "Münster"), choose(activity, null));
    }

    @Test
    public void theChosenTagsNarrowTheLists() throws Exception {
        MyActivity activity = start();
        drawerClick(activity, MyActivity.SECTION_TAGS);
        // No tags were ever stored, so no row is checked before Music is tapped.
        assertEquals(Arrays.asList("Art", "Music", "Sports"), choose(activity, "Music"));
        // The stored value is the tag id "music", not the name shown in the row.
        assertEquals(Arrays.asList("music"), PreferencesManager.readTagsPreference(activity));
        drawerClick(activity, MyActivity.SECTION_EVENTS);
        assertEquals("Jazz night;", titles(activity, EventsListsPagerFragment.POS_WEEK));
        drawerClick(activity, MyActivity.SECTION_TAGS);
        // Music is checked from the preference; tapping Sports adds it, giving both tags.
        assertEquals(Arrays.asList("Art", "*Music", "Sports"), choose(activity, "Sports"));
        drawerClick(activity, MyActivity.SECTION_EVENTS);
        // With two tags chosen, the week tab lists events of either tag.
        assertEquals("Jazz night;City run;", titles(activity, EventsListsPagerFragment.POS_WEEK));
    }

    @Test
    public void withoutNetworkTheChoicesShowTheError() throws Exception {
        MyActivity activity = start();
        // A null active network makes each choice screen show only its title, its prompt and the
        // no-network error.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int section : new int[]{MyActivity.SECTION_CITIES, MyActivity.SECTION_TAGS}) {
            drawerClick(activity, section);
            assertEquals(Arrays.asList(section == MyActivity.SECTION_CITIES ? "City" : "Tags",
                    activity.getString(section == MyActivity.SECTION_CITIES ? R.string.choose_city : R.string.choose_tags),
                    activity.getString(R.string.error_no_net)), shown(activity.findViewById(R.id.container)));
        }
    }
}
