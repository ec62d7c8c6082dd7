/*
 * Hosts an EventFragment filling the activity's content area, built from a whole Event in the
 * launching intent or else from an event id string. On back or up navigation it hands the
 * fragment's current event back to the caller as a RESULT_OK result and finishes with a slide
 * animation, which is why the fragment reference is kept.
 */
package keller.com.takemeout.events;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import keller.com.takemeout.R;
import keller.com.takemeout.TakeMeOutActivity;
import keller.com.takemeout.model.Event;

public class ActivityHostingEventFragment extends TakeMeOutActivity {

    /**
     * Extra key under which the caller finds the returned event in the result intent.
     */
    public static final String RESULT_EVENT = "event";

    private EventFragment frag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation. After a restore, the fragment manager
        // re-attaches the existing fragment itself, and frag is looked up again.
        if (savedInstanceState == null) {

            Event event = getIntent().getParcelableExtra(EventFragment.EXTRA_PARAM_EVENT);
            // A passed event takes priority; otherwise the id extra is used, which may itself be
            // null.
            frag = (event != null) ? EventFragment.newInstance(event) : EventFragment.newInstance(
                    getIntent().getStringExtra(EventFragment.EXTRA_PARAM_EVENT_ID));

            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, frag)
                    .commit();
        } else {
            frag = (EventFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()){
            case android.R.id.home:
                // Routing the up arrow through onBackPressed makes both exits return the same
                // result.
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        //return the current state of the event to the caller
        Intent resultIntent= new Intent();
        // The event returned is the fragment's live copy, so a successful attend made here is
        // reflected.
        resultIntent.putExtra(RESULT_EVENT, frag.getEvent());
        setResult(RESULT_OK, resultIntent);
        finish();
        overridePendingTransition(
                R.anim.left_slide_in,
                R.anim.right_slide_out);
    }
}
