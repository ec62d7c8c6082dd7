/*
 * Drawer taps go through showSection, which swaps the fragment in R.id.container and redraws the
 * drawer so the highlighted row follows mSection. The events pager is kept as mEventsFragment
 * between visits; every other section's fragment is built anew each time it is shown. Fragments
 * reach the shared API through getAPI and park their downloads in two caches held here: event
 * lists by pager tab position and element maps by section constant. The city and tag screens call
 * clearCachedEvents after a choice, so the next visit to the events section builds a fresh pager.
 * On recreation only mSection comes from the saved Bundle; the fragment references are looked up
 * again in the fragment manager.
 */
package keller.com.takemeout;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import keller.com.takemeout.events.EventsListFragment;
import keller.com.takemeout.events.EventsListsPagerFragment;
import keller.com.takemeout.menu.Item;
import keller.com.takemeout.menu.ListItem;
import keller.com.takemeout.model.Event;
import keller.com.takemeout.network.API;
import keller.com.takemeout.network.CitiesFragment;
import keller.com.takemeout.network.TagsFragment;

/**
 * Launcher activity: a navigation drawer over the shown section. It keeps the API instance and the
 * events of each pager tab.
 */
public class MyActivity extends TakeMeOutActivity {

    /**
     * Sections in drawer order.
     */
    public static final int SECTION_EVENTS = 0;
    /**
     * The section constants are drawer row positions, indexes into SECTION_TITLES and
     * SECTION_ICONS, and keys of mCachedElements.
     */
    public static final int SECTION_MY_EVENTS = 1;
    public static final int SECTION_CITIES = 2;
    public static final int SECTION_TAGS = 3;
    private static final String STATE_SECTION = "section";
    /**
     * Lets onCreate find the pager again after the activity is recreated, even while it is
     * detached.
     */
    private static final String TAG_EVENTS = "events";
    /**
     * Titles and icons must have the same length: onCreate sizes mItems from SECTION_TITLES and
     * reads SECTION_ICONS[i] for each index, so an extra title throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] SECTION_TITLES = {R.string.title_events, R.string.title_my_events,
            R.string.title_cities, R.string.title_tags};
    private static final int[] SECTION_ICONS = {android.R.drawable.ic_menu_today,
            android.R.drawable.ic_menu_my_calendar, android.R.drawable.ic_menu_mapmode,
            android.R.drawable.ic_menu_sort_by_size};

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private BaseAdapter mDrawerAdapter;
    private Item[] mItems = new Item[SECTION_TITLES.length];
    /**
     * -1 means nothing is shown yet. The first showSection(SECTION_EVENTS) is then not skipped by
     * the equality check, and no drawer row is highlighted.
     */
    private int mSection = -1;
    /**
     * The fragment currently in the container. While mEventsFragment is detached it is still
     * referenced, and it is null until the pager is first shown or after clearCachedEvents.
     */
    private Fragment mShownFragment;
    private EventsListsPagerFragment mEventsFragment;

