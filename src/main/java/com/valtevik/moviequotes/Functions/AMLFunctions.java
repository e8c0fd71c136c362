package com.valtevik.moviequotes.Functions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Locale;

/**
 * Ads, highlighting and sharing helpers shared by the screens.
 */
public class AMLFunctions {

    public void showBannerAd(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads an interstitial and shows it as soon as it has loaded.
     */
    public void showInterstitialAd(Activity activity) {
        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(Constants.INTERSTITIAL_AD_UNIT_ID);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Marks every occurrence of query in text, case aside. A null or empty query leaves the text
     * as it is.
     */
    public CharSequence setHighLight(String text, String query) {
        if (text == null || query == null || query.isEmpty())
            return text;

        SpannableString highlighted = new SpannableString(text);
        String lowerText = text.toLowerCase(Locale.ROOT);
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        for (int i = lowerText.indexOf(lowerQuery); i >= 0; i = lowerText.indexOf(lowerQuery, i + lowerQuery.length())) {
            highlighted.setSpan(new BackgroundColorSpan(Color.YELLOW), i, i + lowerQuery.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return highlighted;
    }

    public Intent createShareIntent(String body) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
        return sharingIntent;
    }
}
