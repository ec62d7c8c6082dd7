/*
 * Base class for tests that drive the app against a stub API server. A fresh server is built from
 * the data file before each test and stopped after it, so every test starts from the same data.
 * The helpers start MyActivity, switch tabs or drawer sections, and then block in waitFor. waitFor
 * advances the Robolectric main looper until no visible ProgressBar remains under the container.
 * shown flattens a view tree into the texts the user sees, so assertions can compare screens as
 * lists of strings.
 */
package keller.com.takemeout;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import keller.com.takemeout.events.EventsListFragment;
import keller.com.takemeout.events.EventsListsPagerFragment;
import keller.com.takemeout.model.Event;
import keller.com.takemeout.network.http.Config;
import keller.com.takemeout.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app against the stub server, started on the test's data at the address the test run
 * gives the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    /**
     * Replaced on every startServer call, so a test may stop the server and start a new one on the
     * same port; stopServer then stops the latest one.
     */
    protected ApiServer server;
    /**
     * Set only by start(); tests that pause, stop or recreate the activity need start() to have
     * run first.
     */
    protected ActivityController<MyActivity> controller;

    /**
     * Subclasses override this to serve other data; it is read once per test when the server is
     * built.
     */
    protected String dataFile() {
        return "src/test/resources/events.json";
    }

    @Before
    public void startServer() throws Exception {
        // The port is the text after the first ':' in Config.API, so for a value like host:4430 it
        // is 4430; any further colon or non-digit after it makes parseInt throw. The keystore path
        // comes from the stub.keystore system property.
        server = new ApiServer(Integer.parseInt(Config.API.substring(Config.API.indexOf(':') + 1)),
                dataFile(), System.getProperty("stub.keystore"));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 s.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each pass advances fake main-looper time by 10 ms, then checks. The real 40 ms sleep
        // lets server and background threads progress between passes. The condition is tried 201
        // times (i = 0..200) before the assertion fails.
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", i < 200);
            Thread.sleep(40);
        }
    }

    /**
     * Starts MyActivity and waits until the shown section has loaded.
     */
    public MyActivity start() throws Exception {
        // setup() runs create, start, resume and makes the activity visible before the first wait.
        controller = Robolectric.buildActivity(MyActivity.class).setup();
        waitUntilLoaded(controller.get());
        return controller.get();
    }

    public static void waitUntilLoaded(final MyActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Loaded means no visible ProgressBar anywhere inside the container view.
                return !busy(activity.findViewById(R.id.container));
            }
        });
    }

    public static EventsListFragment tab(MyActivity activity, int position) {
        // Valid only while the events section is shown: the container fragment must be the
        // EventsListsPagerFragment, or the cast throws.
        return ((EventsListsPagerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container)).getFragment(position);
    }

    public static MyActivity selectTab(MyActivity activity, int position) throws Exception {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        waitUntilLoaded(activity);
        return activity;
    }

    /**
     * Selects the tab and returns its events' titles, each followed by ";".
     */
    public static String titles(MyActivity activity, int position) throws Exception {
        String titles = "";
        // Selects the tab first, so the titles come from that tab's loaded model events, not from
        // its rows on screen.
        for (Event event : tab(selectTab(activity, position), position).getEvents()) {
            titles += event.getTitle() + ";";
        }
        return titles;
    }

    public static List<String> rows(MyActivity activity, int position) {
        // Reads the tab's views as they stand; unlike titles, this does not select the tab or
        // wait.
        return shown(tab(activity, position).getView());
    }

    public static void drawerClick(MyActivity activity, int section) throws Exception {
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // No row view is passed; the section number is used as both position and id, so it must
        // equal the drawer row's index.
        drawer.performItemClick(null, section, section);
        waitUntilLoaded(activity);
    }

    private static boolean busy(View view) {
        // A hidden or gone view counts as idle, even if a ProgressBar sits inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        boolean busy = view instanceof ProgressBar;
        // The loop does not stop at the first busy child; it ORs the results of every child's
        // recursive check.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            busy |= busy(((ViewGroup) view).getChildAt(i));
        }
        return busy;
    }

    /**
     * The texts the view shows, in order, with "" after each list row; of a pager only the shown
     * page.
     */
    public static List<String> shown(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped, so views showing nothing add no entries.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            // Only the pager page whose left edge equals the pager's scroll offset is kept. For
            // example, with 480-pixel pages and scrollX 480, only the second page counts.
            if (!(view instanceof ViewPager) || child.getLeft() == view.getScrollX()) {
                texts.addAll(shown(child));
            }
        }
        // The "" goes after a row's texts, so consecutive list rows stay separated in the flat
        // list.
        if (view.getId() == R.id.layout) {
            texts.add("");
        }
        return texts;
    }
}
