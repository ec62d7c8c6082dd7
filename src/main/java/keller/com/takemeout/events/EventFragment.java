/*
 * Renders one event in a collapsing app bar layout and starts the actions it offers: attending,
 * sharing and opening its address in a maps app. Creation goes through one of the two factories;
 * onCreate reads the arguments and, when only an id exists, starts an APITask whose reply arrives
 * in onTaskEnded. onCreateView wires the views and calls populateLayout with null, and every reply
 * later calls populateLayout again with the reply, so mEvent is the shared state that rendering
 * and all click handlers read. A confirmation dialog's positive answer comes back through
 * positiveButtonClicked, and the app bar's collapse offset decides whether sharing is offered by
 * the floating button or the menu item.
 */
package keller.com.takemeout.events;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import keller.com.takemeout.R;
import keller.com.takemeout.TakeMeOutApp;
import keller.com.takemeout.model.Event;
import keller.com.takemeout.network.API;
import keller.com.takemeout.network.tasks.APITask;
import keller.com.takemeout.network.tasks.TaskListener;
import keller.com.takemeout.utils.dialogs.ConfirmationDialogHolder;
import keller.com.takemeout.utils.dialogs.DialogsCreator;
import keller.com.takemeout.utils.dialogs.Toasts;

/**
 * Shows one event, either passed in whole or fetched by id, and updates itself from server replies
 * for fetching (OPERATION_GET_EVENT) and attending (OPERATION_ATTEND_EVENT).
 */
