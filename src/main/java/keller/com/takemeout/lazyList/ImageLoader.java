package keller.com.takemeout.lazyList;

import android.content.Context;

/**
 * Image loader of the events list. The rows' images are loaded by Picasso.
 */
public class ImageLoader {
    private Context mContext;

    public ImageLoader(Context context) {
        mContext = context;
    }
}
