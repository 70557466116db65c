/*
 * Receives Chartboost interstitial callbacks for AppActivity and records in adLoadFailed whether
 * the last Chartboost load failed, which steers prefetchInterstitialAd towards Chartboost or
 * AdMob. After a failure, dismissal, close or click, it asks the activity to prefetch the next ad.
 */
package zed.playerx.rollnrun_gp;

import android.util.Log;

import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class ChartBoostHelper extends ChartboostDelegate
{
    private final String TAG = "ChartBoost";
    private AppActivity app;
    /**
     * Read by AppActivity.prefetchInterstitialAd, where false selects Chartboost caching and true
     * selects an AdMob load.
     */
    public boolean adLoadFailed = false;

    public ChartBoostHelper(AppActivity appInstance)
    {
        app = appInstance;
    }

    @Override
    public void didCacheInterstitial(String location)
    {
        // A successful cache resets the flag, so later prefetches go back to Chartboost.
        adLoadFailed = false;
        Log.i(TAG, "DID CACHE INTERSTITIAL '" + (location != null ? location : "null"));
    }

    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
    {
        adLoadFailed = true;
        Log.i(TAG, "DID FAIL TO LOAD INTERSTITIAL '" + (location != null ? location : "null") + " Error: " + error.name());

        // Carry on pre-caching using AdMob
        app.prefetchInterstitialAd(null);
    }

    @Override
    public void didDismissInterstitial(String location)
    {
        Log.i(TAG, "DID DISMISS INTERSTITIAL: " + (location != null ? location : "null"));
        // Every way an ad leaves the screen triggers a prefetch, so the next show call has an ad
        // ready.
        app.prefetchInterstitialAd(null);
    }

    @Override
    public void didCloseInterstitial(String location)
    {
        Log.i(TAG, "DID CLOSE INTERSTITIAL: " + (location != null ? location : "null"));
        app.prefetchInterstitialAd(null);
    }

    @Override
    public void didClickInterstitial(String location)
    {
        Log.i(TAG, "DID CLICK INTERSTITIAL: " + (location != null ? location : "null"));
        app.prefetchInterstitialAd(null);
    }

    @Override
    public void didDisplayInterstitial(String location)
    {
        Log.i(TAG, "DID DISPLAY INTERSTITIAL: " + (location != null ? location : "null"));
    }
}