public class EventFragment extends Fragment implements TaskListener,
        ConfirmationDialogHolder {

    /**
     * Argument key for a whole event; the hosting activity reads its intent extras with these same
     * keys.
     */
    public static final String EXTRA_PARAM_EVENT = "event";
    public static final String EXTRA_PARAM_EVENT_ID = "eventId";
    private static final String TAG = "EventFragment";
    /**
     * Passed to the confirmation dialog; positiveButtonClicked ignores the id, since this is the
     * only dialog shown.
     */
    private static final int DIALOG_ID_SEARCH_ADDRESS = 0;
    /**
     * Null until passed in or fetched; getEvent exposes it to the hosting activity.
     */
    private Event mEvent;
    private String mEventId;
    private TextView mErrorTextView;
    private TextView mTitleTextView;
    private TextView mDescriptionTextView;
    private ImageView mImage;
    private TextView mImInTextView;
    private TextView mAddressTextView;
    private TextView mDateTextView;
    private TextView mAttendeesTextView;
    private ProgressBar mProgressBar;
    private View mDegradedView;
    private ImageView mShareButton;
    /**
     * Null until onCreateOptionsMenu runs, which is why the offset listener checks it before
     * toggling.
     */
    private MenuItem mShareMenuItem;

    /**
     * Stores only the id, so onCreate fetches the event from the server.
     */
    public static EventFragment newInstance(String eventId){
        EventFragment fragment = new EventFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_PARAM_EVENT_ID, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the whole event, so it renders at once with no server call.
     */
    public static EventFragment newInstance(Event event){
        EventFragment fragment = new EventFragment();

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_PARAM_EVENT, event);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        mEvent = arguments.getParcelable(EXTRA_PARAM_EVENT);

        // When a full event is present its own id is used and the id argument is ignored.
        if(mEvent != null){
            mEventId = mEvent.getId();
        }
        else {
            /*try to get the event id and fetch the event from the server */
            mEventId = arguments.getString(EXTRA_PARAM_EVENT_ID);
            // With neither event nor id nothing is requested, and the layout stays in its
            // not-loaded state.
            if(mEventId != null) {
                /*call to the server in order to fetch the event
                 */
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString(APITask.PARAM_EVENT_ID, mEventId);
                msg.setData(data);
                // The reply reaches onTaskEnded with OPERATION_GET_EVENT, and the fetched event is
                // under RESULT_PARAM_EVENT.
                new APITask(getActivity(),
                        new API(getActivity()),
                        APITask.OPERATION_GET_EVENT,
                        msg,
                        this).execute();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_share, menu);
        // Kept so the app bar listener can show it only while the bar is collapsed.
        mShareMenuItem = menu.findItem(R.id.menu_item_share);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.menu_item_share) {
            // The press counts as handled even when there is no event yet and nothing is shared.
            if (mEvent != null) startActivity(Intent.createChooser(prepareShareIntent(), getString(R.string.share)));
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_event, container,false);

        AdView adView = (AdView)v.findViewById(R.id.adView);
        adView.loadAd(TakeMeOutApp.getAdRequest());

        // Without this call onCreateOptionsMenu would not be called, and the share item would
        // never exist.
        setHasOptionsMenu(true);

        mErrorTextView = (TextView)v.findViewById(R.id.textview_error);

        //obtain all views references
        mTitleTextView = (TextView)v.findViewById(R.id.textview_title);
        mDescriptionTextView = (TextView)v.findViewById(R.id.textview_description);
        mImage = (ImageView)v.findViewById(R.id.imageview);
        mImInTextView = (TextView)v.findViewById(R.id.textview_imin);
        mAddressTextView = (TextView)v.findViewById(R.id.text_view_address);
        mDateTextView = (TextView)v.findViewById(R.id.text_view_date);
        mAttendeesTextView = (TextView)v.findViewById(R.id.text_view_attendees);
        mDegradedView = v.findViewById(R.id.degraded);
        mProgressBar = (ProgressBar)v.findViewById(R.id.loading);
        mShareButton = (ImageView)v.findViewById(R.id.image_view_share);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEvent != null) startActivity(Intent.createChooser(prepareShareIntent(), getString(R.string.share)));
            }
        });


        //toolbar
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar);
        // The toolbar is optional in the layout; when present, its up arrow reaches the hosting
        // activity's home handling.
        if (toolbar != null) {
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }



        CollapsingToolbarLayout collap = (CollapsingToolbarLayout) v.findViewById(R.id.collapsing_tool_bar);
        // The collapsing layout's own title is disabled because the listener below sets the action
        // bar title instead.
        collap.setTitleEnabled(false);

        AppBarLayout barLayout = (AppBarLayout) v.findViewById(R.id.app_bar_layout);
        barLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
               // The bar is fully collapsed once the offset's absolute value reaches the scroll
               // range, e.g. offset -300 with range 300. Then the title (empty while the event
               // loads) and share menu item show and the floating share button hides.
               if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()){
                   ((AppCompatActivity)getActivity()).getSupportActionBar()
                           .setTitle(mEvent != null ? mEvent.getTitle() : "");
                   if(mShareMenuItem != null) {
                       mShareMenuItem.setVisible(true);
                   }
                   mShareButton.setVisibility(View.INVISIBLE);
               }
                else {
                   ((AppCompatActivity)getActivity()).getSupportActionBar()
                           .setTitle("");
                   if(mShareMenuItem != null) {
                       mShareMenuItem.setVisible(false);
                   }
                       mShareButton.setVisibility(View.VISIBLE);
               }
            }
        });

        //populate layout from the beggining
        populateLayout(null);

        return v;
    }

    @Override
    public void onTaskEnded(Message result) {
        //get the event
        if (result != null && result.getData().
                getInt(APITask.RESULT_PARAM_OP_CODE)
                == APITask.OPERATION_GET_EVENT) {
            // The fetched event replaces mEvent; if the reply lacks it, mEvent becomes null and
            // the layout stays unloaded.
            mEvent = result.getData().getParcelable(APITask.RESULT_PARAM_EVENT);
        }
        //get confirmation of attend
        else if (result != null && result.getData().
                getInt(APITask.RESULT_PARAM_OP_CODE)
                == APITask.OPERATION_ATTEND_EVENT &&
                result.getData().getInt(APITask.RESULT_PARAM_RESULT) == APITask.RESULT_VALUE_SUCCESS) {
            //if i'm in show the dialog
            DialogsCreator.showShareDialogOrToast(getActivity(), mEvent);
        }
        // Runs for every reply, including null and failed ones; a failed attend takes
        // populateLayout's image-loading branch.
        populateLayout(result);
    }

    @Override
    public void positiveButtonClicked(int dialogId) {
        //open the address in google maps
        // Create a Uri from an intent string. Use the result to create an Intent.
        Uri gmmIntentUri = Uri.parse("geo:"+ mEvent.getLatitudeSearching(getActivity()) +
                "," + mEvent.getLongitudeSearching(getActivity())+
                "?q=" + mEvent.getLocation()+", "+mEvent.getCity());

        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
// Make the Intent explicit by setting the Google Maps package
        mapIntent.setPackage("com.google.android.apps.maps");

// Attempt to start an activity that can handle the Intent
        if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    @Override
    public void negativeButtonClicked(int dialogId) {

    }



    /**
     * Reads mEvent, so it needs a loaded event: its callers share nothing while none is loaded.
     */
    private Intent prepareShareIntent() {
        // The body is share_text, a space and the title, then a new line with more_info, in and
        // app_link joined by single spaces; the subject is fixed.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getString(R.string.share_text)+" "+mEvent.getTitle()+"\n"
                +getString(R.string.more_info)+" "+
                getString(R.string.in)+" "+
                getString(R.string.app_link);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Take me out!");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        return sharingIntent;
    }

    /**
     * Read by the hosting activity when it returns its result, so it includes the locally set
     * attended flag.
     */
    public Event getEvent() {
        return mEvent;
    }

    /**
     * Draws mEvent into the views, using result only to tell whether an attend just succeeded;
     * with no event it hides the address and returns early.
     */
    private void populateLayout(Message result) {
        if (mEvent != null) {
            if (result != null && result.getData().
                    getInt(APITask.RESULT_PARAM_OP_CODE)
                    == APITask.OPERATION_ATTEND_EVENT &&
                    result.getData().getInt(APITask.RESULT_PARAM_RESULT) == APITask.RESULT_VALUE_SUCCESS) {
                // A successful attend only flips the flag and skips reloading the cover image
                // already shown.
                mEvent.setImIn(true);
            } else {
                //otherwise load the cover image
                if(!mEvent.getCoverImageURL().equals("")) {
                    Picasso.with(getActivity())
                            .load(mEvent.getCoverImageURL())
                            .tag(getActivity())
                            .fit()
                            .into(mImage, new onImageLoaded());
                }
            }
            //make errorText invisible
            mErrorTextView.setVisibility(View.GONE);
            mTitleTextView.setText(mEvent.getTitle());
            // Two trailing new lines leave blank space below the description text.
            mDescriptionTextView.setText(mEvent.getDescription()+"\n\n");

            // Events with attending disabled hide the button entirely.
            if(!mEvent.attendEnabled()) {
                mImInTextView.setVisibility(View.GONE);
            }
            else {
                if (mEvent.getImIn()) {
                    mImInTextView.setText(R.string.button_imin_already);
                    mImInTextView.setBackgroundResource(R.color.text);
                    // Removing the listener stops a second attend request for an event already
                    // joined.
                    mImInTextView.setOnClickListener(null);
                }
                else {
                    // Sends OPERATION_ATTEND_EVENT. On success, onTaskEnded marks the event attended and
                    // redraws.
                    mImInTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString(APITask.PARAM_EVENT_ID, mEvent.getId());
                            msg.setData(data);
                            new APITask(getActivity(),
                                    new API(getActivity()),
                                    APITask.OPERATION_ATTEND_EVENT,
                                    msg, EventFragment.this).execute();
                        }
                    });
                }
            }
            // The address shows only for a non-empty location; a tap then tries exact coordinates,
            // then searched ones through a confirmation dialog, then an info toast.
            if(mEvent.getLocation() != null && !mEvent.getLocation().equals("")) {
                mAddressTextView.setVisibility(View.VISIBLE);
                mAddressTextView.setText(mEvent.getLocation());
                mAddressTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!mEvent.getLongitude().isNaN() && !mEvent.getLatitude().isNaN()) {
                            // For example latitude 40.4, longitude -3.7 and location Plaza give
                            // geo:40.4,-3.7?q=40.4, -3.7(Plaza), pinning the point with the
                            // location as its label.
                            Uri gmmIntentUri = Uri.parse("geo:" +
                                    mEvent.getLatitude() + "," +
                                    mEvent.getLongitude() + "?q=" +
                                    mEvent.getLatitude() + ", " +
                                    mEvent.getLongitude() + "(" +
                                    mEvent.getLocation() + ")");
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivity(mapIntent);
                            }
                        }
                        else if (!mEvent.getLatitudeSearching(getActivity()).isNaN() &&
                                !mEvent.getLongitudeSearching(getActivity()).isNaN()){
                            DialogsCreator.showConfirmationDialog(getActivity(),
                                    EventFragment.this,
                                    DIALOG_ID_SEARCH_ADDRESS,
                                    getString(R.string.location),
                                    getString(R.string.question_search_address));
                        }
                        else {
                            Toasts.showInfoToast(getActivity(),
                                    getString(R.string.notification_address_not_found));
                        }
                    }
                });
            }
        }
        else {
            // Only the address is hidden here; the other views keep whatever the layout inflated.
            mAddressTextView.setVisibility(View.GONE);
            //the event is not loaded yet
            return;
        }
        // A null or empty date string hides the date view instead of showing blank text.
        if(mEvent.getDateString(getActivity()) != null &&
                !mEvent.getDateString(getActivity()).equals("")) {
            mDateTextView.setText(mEvent.getDateString(getActivity()));
        }
        else {
            mDateTextView.setVisibility(View.GONE);
        }
        // Counts under 10 are hidden: 9 attendees shows nothing, while 10 shows 10, a space and
        // the attendees string.
        if(mEvent.getAttendees() < 10) {
            mAttendeesTextView.setVisibility(View.GONE);
        }
        else {
            mAttendeesTextView.setText(mEvent.getAttendees() + " " + getString(R.string.attendees));
        }
    }

    /**
     * Opens EventInMapActivity with the current event under the same EXTRA_PARAM_EVENT key used
     * for arguments.
     */
    private void showMapActivity() {
        Intent intent = new Intent(getActivity(), EventInMapActivity.class);
        intent.putExtra(EXTRA_PARAM_EVENT, mEvent);
        startActivity(intent);
    }

    /**
     * Picasso completion callback for the cover image: on success it swaps the progress bar for
     * the degraded view, and on error it leaves both unchanged.
     */
    private class onImageLoaded implements Callback {

        @Override
        public void onSuccess() {
            mDegradedView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onError() {

        }
    }
}
