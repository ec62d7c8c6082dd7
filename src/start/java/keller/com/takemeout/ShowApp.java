package keller.com.takemeout;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: MyActivity under Robolectric, the host here, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowApp {

    @Test
    public void show() throws InterruptedException {
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);
        View screen = activity.findViewById(R.id.container);
        for (int i = 0; i < 100 && showsSpinner(screen); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== Drawer");
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            boolean selected = row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row
                    .getBackground()).getColor() == activity.getResources().getColor(R.color.highlight_color);
            System.out.println(((TextView) row).getText() + (selected ? "  (selected)" : ""));
        }
        System.out.println("== Screen");
        print(screen);
    }

    private static boolean showsSpinner(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof ProgressBar) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsSpinner(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prints each shown text, one per line, and a blank line after each list row.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                // Of the pager's pages only the shown one.
                if (!(view instanceof ViewPager) || child.getLeft() == view.getScrollX()) {
                    print(child);
                }
            }
        }
        if (view.getId() == R.id.layout) {
            System.out.println();
        }
    }
}
