/*
 * Tests the event screen, opened either from a row of the list activity or directly by event id.
 * PlacesGeocoder replaces Android's Geocoder with a lookup in the static PLACES map, filled by
 * place(), so address searches give fixed results. tapRow captures the intent the list starts for
 * a result, show builds the screen from that intent, and texts flattens the whole window. Results
 * go back to MyActivity by hand through receiveResult, with the controller paused and stopped
 * around the round trip.
 */
package keller.com.takemeout.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import keller.com.takemeout.MyActivity;
import keller.com.takemeout.R;
import keller.com.takemeout.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Registers the geocoder shadow for every test in this class.
 */
@Config(shadows = EventScreenTest.PlacesGeocoder.class)
public class EventScreenTest extends ServerTest {

    /**
     * The device's geocoder, knowing the places of PLACES.
     */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * Static and shared by all tests in the class; only theAddressOpensTheMap clears it, so
         * entries otherwise persist. Keys must match the searched name exactly.
         */
        static final Map<String, Address> PLACES = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // The overload without bounds searches the whole globe.
            return getFromLocationName(name, max, -90, -180, 90, 180);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double lowerLatitude,
                double lowerLongitude, double upperLatitude, double upperLongitude) {
            List<Address> found = new ArrayList<>();
            Address place = PLACES.get(name);
            // Returns at most one match whatever max is, and an empty list when the name is
            // unknown or lies outside the box. For example, Prinzipalmarkt at 51.962, 7.628 falls
            // inside the whole-globe box.
            if (place != null && place.getLatitude() >= lowerLatitude && place.getLatitude() <= upperLatitude
                    && place.getLongitude() >= lowerLongitude && place.getLongitude() <= upperLongitude) {
                found.add(place);
            }
            return found;
        }
    }

    static void place(String name, double latitude, double longitude) {
        // Only latitude and longitude are set; every other address field stays empty.
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        PlacesGeocoder.PLACES.put(name, address);
    }

    /**
     * Taps the shown tab's row as the user does; returns the intent it starts the event screen with.
     */
    public static Intent tapRow(MyActivity activity, int row) {
        // The page the pager currently shows.
        int shown = ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
        // Clicks the row's layout view itself, as a tap would, rather than calling
        // performItemClick on the list.
        tab(activity, shown).getListView().getChildAt(row).findViewById(R.id.layout).performClick();
        // Takes the intent from Robolectric's queue of started activities; if no screen was
        // started, this dereferences null.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    public static ActivityHostingEventFragment openRow(MyActivity activity, int row) throws Exception {
        return show(tapRow(activity, row));
    }

    public static ActivityHostingEventFragment show(Intent intent) throws Exception {
        ActivityHostingEventFragment screen = Robolectric.buildActivity(ActivityHostingEventFragment.class, intent)
                .setup().get();
        // Advances only 100 ms of fake time, with no real waiting; showId waits further for the
        // fetched event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
    }

    public static List<String> texts(Activity screen) {
        // The window's root view is used, so toolbar and header texts are included too.
        return shown(screen.findViewById(R.id.textview_title).getRootView());
    }

    @Test
    public void aRowOpensItsEvent() throws Exception {
        final ActivityHostingEventFragment screen = openRow(start(), 0);
        // The expected date line is built from the run day, so the first event's "Until today -
        // 23:59" matches on any day.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals(Arrays.asList("Jazz night", "Until " + today + " - 23:59", "Hafenweg 26", "14 attendees",
                "I'm in", "Bands all day.\n\n"), texts(screen));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) screen.findViewById(R.id.imageview)).getDrawable() != null;
            }
        });
        // The event screen's AdView logs a message starting with "ad requested"; only its first 12
        // characters are compared.
        assertEquals("ad requested", ShadowLog.getLogsForTag("AdView").get(0).msg.substring(0, 12));
    }

    @Test
    public void theCollapsedHeaderShowsTheTitleAndTheShareItem() throws Exception {
        // The header sets the title on each layout, which asks for the next one: step frame by frame.
        ActivityHostingEventFragment screen = openRow(start(), 0);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.tool_bar);
        View shareImage = screen.findViewById(R.id.image_view_share);
        // First collapsed, then expanded again, checking title, menu item and image each time.
        for (boolean expanded : new boolean[]{false, true}) {
            ((AppBarLayout) screen.findViewById(R.id.app_bar_layout)).setExpanded(expanded, false);
            // Ten single tasks stand in for ten frames; idling instead could keep running, since
            // each layout posts another.
            for (int frame = 0; frame < 10; frame++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // Collapsed: the title is in the action bar, the share menu item is visible and the
            // share image is hidden. Expanded: the reverse.
            assertEquals(expanded ? "" : "Jazz night", screen.getSupportActionBar().getTitle());
            assertEquals(!expanded, toolbar.getMenu().findItem(R.id.menu_item_share).isVisible());
            assertEquals(expanded ? View.VISIBLE : View.INVISIBLE, shareImage.getVisibility());
        }
    }

    @Test
    public void backAndUpHandTheEventBackToItsRow() throws Exception {
        MyActivity activity = start();
        // The first pass leaves through Up (the home menu item), the second through Back.
        for (boolean up : new boolean[]{true, false}) {
            controller.pause().stop();
            Intent request = tapRow(activity, 0);
            ActivityHostingEventFragment screen = show(request);
            EventFragment fragment = (EventFragment) screen.getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
            // Attendance is set on the fragment's event, so the result intent carries it back to
            // the list.
            fragment.getEvent().setImIn(up);
            if (up) {
                shadowOf(screen).clickMenuItem(android.R.id.home);
            } else {
                screen.onBackPressed();
            }
            // Both ways of leaving finish with RESULT_OK.
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
            controller.restart().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(!up, rows(activity, EventsListsPagerFragment.POS_WEEK).subList(0, 5).contains("I'm in"));
        }
    }

    /**
     * Shows the event screen for an event id, as a link to it does, and waits for that title.
     */
    public static ActivityHostingEventFragment showId(String id, final String title) throws Exception {
        // The intent carries only the event id, so the fragment must fetch the event from the
        // server.
        final ActivityHostingEventFragment screen = show(new Intent(RuntimeEnvironment.getApplication(),
                ActivityHostingEventFragment.class).putExtra(EventFragment.EXTRA_PARAM_EVENT_ID, id));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A null title ends the wait at the first check.
                return title == null || texts(screen).contains(title);
            }
        });
        return screen;
    }

    @Test
    public void anEventIsFetchedByItsId() throws Exception {
        ActivityHostingEventFragment screen = showId("week", "City run");
        // The expected date is two days (2 × 86,400,000 ms) after now.
        String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 2 * 86400000L));
        // This event shows no attendees line, and its attend text already reads "You're in!".
        assertEquals(Arrays.asList("City run", date + " - 18:00", "Prinzipalmarkt", "You're in!",
                "Five kilometres.\n\n"), texts(screen));

        // An unknown id; the 500 ms real-time wait gives the failed fetch time to return.
        ActivityHostingEventFragment unknown = showId("nope", null);
        final long until = System.currentTimeMillis() + 500;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > until;
            }
        });
        // With no event loaded, only the attend text is shown.
        assertEquals(Arrays.asList("I'm in"), texts(unknown));
        // Neither the header nor sharing needs the missing event.
        unknown.findViewById(R.id.image_view_share).performClick();
        ((AppBarLayout) unknown.findViewById(R.id.app_bar_layout)).setExpanded(false, false);
        for (int frame = 0; frame < 10; frame++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        shadowOf(unknown).clickMenuItem(R.id.menu_item_share);
        // Null means neither the share image nor the menu item started an activity.
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }

    @Test
    public void afterRotationsTheEventGoesBackToItsTab() throws Exception {
        // Selects the All tab, then recreates the activity as a rotation does.
        MyActivity activity = selectTab(start(), EventsListsPagerFragment.POS_ALL);
        activity = controller.recreate().get();
        waitUntilLoaded(activity);
        Intent request = tapRow(activity, 0);
        // The event screen is recreated as well before it is used.
        ActivityHostingEventFragment screen = Robolectric.buildActivity(ActivityHostingEventFragment.class, request)
                .setup().recreate().get();
        ((EventFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content)).getEvent().setImIn(true);
        screen.onBackPressed();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // The result updates the first event of the All tab, the tab the row was tapped in.
        assertTrue(tab(activity, EventsListsPagerFragment.POS_ALL).getEvents().get(0).getImIn());
    }

    @Test
    public void theShareImageAndItemOfferTheShareText() throws Exception {
        ActivityHostingEventFragment screen = openRow(start(), 0);
        screen.findViewById(R.id.image_view_share).performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_item_share);
        // The two clicks queue two chooser intents, which are read back in order.
        for (int i = 0; i < 2; i++) {
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("I'm going to Jazz night\n"));
        }
    }

    @Test
    public void theAddressOpensTheMap() throws Exception {
        // Registers a maps app that handles geo: view intents, so the map intent resolves to it.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps, geo);
        MyActivity activity = start();

        // Exact coordinates.
        ActivityHostingEventFragment screen = openRow(activity, 0);
        screen.findViewById(R.id.text_view_address).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        // When the event has coordinates, they are used directly; the query repeats them with the
        // address in parentheses.
        assertEquals("geo:51.95,7.64?q=51.95, 7.64(Hafenweg 26)", map.getData().toString());
        // The intent names the maps package explicitly.
        assertEquals(maps.getPackageName(), map.getPackage());

        // Found by the geocoder, after the user's yes.
        place("Muenster", 51.96, 7.63);
        place("Prinzipalmarkt", 51.962, 7.628);
        screen = openRow(activity, 1);
        screen.findViewById(R.id.text_view_address).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the geocoder search and the map start finish after the dialog's yes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("geo:51.962,7.628?q=Prinzipalmarkt, Muenster",
                shadowOf(screen).getNextStartedActivity().getData().toString());

        // Not found.
        PlacesGeocoder.PLACES.clear();
        screen.findViewById(R.id.text_view_address).performClick();
        assertEquals("Address not found", ShadowToast.getTextOfLatestToast());
    }
}