    private API mApi;
    /**
     * Keyed by pager tab position; SparseArray.get gives null for a tab that has stored nothing.
     */
    private SparseArray<ArrayList<Event>> mCachedEvents = new SparseArray<>();
    /**
     * Keyed by SECTION_CITIES or SECTION_TAGS; holds the raw id-to-element maps the download
     * fragments build.
     */
    private SparseArray<HashMap> mCachedElements = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);
        // Each activity instance makes its own API; fragments obtain it through getAPI rather than
        // creating one.
        mApi = new API(this);

        for (int i = 0; i < mItems.length; i++) {
            mItems[i] = new ListItem(getString(SECTION_TITLES[i]), SECTION_ICONS[i]);
        }
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.navigation_drawer);
        mDrawerAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mItems.length;
            }

            @Override
            public Item getItem(int position) {
                return mItems[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The flag position == mSection tells the item to draw itself selected;
                // notifyDataSetChanged at the end of showSection redraws rows with the new value.
                return mItems[position].getView(getLayoutInflater(), parent, convertView,
                        position == mSection);
            }
        };
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showSection(position);
                // The drawer is closed after the switch, including when the tapped section was
                // already shown and showSection returned early.
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        });

        // A fresh start shows the events section; on recreation showSection is not called, because
        // the fragment manager already put the old fragments back.
        if (savedInstanceState == null) {
            showSection(SECTION_EVENTS);
        } else {
            // The fragment manager has restored the fragments themselves.
            mSection = savedInstanceState.getInt(STATE_SECTION);
            mEventsFragment = (EventsListsPagerFragment) getSupportFragmentManager()
                    .findFragmentByTag(TAG_EVENTS);
            // The old fragment objects belonged to the destroyed activity, so both references are
            // fetched again from the fragment manager.
            mShownFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the section number is saved; the fragments save themselves.
        outState.putInt(STATE_SECTION, mSection);
    }

    /**
     * The events pager is detached rather than removed, so that its tabs and its saved scroll
     * position are there again when the user comes back to it.
     */
    public void showSection(int section) {
        // Tapping the current section does nothing, so its list is neither rebuilt nor downloaded
        // again.
        if (section == mSection) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A detached pager stays in the fragment manager with its state. A removed fragment is
        // dropped, so the section is rebuilt when the user returns.
        if (mShownFragment != null && mShownFragment == mEventsFragment) {
            transaction.detach(mShownFragment);
        } else if (mShownFragment != null) {
            transaction.remove(mShownFragment);
        }
        boolean backToEvents = false;
        if (section == SECTION_EVENTS) {
            // The pager is null on the first visit or after clearCachedEvents; a new one is then
            // added under TAG_EVENTS so it can be found after recreation.
            if (mEventsFragment == null) {
                mEventsFragment = EventsListsPagerFragment.newInstance();
                transaction.add(R.id.container, mEventsFragment, TAG_EVENTS);
            } else {
                transaction.attach(mEventsFragment);
                // Remembered so restorePosition runs only after the attach has been executed
                // below, not while the transaction is still pending.
                backToEvents = true;
            }
            mShownFragment = mEventsFragment;
        } else {
            if (section == SECTION_MY_EVENTS) {
                mShownFragment = EventsListFragment.newInstance(EventsListFragment.MODE_MINE,
                        EventsListFragment.DATE_ALL);
            } else {
                // Any section other than 0, 1 or 2 gets a TagsFragment; for example, 3 yields
                // TagsFragment.
                mShownFragment = (section == SECTION_CITIES) ? new CitiesFragment() : new TagsFragment();
            }
            transaction.add(R.id.container, mShownFragment);
        }
        mSection = section;
        transaction.commit();
        // Runs the commit now rather than later on the main loop, so the attached pager is in
        // place when restorePosition is called.
        fragmentManager.executePendingTransactions();
        if (backToEvents) {
            mEventsFragment.restorePosition();
        }
        // Redraws the drawer rows so the highlight moves to the new mSection.
        mDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Hands an event's result to the shown section; the pager hands it on to its selected tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to whatever fragment is in the container when it arrives.
        mShownFragment.onActivityResult(requestCode, resultCode, data);
    }

    public API getAPI() {
        return mApi;
    }

    /**
     * The events of the pager tab at this position, null until that tab has downloaded them.
     */
    public ArrayList<Event> getCachedEvents(int position) {
        return mCachedEvents.get(position);
    }

    public void setCachedEvents(int position, ArrayList<Event> events) {
        // Replaces any list stored earlier for the same tab position.
        mCachedEvents.put(position, events);
    }

    /**
     * After the city or the tags change: the tabs' events are dropped, and so is the events pager,
     * whose tabs hold them too, so that the lists download the events of the new filter.
     */
    public void clearCachedEvents() {
        // The city and tag maps in mCachedElements are kept, since they do not depend on the
        // chosen filter.
        mCachedEvents.clear();
        if (mEventsFragment != null) {
            // The pager is removed rather than detached. The next showSection(SECTION_EVENTS) then
            // finds mEventsFragment null and creates a new pager whose tabs download with the new
            // filter. The callers shown here call this while their own section is displayed, so
            // mShownFragment is not the pager.
            getSupportFragmentManager().beginTransaction().remove(mEventsFragment).commit();
            mEventsFragment = null;
        }
    }

    /**
     * The elements a DownloadFragment of this section has downloaded, null until it has.
     */
    public HashMap getCachedElements(int section) {
        return mCachedElements.get(section);
    }

    public void setCachedElements(int section, HashMap elements) {
        // Overwrites the map of that section, so a later download replaces the cached one.
        mCachedElements.put(section, elements);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mDrawerList);
    }

    /**
     * Shows the current section's title in the action bar.
     */
    public void restoreActionBar() {
        // mSection indexes SECTION_TITLES, so this needs a shown section; at -1 the lookup is out
        // of range.
        getSupportActionBar().setTitle(SECTION_TITLES[mSection]);
    }
}
