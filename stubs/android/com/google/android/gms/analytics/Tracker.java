/*
 * Stand-in for Google Analytics' tracker, which no registry serves: it sends nothing and logs
 * each hit, with the screen name set at that time.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String mScreenName;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", hit.get("type") + ": " + mScreenName);
    }
}
