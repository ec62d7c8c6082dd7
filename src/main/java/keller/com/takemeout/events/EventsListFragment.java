/*
 * Shows one page of events in a RecyclerView, choosing the week, today or all range and either
 * every event or only the user's own from its arguments. onCreate reads the arguments and maps the
 * date to a pager slot. In the all-events mode it also reuses the list the hosting MyActivity
 * cached for that slot. onCreateView then either shows that list or calls startDownload, and
 * DownloadEventsTask fetches through the activity's API object, swaps the result into mEvents,
 * rebuilds the adapter and caches it. A row's attend button runs an APITask whose outcome comes
 * back through onTaskEnded, which marks the event locally.
 */
package keller.com.takemeout.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import keller.com.takemeout.MyActivity;
import keller.com.takemeout.R;
import keller.com.takemeout.lazyList.ImageLoader;
import keller.com.takemeout.model.Event;
import keller.com.takemeout.network.Filter;
import keller.com.takemeout.network.tasks.APITask;
import keller.com.takemeout.network.tasks.TaskListener;
import keller.com.takemeout.utils.FragmentUtils;
import keller.com.takemeout.utils.dialogs.DialogsCreator;

public class EventsListFragment extends Fragment implements TaskListener {
    /**
     * Request code given to startActivityForResult when a row is tapped; onActivityResult acts
     * only on this code.
     */
    public static final int ACTIVITY_CODE_EVENT = 0;

    /**
     * Date ranges passed to newInstance; doInBackground turns each into the filter word week,
     * today or all, and onCreate maps each to a pager slot.
     */
    public static final int DATE_TODAY = 0;
    public static final int DATE_WEEK = 1;
    public static final int DATE_ALL = 2;

    /**
     * MODE_ALL lists every event and is the only mode that reads or writes the activity cache;
     * MODE_MINE lists the user's own events and shows its own toolbar.
     */
    public static final int MODE_ALL = 0;
    public static final int MODE_MINE = 1;

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static final String EXTRA_PARAM_MODE = "mode";
    public static final String EXTRA_PARAM_DATE = "date";

    private static final String TAG = "EventsListFragment";

    private RecyclerView mListView;
    private ProgressBar mSpinner;
    private TextView mErrorTextView;
    /**
     * mSwipeLayout wraps the list and mSwipeTextLayout wraps the error text, so a pull refreshes
     * from either state.
     */
    private SwipeRefreshLayout mSwipeLayout, mSwipeTextLayout;
    private EventsAdapter mAdapter;

    /**
     * Backing list for the adapter's getItem and getItemCount; it comes from the activity cache in
     * onCreate or from a finished download, and is null before either.
     */
    private ArrayList<Event> mEvents;

    private int mDate;
    private int mMode;
    /**
     * Pager slot that matches mDate, used as the key for the activity cache.
     */
    private int mPosition;

