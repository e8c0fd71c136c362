package com.valtevik.moviequotes.Functions;

import android.content.Context;
import android.provider.Settings;

/**
 * App-wide settings and flags.
 */
public class Constants {

    /**
     * True for buyers only; the app has no purchase flow, so it stays false.
     */
    public static boolean isPurchased = false;

    /**
     * The interstitial is shown once per run; ActivityMovie clears this after showing it.
     */
    public static boolean showIntersitial = true;

    /**
     * Base URL of the backend that DBFunctions posts to.
     */
    public static String serverURL = "http://localhost:8080/";

    public static final String SENDER_ID = "moviequotes-sender";
    public static final String TRACKING_ID = "UA-MOVIEQUOTES-1";
    public static final String INTERSTITIAL_AD_UNIT_ID = "moviequotes-interstitial";

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
