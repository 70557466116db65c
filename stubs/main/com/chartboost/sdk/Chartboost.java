/*
 * No server is contacted here: cacheInterstitial succeeds or fails at once, where the real SDK
 * loads ads over the network and reports later.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Chartboost SDK, with no ad server: caching an interstitial succeeds at once
 * unless a test has set noAdAvailable. Starting the SDK starts with nothing cached or showing.
 * With no delegate set, no events are sent.
 */
public final class Chartboost {
    private static final String TAG = "Chartboost";
    /** Set by a test: no ad can be had. */
    public static boolean noAdAvailable;
    private static String appId;
    private static String appSignature;
    private static ChartboostDelegate delegate;
    private static final Set<String> cached = new HashSet<>();
    private static String showing;

    public static void startWithAppId(Activity activity, String id, String signature) {
        appId = id;
        appSignature = signature;
        cached.clear();
        showing = null;
        Log.i(TAG, "Started with app id " + appId);
    }

    public static void onCreate(Activity activity) {}
    public static void onStart(Activity activity) {}
    public static void onPause(Activity activity) {}
    public static void onResume(Activity activity) {}
    public static void onStop(Activity activity) {}
    public static void onDestroy(Activity activity) {}

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void cacheInterstitial(String location) {
        if (noAdAvailable) {
            if (delegate != null) delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
        } else {
            cached.add(location);
            if (delegate != null) delegate.didCacheInterstitial(location);
        }
    }

    public static boolean hasInterstitial(String location) {
        return cached.contains(location);
    }

    public static void showInterstitial(String location) {
        // An uncached location shows nothing here; the real SDK would fetch one first.
        if (cached.remove(location)) {
            showing = location;
            Log.i(TAG, "Showing interstitial " + location);
            if (delegate != null) delegate.didDisplayInterstitial(location);
        }
    }

    /** Closes an interstitial that is showing; false when none is. */
    public static boolean onBackPressed() {
        if (showing == null) return false;
        String location = showing;
        showing = null;
        if (delegate != null) {
            delegate.didDismissInterstitial(location);
            delegate.didCloseInterstitial(location);
        }
        return true;
    }
}
