/*
 * Hosts the Cocos2d-x game and serves the requests that native game code sends through
 * AndroidNDKHelper, where each public method takes a JSONObject of parameters. These requests
 * drive AdMob banners, Chartboost or AdMob interstitials, Flurry event logging, Google Play
 * billing, rating prompts and a local reminder notification. Lifecycle callbacks are forwarded to
 * the Chartboost and Flurry SDKs, and window focus changes pause or resume the GL view. Ad and
 * billing objects are created by the init methods and cleared by the release methods, so a
 * feature's init call has to come before its show, prefetch, purchase or restore calls.
 */
package zed.playerx.rollnrun_gp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * The banner that show, hide and release act on. It is null until initBannerAdLib succeeds and
     * becomes null again after releaseBannerAdLib.
     */
    private View adBanner;
    /**
     * Set by initInterstitialAdLib. Its adLoadFailed flag decides which ad network
     * prefetchInterstitialAd asks for the next interstitial.
     */
    ChartBoostHelper cbDelegate;

    /**
     * Null until initIAPLib runs and again after releaseIAPLib; onActivityResult checks for null
     * before delegating to it.
     */
    GPBillingHandler gpBilling;

	/**
	 * Pins the banner to the top of the content frame, stretched to full width and only as tall as
	 * its content.
	 */
	private final FrameLayout.LayoutParams adBanner_layout_params = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity as the receiver of native calls, so requests from game code land
        // on the public JSONObject methods below.
        AndroidNDKHelper.SetNDKReciever(this);

        AppRater.app_launched(getApplicationContext());
        FlurryAgent.setLogEnabled(false);
        // Flurry is started here in onCreate; initAnalyticsLib only writes a log line.
        FlurryAgent.init(this, getString(R.string.FlurryAppID));

        // Configure the Chartboost SDK
        Chartboost.startWithAppId(this, getString(R.string.ChartboostAppId), getString(R.string.ChartboostAppSignature));
        Chartboost.onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Flurry session runs from onStart until the matching onEndSession in onStop.
        FlurryAgent.onStartSession(getContext());
        Chartboost.onStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Chartboost.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Chartboost.onResume(this);
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(getContext());
        super.onStop();
        Chartboost.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Chartboost.onDestroy(this);
    }

    // Lets the billing handler consume purchase results before the default handling
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("CandyWar-IAP", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // With no billing handler, either before initIAPLib or after releaseIAPLib, every result
        // goes straight to the default handling.
        if (gpBilling == null) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        else if (!gpBilling.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        else {
            Log.d("CandyWar-IAP", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Pauses GL rendering whenever the window loses focus, for example under a dialog or a
        // full-screen ad, and resumes it when focus returns.
        if (!hasFocus) {
            Cocos2dxGLSurfaceView.getInstance().onPause();
        }
        else {
            Cocos2dxGLSurfaceView.getInstance().onResume();
        }
    }

    @Override
    public void onBackPressed() {
        // If an interstitial is on screen, close it. Otherwise continue as normal
        if (!Chartboost.onBackPressed()) {
            super.onBackPressed();
        }
    }

    // Methods called from native code via NDK
    ////////////////////////////////////////////////////

    public void initBannerAdLib(JSONObject jsonObject) {
        try {
            Log.e("crash check","crash check initBannerAdLib");

            String admobBannerKey = jsonObject.getString("banner_ad_id").replaceAll("\\/","/");

            mAdView =  new AdView(this);
            mAdView.setAdUnitId(admobBannerKey);
            // SMART_BANNER lets the ad size itself to the screen width.
            mAdView.setAdSize(AdSize.SMART_BANNER);

            // Initiate a generic request to load it with an ad
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // Loading starts now, before the view is attached; showBannerAd only adds the already
            // loading view to the layout.
            mAdView.loadAd(adRequest);
            // If anything above throws, adBanner keeps its previous value, which is null on a
            // first call, so show and hide then only log.
            adBanner = mAdView; // Assign the newly initialized Admob ad object
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showBannerAd(JSONObject JSON) {
        if (adBanner != null) {
            FrameLayout gameView = (FrameLayout) findViewById(android.R.id.content);
            // The content frame is expected to hold two children without the banner and three with
            // it. The first show sees 2 and adds the banner, making 3; a repeated show sees 3 and
            // skips, so the banner is never added twice.
            if (gameView.getChildCount() == 2) {
                gameView.addView(adBanner, adBanner_layout_params);
                adBanner.setBackgroundColor(Color.TRANSPARENT);
                Log.e("Banner Ads", "Sample banner made visible here...");
            }
            Log.d("Banner Ads", "Displayed Banner of AdMob");
        } else {
            Log.e("Banner Ads", "Banner ads not initialized yet...");
        }
    }

    public void hideBannerAd(JSONObject JSON) {
        if (adBanner != null) {
            FrameLayout gameView = (FrameLayout) findViewById(android.R.id.content);
            // Removes the banner only when the count of three shows it was attached by
            // showBannerAd.
            if (gameView.getChildCount() == 3) {
                gameView.removeView(adBanner);
                Log.e("Banner Ads", "Sample banner made in-visible here...");
            }
            Log.d("Banner Ads", "Removed Banner of AdMob");
        } else {
            Log.e("Banner Ads", "Banner ads not initialized yet...");
        }
    }

    public void releaseBannerAdLib(JSONObject JSON) {
        Log.e("crash check"," NativeCallback check app activity releaseBannerAdLib");
        if (adBanner != null){
            FrameLayout gameView = (FrameLayout) findViewById(android.R.id.content);
            // The banner is detached if it is attached, and released in both cases.
            if (gameView.getChildCount() == 3) {
                gameView.removeView(adBanner);
            }
            // After this, show and hide only log that banners are not initialised until
            // initBannerAdLib runs again.
            adBanner = null;
        }
    }

    public void initInterstitialAdLib(JSONObject jsonObject) {
        try{
            // Assign Chartboost Interface Methods
            cbDelegate = new ChartBoostHelper(this);
            Chartboost.setDelegate(cbDelegate);

            String admobInterstitialAppID = jsonObject.getString("fullscreen_ad_id").replaceAll("\\/","/");
            mInterstitialAd = new InterstitialAd(this);
            // The AdMob ad unit is only configured here. Its first load happens in
            // prefetchInterstitialAd once Chartboost has reported a failure.
            mInterstitialAd.setAdUnitId(admobInterstitialAppID);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void prefetchInterstitialAd (JSONObject jsonObject){
        // adLoadFailed starts false, so Chartboost is tried first. After didFailToLoadInterstitial
        // sets it to true, AdMob loads instead until didCacheInterstitial resets it.
        if (!cbDelegate.adLoadFailed) {
            // Cache a Chartboost interstitial
            Chartboost.cacheInterstitial("Default");
        } else // Pre-cache the AdMob Interstitial ad to ready it for show.
        {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    // Show a Chartboost or AdMob interstitial, or fetch one if none is ready
    public void showInterstitialAd(JSONObject params){
        // Chartboost is checked first. If neither network has an ad ready, a prefetch starts so
        // that a later call can show one.
        if (Chartboost.hasInterstitial("Default"))
        {
            Chartboost.showInterstitial("Default");
        }
        else if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show(); }
            else {
                // Passing null is allowed because prefetchInterstitialAd never reads its argument.
                prefetchInterstitialAd(null); }
    }

    public void releaseInterstitialAdLib(JSONObject jsonObject){
        // Unregisters the Chartboost callbacks, whose prefetch would otherwise reach the released AdMob ad
        Chartboost.setDelegate(null);
        if (mInterstitialAd != null)
        {
            mInterstitialAd = null;
        }
    }

    public void initAnalyticsLib(JSONObject jsonObject){
        Log.i("initAnalyticsLib","Flurry Analytics lib initialized...!");
    }

    public void postEvent(JSONObject jsonObject){
        try {
            // A missing "eventName" key throws, the stack trace is printed, and the log line below
            // still runs.
            FlurryAgent.logEvent(jsonObject.getString("eventName"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("postEvent::CandyWar","Event posted to Flurry portal...!");
    }

    public void releaseAnalyticsLib(JSONObject jsonObject){
        Log.i("releaseAnalyticsLib","Flurry Analytics lib released....!");
    }

    /////////////////////// In App Purchases Code and Methods /////////////////////////

    public void initIAPLib(JSONObject jsonObject){
        try {
            String applicationKey = jsonObject.getString("base64EncodedPublicKey").replaceAll("\\/","/");
            Log.d("CandyWar","Initialising the IAP Library: " + applicationKey);

            gpBilling = new GPBillingHandler(this, applicationKey);
            // Initialise the Helper
            gpBilling.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void purchaseItem(JSONObject jsonObject){
        try {
            // "itemid" indexes Config.IAP_ITEMS_LIST. With seven entries (0 to 6), an itemid of 7
            // throws before any purchase starts and is caught below.
            int chosenItem = jsonObject.getInt("itemid");
            Log.d("NativeCallback::DMFrenzy", "Purchase called for item: " + Config.IAP_ITEMS_LIST[chosenItem].IAP_Product_ID);
            gpBilling.initiatePurchaseFlow(chosenItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restorePurchases(JSONObject jsonObject){
        // Sets billing up again as initIAPLib does, which queries the inventory and announces owned items
        gpBilling.releaseIAPHelper();
        gpBilling.init();
    }

    public void releaseIAPLib(JSONObject jsonObject){
        Log.e("CandyWar-IAP","Releasing IAP Library...!");
        gpBilling.releaseIAPHelper();
        gpBilling = null;
    }

    /////////// Other Methods ///////////

    public void rateMyApp(JSONObject jsonObject){
        try {
           Log.d("NativeCallback::CandyWar","rateMyApp-"+ jsonObject.getString("forceShow"));
           // parseBoolean gives true only for "true", ignoring case; any other text, such as "yes"
           // or "1", gives false.
           boolean isForceRate = Boolean.parseBoolean(jsonObject.getString("forceShow"));
           AppRater.showRateDialog(AppActivity.this, isForceRate, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerLocalPushNotification(JSONObject jsonObject){
        try {
            Intent notificationOpenIntent = new Intent(AppActivity.this, LocalPushNotificationReceiver.class);
            notificationOpenIntent.putExtra("Alert", jsonObject.getString("Alert"));
            // With a fixed request code of 0 and FLAG_UPDATE_CURRENT, each registration reuses the
            // same PendingIntent with the new Alert text, so AlarmManager replaces the pending
            // alarm instead of adding another.
            PendingIntent pendingNotificationOpenIntent = PendingIntent.getBroadcast(getApplicationContext(),0,notificationOpenIntent,PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager)   getSystemService(ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device, firing
            // Config.TIME_INTERVAL_FOR_NOTIFICATION milliseconds after now.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Config.TIME_INTERVAL_FOR_NOTIFICATION , pendingNotificationOpenIntent);
            Log.d("NativeCallback::CandyWar","Alarm registered to notify after 3 days");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getMoreGames(JSONObject jsonObject){
        Log.d("NativeCallback::CandyWar","Get More Games Menu Clicked...!");
        // The market: scheme hands the publisher search to the installed store app.
        String url = "market://search?q=pub:Sample+Games+Ltd";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }


    /**
     * Returns true only when there is an active network that reports itself connected; a null
     * NetworkInfo, meaning no network, gives false.
     */
    boolean isNetworkAvaialable(){
        boolean networkAvailability = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            networkAvailability = true;
        }
        Log.e("CandyWar::Util","is Network Available: "+ networkAvailability);
        return networkAvailability;
    }
}