    /**
     * Keeps mode and date in the arguments bundle so they survive the system recreating the
     * fragment.
     */
    public static EventsListFragment newInstance(int mode, int date) {
        EventsListFragment fragment = new EventsListFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_PARAM_MODE, mode);
        args.putInt(EXTRA_PARAM_DATE, date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        mMode = b.getInt(EXTRA_PARAM_MODE);
        mDate = b.getInt(EXTRA_PARAM_DATE);

        // position on viewpager
        int my_position = 0;
        // Date constants and pager slots are ordered differently: DATE_TODAY (0) maps to POS_TODAY
        // (1) and DATE_WEEK (1) to POS_WEEK (0); an unknown date leaves slot 0.
        switch (mDate) {
            case DATE_WEEK:
                my_position = EventsListsPagerFragment.POS_WEEK;
                break;
            case DATE_TODAY:
                my_position = EventsListsPagerFragment.POS_TODAY;
                break;
            case DATE_ALL:
                my_position = EventsListsPagerFragment.POS_ALL;
                break;
        }
        mPosition = my_position;

        // When a list is cached, the adapter is built here so onCreateView can show it without a
        // download.
        if (mMode == MODE_ALL && ((MyActivity) getActivity()).getCachedEvents(my_position) != null) {
            // Cached events
            mEvents = ((MyActivity) getActivity()).getCachedEvents(my_position);
            mAdapter = new EventsAdapter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows on return, so an attend flag changed by onActivityResult shows up.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_events, container, false);

        // Only the my-events list shows its own toolbar; the pager fragment sets the toolbar for
        // the all-events pages.
        if (mMode == MODE_MINE) {
            // Show toolbar
            Toolbar toolbar = (Toolbar) v.findViewById(R.id.activity_main_toolbar);
            toolbar.setVisibility(View.VISIBLE);
            FragmentUtils.setToolBar(toolbar, (AppCompatActivity) getActivity(), getString(R.string.title_my_events));
        }

        mErrorTextView = (TextView) v.findViewById(R.id.textview_error);
        mListView = (RecyclerView) v.findViewById(R.id.listview);
        mSpinner = (ProgressBar) v.findViewById(R.id.spinner);
        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe);
        mSwipeTextLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_text);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mListView.setLayoutManager(layoutManager);

        // Both swipe layouts share one behaviour: a pull runs startDownload again.
        class MySwipeListener implements SwipeRefreshLayout.OnRefreshListener {
            @Override
            public void onRefresh() {
                startDownload();
            }
        }

        mSwipeLayout.setOnRefreshListener(new MySwipeListener());
        mSwipeTextLayout.setOnRefreshListener(new MySwipeListener());

        mSwipeLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );

        // A non-empty cached list skips the network; a missing or empty adapter starts a download,
        // which ends by showing either rows or an error layout.
        if (mAdapter != null && mAdapter.getItemCount() != 0) {
            // Cached events
            hideErrorLayout();
            mListView.setAdapter(mAdapter);
        } else {
            // No cached events. Download them
            startDownload();
        }

        return v;
    }

    /**
     * Read by the adapter's getEventByID; may be null until a list is cached or downloaded.
     */
    public ArrayList<Event> getEvents() {
        return mEvents;
    }

    /**
     * Lets the pager fragment save and restore this list's scroll position.
     */
    public RecyclerView getListView() {
        return mListView;
    }

    /**
     * Leaves the list and its swipe layout as they are; callers make the list visible themselves.
     */
    private void hideErrorLayout() {
        mSwipeTextLayout.setVisibility(View.GONE);
        mSpinner.setVisibility(View.GONE);
        mErrorTextView.setVisibility(View.GONE);
    }

    /**
     * The message sits inside its own pull-to-refresh wrapper, so the user can retry by swiping
     * it.
     */
    private void showErrorLayout(int stringId) {
        mErrorTextView.setVisibility(View.VISIBLE);
        mErrorTextView.setText(stringId);
        mSwipeTextLayout.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The main menu is inflated only while the drawer is closed; with it open the default
        // handling runs.
        if (!((MyActivity) getActivity()).isDrawerOpen()) {
            getActivity().getMenuInflater().inflate(R.menu.my, menu);
            ((MyActivity) getActivity()).restoreActionBar();
        } else {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        int id = item.getItemId();
        // The refresh item is reported as handled, and any other item goes to the default
        // handling.
        if (id == R.id.action_refresh) {
            Toast t = Toast.makeText(getActivity(), "hola", Toast.LENGTH_SHORT);
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Copies the attend flag from the event the event screen returns onto the matching list
        // event. It acts only on RESULT_OK with a non-null event, and the rows redraw in onResume.
        switch(requestCode) {
            case ACTIVITY_CODE_EVENT:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Event event = data.getParcelableExtra(ActivityHostingEventFragment.RESULT_EVENT);
                        if (event != null) {
                           Event ev = mAdapter.getEventByID(event.getId());
                            ev.setImIn(event.getImIn());
                        }
                    }
                }
                break;
        }
    }

    /**
     * Checks connectivity first; without an active, connected network no task starts and the error
     * layout says so.
     */
    private void startDownload() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // The rows keep showing mEvents until onPostExecute replaces it with the download.
            new DownloadEventsTask().execute();
        } else {
            showErrorLayout(R.string.error_no_net);
        }
    }

    /**
     * Called with the outcome of the APITask that a row's attend button starts.
     */
    @Override
    public void onTaskEnded(Message result) {
        Bundle data = result.getData();
        boolean res;

        // Any result value other than success counts as a failure.
        if (data.getInt(APITask.RESULT_PARAM_RESULT) == APITask.RESULT_VALUE_SUCCESS) res = true;
        else res = false;

        // The task passes the event id back, and the event is looked up in the list so the flag
        // changes on the object the rows show.
        Event event = mAdapter.getEventByID(data.getString(APITask.RESULT_PARAM_EVENT_ID));

        if (res) {
            // Event was successfully marked as attend
            if (result != null
                    && result.getData().getInt(APITask.RESULT_PARAM_OP_CODE) == APITask.OPERATION_ATTEND_EVENT
                    && result.getData().getInt(APITask.RESULT_PARAM_RESULT) == APITask.RESULT_VALUE_SUCCESS) {
                // Only an attend operation that succeeded offers sharing.
                DialogsCreator.showShareDialogOrToast(getActivity(), event);
            }

            // Only marked locally, events are not downloaded again
            event.setImIn(true);
        } else {
            // Event was not attended. Inform user
            Toast toast = Toast.makeText(getActivity(), R.string.popup_error_not_attending_event,
                    Toast.LENGTH_SHORT);
            toast.show();
        }

        // Redraws so a marked event loses its attend button and switches background.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Download events of the given mode, and adds them to the list of events
     * This doesn't cache the downloaded events. This is done in onPostExecute
     */
    private class DownloadEventsTask extends AsyncTask<Void, Void, Void> {
        // Filled in the background; only onPostExecute, on the main thread, makes it mEvents.
        private ArrayList<Event> mDownloaded;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Starts empty on every run, so a download that throws leaves an empty list for
            // onPostExecute.
            mDownloaded = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // mine chooses between getMyEvents and getEvents, and the date word is passed
                // through Filter.
                boolean mine = false;
                if (mMode == MODE_MINE) mine = true;
                String date;
                switch (mDate) {
                    case EventsListFragment.DATE_WEEK:
                        date = "week";
                        break;
                    case EventsListFragment.DATE_TODAY:
                        date = "today";
                        break;
                    case EventsListFragment.DATE_ALL:
                        date = "all";
                        break;
                    // Unknown date values fall back to all.
                    default:
                        date = "all";
                }
                if (mine) {
                    mDownloaded = ((MyActivity) getActivity()).getAPI().getMyEvents(getActivity(),
                            new Filter(getActivity()).getInstance(date));
                } else {
                    mDownloaded = ((MyActivity) getActivity()).getAPI().getEvents(getActivity(),
                            new Filter(getActivity()).getInstance(date));
                }
            } catch (Exception e) {
                // A thrown call leaves mDownloaded empty, so onPostExecute also takes its error
                // branch; the runOnUiThread call is needed because doInBackground runs off the
                // main thread.
                Log.e(TAG, "exception");
                e.printStackTrace();
                // The fragment may have been detached during the download, so getActivity can be
                // null.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorLayout(R.string.error_no_events);
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mEvents = mDownloaded;
            // Both refresh indicators stop whatever the outcome.
            mSpinner.setVisibility(View.GONE);
            mSwipeLayout.setRefreshing(false);
            mSwipeTextLayout.setRefreshing(false);
            if (mEvents != null && mEvents.size() != 0) {
                // The adapter's ImageLoader needs the activity at construction, so view work is
                // skipped once the fragment is detached.
                if (getActivity() != null) {
                    // A fresh adapter is built for each successful download.
                    mAdapter = new EventsAdapter();
                    mListView.setAdapter(mAdapter);
                    mListView.setVisibility(View.VISIBLE);
                    hideErrorLayout();

                    // Cache result
                    if (mMode == MODE_ALL) {
                        ((MyActivity) getActivity()).setCachedEvents(mPosition, mEvents);
                    }
                }
            } else {
                Log.e(TAG, "mEvents null or empty");
                // An empty my-events result gets its own message, different from an empty
                // all-events list.
                if (mMode == MODE_MINE) {
                    showErrorLayout(R.string.error_not_attending_events);
                } else {
                    showErrorLayout(R.string.error_no_events);
                }
                // INVISIBLE hides the list but keeps its layout space.
                mListView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Adapter for the event list, backed by the fragment's list of events
     */
    private class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {
        public ImageLoader imageLoader = new ImageLoader(getActivity().
                getApplicationContext());

        public EventsAdapter() {
            super();
        }

        /**
         * Note that this returns the event from the MAIN list of events, from which this adapter items are based
         */
        public Event getEventByID(String id) {
            // Linear scan over getEvents by id; returns null when no event matches.
            for (Event e : getEvents()) {
                if (e.getId().equals(id)) return e;
            }
            return null;
        }

        public Event getItem(int position) {
            return mEvents.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_event, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Listeners are set again on every bind because holders are reused for other
            // positions; each click reads getItem(position) when it happens.
            Event event = getItem(position);

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the tapped event to the event screen as a parcelable extra and starts
                    // it for a result under ACTIVITY_CODE_EVENT.
                    Intent intent = new Intent(getActivity(), ActivityHostingEventFragment.class);
                    intent.putExtra(EventFragment.EXTRA_PARAM_EVENT, getItem(position));
                    getActivity().startActivityForResult(intent, ACTIVITY_CODE_EVENT);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                }
            });

            // SET BUTTON
            if (!event.getImIn()) {
                // Attended events get the divider background; the attend button hides for them and
                // also whenever attending is disabled.
                holder.view.setBackgroundResource(R.drawable.background_clickable_light_primary);
            } else {
                holder.view.setBackgroundResource(R.color.divider_color);
            }
            if (event.getImIn() || !event.attendEnabled()) {
                holder.button.setVisibility(View.GONE);
            } else {
                holder.button.setVisibility(View.VISIBLE);
            }
            // The attendee count shows only from 10 up: 9 hides it, 10 shows "10" followed by the
            // attendees string.
            if (event.getAttendees() < 10) {
                holder.attendees.setVisibility(View.GONE);
            } else {
                holder.attendees.setVisibility(View.VISIBLE);
            }

            holder.title.setText(event.getTitle());
            holder.subtitle.setText(event.getDateString(getActivity()));
            holder.location.setText(event.getLocation());
            holder.attendees.setText(event.getAttendees() + " " + getResources().getString(R.string.attendees));

            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the event id in a Message; APITask reports back to this fragment
                    // through onTaskEnded.
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString(APITask.PARAM_EVENT_ID, getItem(position).getId());
                    msg.setData(data);
                    new APITask(getActivity(), ((MyActivity)getActivity()).getAPI(), APITask.OPERATION_ATTEND_EVENT, msg,
                            EventsListFragment.this).execute();
                }
            });

            // An empty URL hides the image but keeps its space; otherwise Picasso loads it into
            // the row.
            if (!event.getImageURL().equals("")) {
                holder.image.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(event.getImageURL()).into(holder.image);
            } else {
                holder.image.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // The adapter is only built once mEvents is set.
            return mEvents.size();
        }

        /**
         * Holds the row's views, looked up once per inflated row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView title, subtitle, attendees, location;
            public Button button;
            public ImageView image;
            public View view;
            public ViewHolder(View v) {
                super(v);
                title = (TextView) v.findViewById(R.id.textview_title);
                subtitle = (TextView) v.findViewById(R.id.textview_subtitle);
                attendees = (TextView) v.findViewById(R.id.textview_attendees);
                location = (TextView) v.findViewById(R.id.textview_location);
                button = (Button) v.findViewById(R.id.button_imin);
                image = (ImageView) v.findViewById(R.id.imageview);
                view = v.findViewById(R.id.layout);
            }
        }
    }

}
