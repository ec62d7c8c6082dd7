/*
 * At process start, picks the API host from a system property before any call is made, then
 * initialises the Facebook SDK. The tracker is created lazily on first request and shared
 * afterwards.
 */
package keller.com.takemeout;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.Tracker;

import keller.com.takemeout.network.http.Config;

/**
 * Sets the API address, starts the Facebook SDK and holds the analytics tracker.
 */
public class TakeMeOutApp extends Application {

    /**
     * System property naming the API host (and port); Config.API_PROD when unset.
     */
    public static final String SETTING_API = "takemeout.api";

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Setting the system property points every later API call at another host; without it,
        // Config.API_PROD is used.
        Config.setAPI(System.getProperty(SETTING_API, Config.API_PROD));
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    public static AdRequest getAdRequest() {
        // Builds a new request on every call; nothing is cached.
        return new AdRequest.Builder().build();
    }

    /**
     * synchronized so that two threads asking at the same moment receive the same Tracker
     * instance.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
