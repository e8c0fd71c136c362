package com.valtevik.moviequotes.Functions;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application class; it holds the one analytics tracker of the app.
 */
public class Analytics extends Application {

    private Tracker mTracker;

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(Constants.TRACKING_ID);
        }
        return mTracker;
    }
}
