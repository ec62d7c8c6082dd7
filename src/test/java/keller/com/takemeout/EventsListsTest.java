/*
 * Robolectric tests of the events pager against the stub server. They cover which events each tab
 * lists, the texts of a row, event caching in MyActivity across section switches, swipe-to-refresh
 * downloading again, and the errors shown for no network and no events. They also check the My
 * events list, the screen views logged under the tag "Tracker", and that a tab keeps its scroll
 * position.
 */
package keller.com.takemeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import keller.com.takemeout.events.EventsListFragment;
import keller.com.takemeout.events.EventsListsPagerFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class EventsListsTest extends ServerTest {

    @Test
    public void tabsListTheEventsOfTheirTime() throws Exception {
        MyActivity activity = start();
        // Week lists two events, today one, and all eleven.
        assertEquals("Jazz night;City run;", titles(activity, EventsListsPagerFragment.POS_WEEK));
        assertEquals("Jazz night;", titles(activity, EventsListsPagerFragment.POS_TODAY));
        assertEquals("Jazz night;City run;Photo expo;Talk 1;Talk 2;Talk 3;Talk 4;Talk 5;Talk 6;Talk 7;Talk 8;",
                titles(activity, EventsListsPagerFragment.POS_ALL));
    }

    @Test
    public void rowsShowTheEvent() throws Exception {
        MyActivity activity = start();
        // Expected dates are built from the current clock in the rows' own format, so the test
        // holds on any day.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // 2 * 86400000 ms is two days ahead of now.
        String week = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 2 * 86400000L));
        // Each row contributes its texts in view order; the Jazz night row shows attendee count
        // and button text, while the City run row has neither.
        assertEquals(Arrays.asList("Jazz night", "Until " + today + " - 23:59", "Hafenweg 26", "14 attendees",
                "I'm in", "", "City run", week + " - 18:00", "Prinzipalmarkt", ""),
                rows(activity, EventsListsPagerFragment.POS_WEEK));
        RecyclerView list = tab(activity, EventsListsPagerFragment.POS_WEEK).getListView();
        final ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.imageview);
        // The row image loads asynchronously, so the test waits until a drawable is set.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
        // The second row's image view is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.imageview).getVisibility());
        selectTab(activity, EventsListsPagerFragment.POS_ALL);
        // Attending is disabled for the photo expo: no button.
        assertEquals(Arrays.asList("Photo expo",
                new SimpleDateFormat("dd MMM").format(new Date(System.currentTimeMillis() + 20 * 86400000L))
                        + " - whole day", "Muenster", ""),
                rows(activity, EventsListsPagerFragment.POS_ALL).subList(10, 14));
    }

    @Test
    public void tabsAreCachedAndSwipeDownloadsAgain() throws Exception {
        int all = EventsListsPagerFragment.POS_ALL;
        MyActivity activity = selectTab(start(), all);
        // Stopping the server after the first load means anything shown afterwards must come from
        // the cache.
        server.stop();
        drawerClick(activity, MyActivity.SECTION_MY_EVENTS);
        drawerClick(activity, MyActivity.SECTION_EVENTS);
        assertEquals("Jazz night", rows(activity, all).get(0));
        // The all tab's 11 events are stored in MyActivity under that tab's position.
        assertEquals(11, activity.getCachedEvents(all).size());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) tab(activity, all).getView().findViewById(R.id.swipe);
        // The refresh listener is private to SwipeRefreshLayout, so reflection reaches it to
        // trigger a refresh as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The rows keep their events while the download runs.
        tab(activity, all).getListView().scrollBy(0, 900);
        final View error = tab(activity, all).getView().findViewById(R.id.textview_error);
        // The network is still reported as connected, so the failed download ends in the no-events
        // error rather than the no-network one.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(Arrays.asList(activity.getString(R.string.error_no_events)),
                rows(activity, all));
    }

    @Test
    public void noNetworkAndNoEventsShowTheirErrors() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored for the second half of the test.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MyActivity activity = start();
        assertEquals(Arrays.asList(activity.getString(R.string.error_no_net)),
                rows(activity, EventsListsPagerFragment.POS_WEEK));

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        // The Hamburg filter yields no events from the stub data, so the week tab shows only the
        // no-events message.
        PreferencesManager.writeCityPreference(activity, "Hamburg");
        activity = start();
        assertEquals(Arrays.asList(activity.getString(R.string.error_no_events)),
                rows(activity, EventsListsPagerFragment.POS_WEEK));
    }

    @Test
    public void myEventsListsTheAttendedOnes() throws Exception {
        MyActivity activity = start();
        drawerClick(activity, MyActivity.SECTION_MY_EVENTS);
        // The My events list shows its title and only City run.
        assertEquals(Arrays.asList("My events", "City run"),
                shown(activity.findViewById(R.id.container)).subList(0, 2));

        // With Berlin chosen, the list has no attended events and shows the not-attending message
        // instead.
        PreferencesManager.writeCityPreference(activity, "Berlin");
        activity = start();
        drawerClick(activity, MyActivity.SECTION_MY_EVENTS);
        assertEquals(Arrays.asList("My events", activity.getString(R.string.error_not_attending_events)),
                shown(activity.findViewById(R.id.container)));
    }

    @Test
    public void eachSelectedTabSendsAScreenView() throws Exception {
        MyActivity activity = start();
        selectTab(activity, EventsListsPagerFragment.POS_ALL);
        selectTab(activity, EventsListsPagerFragment.POS_TODAY);
        StringBuilder hits = new StringBuilder();
        // ShadowLog collects the messages logged under the tag "Tracker"; each hit is joined with
        // ';'.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            hits.append(item.msg).append(';');
        }
        // Only the two selections appear, in the order the tabs were selected.
        assertEquals("screenview: Events page:all events;screenview: Events page:today events;", hits.toString());
    }

    @Test
    public void theSelectedTabKeepsItsScrollPosition() throws Exception {
        // The target row is position * 3, so each tab is scrolled to a different row derived from
        // its index.
        for (int position : new int[]{EventsListsPagerFragment.POS_ALL, EventsListsPagerFragment.POS_WEEK}) {
            MyActivity activity = selectTab(start(), position);
            RecyclerView list = tab(activity, position).getListView();
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position * 3, 0);
            // Waits for loading to finish, so the detach happens after the scroll has taken
            // effect.
            waitUntilLoaded(activity);
            drawerClick(activity, MyActivity.SECTION_MY_EVENTS);
            drawerClick(activity, MyActivity.SECTION_EVENTS);
            // The list is fetched again because detach and attach recreated the tab's views.
            list = tab(activity, position).getListView();
            assertNotNull(list);
            // The first visible row after returning must be the one scrolled to before leaving.
            assertEquals(position * 3,
                    ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        }
    }
}
