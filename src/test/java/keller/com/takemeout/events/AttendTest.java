/*
 * Tests attending an event from a list row's button and from the event screen, and the follow-up
 * dialog that shares a link and can be turned off. Stopping the stub server makes the attend
 * request fail, which produces the failure toast. sharedUrl and waitForToast poll the main looper
 * through waitFor until the dialog or toast exists, because both appear only after the request
 * returns.
 */
package keller.com.takemeout.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;

import java.util.Arrays;
import java.util.concurrent.Callable;

import keller.com.takemeout.MyActivity;
import keller.com.takemeout.R;
import keller.com.takemeout.ServerTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AttendTest extends ServerTest {

    /**
     * Waits for the share dialog and returns the URL its share button holds.
     */
    static String sharedUrl() throws Exception {
        // Polls because the dialog opens only once the attend request has completed.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("You're in!", shadowOf(dialog).getTitle());
        ShareButton button = (ShareButton) dialog.findViewById(R.id.share_button);
        // Assumes the share content is link content; the returned URL is what the dialog would
        // share.
        return ((ShareLinkContent) button.getShareContent()).getContentUrl().toString();
    }

    static void waitForToast() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
    }

    static View weekRow(MyActivity activity, int row) {
        // The row is a child index of the list view, so it counts visible rows rather than adapter
        // positions.
        return tab(activity, EventsListsPagerFragment.POS_WEEK).getListView().getChildAt(row);
    }

    @Test
    public void aRowsButtonAttendsOrToastsTheFailure() throws Exception {
        MyActivity activity = start();
        // With the server down, the next attend request fails.
        server.stop();
        weekRow(activity, 0).findViewById(R.id.button_imin).performClick();
        waitForToast();
        assertEquals(activity.getString(R.string.popup_error_not_attending_event), ShadowToast.getTextOfLatestToast());
        // After the failure the button stays visible, so the user can try again.
        assertEquals(View.VISIBLE, weekRow(activity, 0).findViewById(R.id.button_imin).getVisibility());

        // A new server on the same port serves the request; the @After method stops this new one.
        startServer();
        weekRow(activity, 0).findViewById(R.id.button_imin).performClick();
        assertEquals("https://example.org/jazz", sharedUrl());
        // A successful attend hides the row's button.
        assertEquals(View.GONE, weekRow(activity, 0).findViewById(R.id.button_imin).getVisibility());
    }

    @Test
    public void theEventScreensButtonAttendsOnceAndTheListsFollow() throws Exception {
        MyActivity activity = start();
        // Pausing and stopping mimics the list going to the background while the event screen is
        // in front; restart and resume later bring it back.
        controller.pause().stop();
        Intent request = EventScreenTest.tapRow(activity, 0);
        ActivityHostingEventFragment screen = EventScreenTest.show(request);
        View imIn = screen.findViewById(R.id.textview_imin);
        imIn.performClick();
        assertEquals("https://example.org/jazz", sharedUrl());
        ShadowDialog.getLatestDialog().dismiss();
        // Index 4 is the attend text's place on the event screen, after title, date, address and
        // attendees.
        assertEquals("You're in!", EventScreenTest.texts(screen).get(4));
        // Once attended, the view loses its click listener, so the user can attend only once.
        assertFalse(imIn.hasOnClickListeners());

        screen.onBackPressed();
        // Hands the screen's result intent to the list activity, as the system would on return.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        controller.restart().resume();
        waitUntilLoaded(activity);
        assertFalse(rows(activity, EventsListsPagerFragment.POS_WEEK).subList(0, 5).contains("I'm in"));
        drawerClick(activity, MyActivity.SECTION_MY_EVENTS);
        // The My events section now lists both attended events.
        assertTrue(shown(activity.findViewById(R.id.container)).containsAll(Arrays.asList("Jazz night", "City run")));
    }

    @Test
    public void theDialogSharesTheAppLinkAndCanBeTurnedOff() throws Exception {
        // Opened by id, so the event comes from the server data.
        ActivityHostingEventFragment screen = EventScreenTest.showId("f1", "Talk 1");
        screen.findViewById(R.id.textview_imin).performClick();
        // For this event the dialog shares the app link string rather than an event URL.
        assertEquals(screen.getString(R.string.app_link), sharedUrl());
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_show_no_more)).setChecked(true);
        ShadowDialog.getLatestDialog().dismiss();

        // Clears the latest dialog, so the null check below only passes if no new dialog opens.
        ShadowDialog.reset();
        screen = EventScreenTest.showId("f2", "Talk 2");
        screen.findViewById(R.id.textview_imin).performClick();
        waitForToast();
        // With the dialog turned off, a toast confirms attendance instead.
        assertEquals(screen.getString(R.string.popup_attending_event), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
