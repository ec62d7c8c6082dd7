/*
 * Hosts three event lists, week, today and all, in a ViewPager with a tab strip, each page an
 * EventsListFragment in all-events mode. The tab listener records the selected page and sends a
 * screen view for it to the analytics tracker. That page index is used to forward activity results
 * to the right list and to save its scroll offset in onPause, which restorePosition reapplies.
 * Pages are found by the tag FragmentPagerAdapter gives them, so getFragment returns null for a
 * page not yet created.
 */
package keller.com.takemeout.events;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import keller.com.takemeout.R;
import keller.com.takemeout.TakeMeOutApp;
import keller.com.takemeout.utils.FragmentUtils;

public class EventsListsPagerFragment extends Fragment {

    /**
     * Pager slots, which set the tab order and serve EventsListFragment as cache keys.
     */
    public static final int POS_WEEK = 0;
    public static final int POS_TODAY = 1;
    public static final int POS_ALL = 2;
    private Tracker mTracker;
    /**
     * Stays 0, the week page, until a tab change is reported.
     */
    private int mSelectedPage;

    /**
     * Saved first visible row and its pixel offset; -1 in index means nothing has been saved yet.
     */
    private int index = -1; private int top = -1;

    public static EventsListsPagerFragment newInstance() {
        return new EventsListsPagerFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TakeMeOutApp application = (TakeMeOutApp) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_events_pager, container, false);

        FragmentUtils.setToolBar((Toolbar) v.findViewById(R.id.activity_main_toolbar),
                (AppCompatActivity) getActivity(), getString(R.string.app_name));

        setHasOptionsMenu(true);

        ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
        // Pages are added through the child fragment manager, which is where getFragment looks
        // them up by tag.
        pager.setAdapter(new EventsListAdapter(getChildFragmentManager()));

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
        tabs.setViewPager(pager);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                String name = "";
                // A position outside the three slots reports an empty name.
                switch (position) {
                    case POS_WEEK:
                        name = "week events";
                        break;
                    case POS_TODAY:
                        name = "today events";
                        break;
                    case POS_ALL:
                        name = "all events";
                        break;
                }
                mTracker.setScreenName("Events page:" + name);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                mSelectedPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the selected list's first visible row and the top pixel of its first child, e.g.
        // row 5 scrolled 30 px up gives index 5 and top -30. Any failure, such as a page not
        // created yet, is printed and the earlier values stay.
        try {
            index = ((LinearLayoutManager) getFragment(mSelectedPage).
                    getListView().getLayoutManager()).findFirstVisibleItemPosition();
            View v = getFragment(mSelectedPage).getListView().getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the selected list, which checks for ACTIVITY_CODE_EVENT itself.
        getFragment(mSelectedPage).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Scrolls the selected list back to the saved row and offset; does nothing until onPause has
     * saved one.
     */
    public void restorePosition() {
        if (index != -1) {
            ((LinearLayoutManager) getFragment(mSelectedPage).getListView().getLayoutManager()).
                    scrollToPositionWithOffset(index, top);
        }
    }

    /**
     * Uses FragmentPagerAdapter's tag scheme of pager id and position; returns null when that page
     * does not exist yet.
     */
    public EventsListFragment getFragment(int pos) {
        return (EventsListFragment) getChildFragmentManager().
                findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos);
    }

    private class EventsListAdapter extends FragmentPagerAdapter {

        public EventsListAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns cached fragment or new one
         */
        @Override
        public EventsListFragment getItem(int pos) {
            // Week and today reuse a fragment already found under their tag; all always gets a new
            // one, and any other position returns null.
            EventsListFragment fragment = null;

            switch (pos) {
                case POS_WEEK:
                    fragment = (getFragment(POS_WEEK) != null) ? getFragment(POS_WEEK) :
                            EventsListFragment.newInstance(EventsListFragment.MODE_ALL,
                                    EventsListFragment.DATE_WEEK);
                    break;
                case POS_TODAY:
                    fragment = (getFragment(POS_TODAY) != null) ? getFragment(POS_TODAY) :
                            EventsListFragment.newInstance(EventsListFragment.MODE_ALL,
                                    EventsListFragment.DATE_TODAY);
                    break;
                case POS_ALL:
                    fragment = EventsListFragment.newInstance(EventsListFragment.MODE_ALL,
                            EventsListFragment.DATE_ALL);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the three POS_ slots.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case POS_WEEK:
                    title = getResources().getString(R.string.week);
                    break;
                case POS_TODAY:
                    title = getResources().getString(R.string.today);
                    break;
                case POS_ALL:
                    title = getResources().getString(R.string.all);
                    break;
                default:
                    title = getResources().getString(R.string.all);
            }
            return title;
        }
    }

}
