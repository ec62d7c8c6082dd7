/*
 * Test-run entry point. It prints each drawer row's text, marking the row whose background colour
 * equals highlight_color as selected, then every text shown in the container.
 */
package keller.com.takemeout;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app: the stub server on the sample data, and MyActivity under Robolectric, the host
 * here; prints what its screen shows.
 */
public class ShowApp extends ServerTest {

    @Override
    protected String dataFile() {
        // The sample data file is chosen at run time through the stub.data system property.
        return System.getProperty("stub.data");
    }

    @Test
    public void show() throws Exception {
        MyActivity activity = start();
        System.out.println("== Drawer");
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Rows are built fresh through the adapter with a null convertView, so each one
            // reflects the current mSection highlight.
            View row = drawer.getAdapter().getView(i, null, drawer);
            // Assumes the row background is a ColorDrawable; only the selected row's colour equals
            // highlight_color.
            boolean selected = ((ColorDrawable) row.getBackground()).getColor()
                    == activity.getResources().getColor(R.color.highlight_color);
            System.out.println(((TextView) row).getText() + (selected ? "  (selected)" : ""));
        }
        System.out.println("== Screen");
        for (String text : shown(activity.findViewById(R.id.container))) {
            System.out.println(text);
        }
    }
}
