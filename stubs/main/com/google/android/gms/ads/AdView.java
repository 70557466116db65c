package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** Stand-in for Google Mobile Ads' banner: a plain view that keeps its unit id and size; no ad server. */
public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    /**
     * Only logs; the real loadAd throws without a unit id and size.
     */
    public void loadAd(AdRequest request) {
        android.util.Log.i("AdMob", "Banner " + adUnitId + " loaded");
    }
}
