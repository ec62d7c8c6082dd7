package keller.com.takemeout.utils.dialogs;

import android.content.Context;
import android.widget.Toast;

/**
 * Creates toasts
 */
public class Toasts {

    /**
     * Toast with info text
     *
     * @param context The context to show the toast with
     * @param info The text to show
     */
    public static void showInfoToast(Context context, String info) {
        // Uses the short duration. Call from the main thread, since a toast needs a Looper.
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
    }
}
