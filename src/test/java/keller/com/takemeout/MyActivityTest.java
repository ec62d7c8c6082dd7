/*
 * Checks that the main activity opens with the navigation drawer listing its four sections and the
 * tab strip showing Week, Today and All. It joins each row's or tab's text with ";" and compares
 * the result against one expected string.
 */
package keller.com.takemeout;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    @Test
    public void startsWithTheDrawerAndTheEventTabs() {
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        String rows = "";
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Passing null as convertView makes the adapter build a fresh row; the cast requires
            // each drawer row to be a bare TextView.
            rows += ((TextView) drawer.getAdapter().getView(i, null, drawer)).getText() + ";";
        }
        assertEquals("Events;My events;City;Tags;", rows);
        // The first child of the tabs view is taken as the strip holding one TextView per tab, in
        // display order.
        LinearLayout tabs = (LinearLayout) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        String titles = "";
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles += ((TextView) tabs.getChildAt(i)).getText() + ";";
        }
        assertEquals("Week;Today;All;", titles);
    }
}
