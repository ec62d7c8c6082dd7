/*
 * Sets up a fragment's own toolbar as the activity's action bar; the toolbar must be set first,
 * because the title is applied to the bar that setSupportActionBar has just installed.
 */
package keller.com.takemeout.utils;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class FragmentUtils {

    /**
     * Makes the fragment's toolbar the activity's action bar, with the given title.
     */
    public static void setToolBar(Toolbar toolbar, AppCompatActivity activity, String title) {
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setTitle(title);
    }
}
