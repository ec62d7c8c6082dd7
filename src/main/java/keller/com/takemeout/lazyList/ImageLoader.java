/*
 * Keeps no state: the constructor ignores its context and the class has no other members.
 */
package keller.com.takemeout.lazyList;

import android.content.Context;

/**
 * Image loader of the events list. The rows' images are loaded by Picasso.
 */
public class ImageLoader {

    public ImageLoader(Context context) {
    }
}
