/*
 * Drives AppActivity the way the native game does: each test sends JSON calls through
 * AndroidNDKHelper and then reads the effects from the SDK stubs, Robolectric shadows and
 * NativeGame.received. These stubs and lists are static and outlive a test, so launch clears them
 * before it builds a fresh activity.
 */
package zed.playerx.rollnrun_gp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Each job of AppActivity, called as the native game calls it. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	private ActivityController<AppActivity> controller;
	private AppActivity activity;
	private BillingService billing;

	@Before
	public void launch() throws Exception {
		billing = new BillingService();
		billing.install();
		NativeGame.received.clear();
		FlurryAgent.events.clear();
		Chartboost.noAdAvailable = false;
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
	}

	static void call(String method, String params) throws InterruptedException {
		// Builds the two-key JSON that ReceiveCppMessage parses; params is inserted as raw text,
		// so it must itself be JSON object text.
		AndroidNDKHelper.ReceiveCppMessage("{\"calling_method_name\":\"" + method + "\",\"calling_method_params\":" + params + "}");
		GameHost.settle();
	}

	/** The parameters of each message of that name that the game has received. */
	static List<String> sent(String name) throws Exception {
		List<String> params = new ArrayList<>();
		for (String json : NativeGame.received) {
			JSONObject message = new JSONObject(json);
			// Params are written back out by JSONObject, so expected strings must match its
			// output, with numbers unquoted as in PurchasedItem.
			if (message.getString("calling_method_name").equals(name)) params.add(message.get("calling_method_params").toString());
		}
		return params;
	}

	@Test
	public void nativeCallRunsOnTheUiThreadAndBadCallsRunNothing() throws Exception {
		// Sent without call, so the empty list before settling shows that ReceiveCppMessage only
		// queues the method.
		AndroidNDKHelper.ReceiveCppMessage("{\"calling_method_name\":\"postEvent\",\"calling_method_params\":{\"eventName\":\"first\"}}");
		assertTrue(FlurryAgent.events.isEmpty());
		GameHost.settle();
		assertEquals(List.of("first"), FlurryAgent.events);

		// An unknown method, non-JSON text and a postEvent without eventName add no event, and a
		// later valid call still runs.
		call("noSuchMethod", "{\"eventName\":\"x\"}");
		AndroidNDKHelper.ReceiveCppMessage("not json");
		call("postEvent", "{}");
		call("postEvent", "{\"eventName\":\"second\"}");
		assertEquals(List.of("first", "second"), FlurryAgent.events);
	}

	@Test
	public void sendMessageWithParametersReachesTheGame() throws Exception {
		AndroidNDKHelper.SendMessageWithParameters("updateCost", new JSONObject("{\"item0\":\"NA\"}"));
		assertEquals(List.of("{\"item0\":\"NA\"}"), sent("updateCost"));
	}

	@Test
	public void launchStartsTheSdksAndLifecycleDrivesSessionsAndTheGlView() {
		assertEquals("Started with app id CHARTBOOST_APP_ID", ShadowLog.getLogsForTag("Chartboost").get(0).msg);
		assertTrue(FlurryAgent.sessionOpen);
		// Focus loss pauses the GL view and focus gain resumes it; pausing and then stopping the
		// activity closes the Flurry session opened at launch.
		activity.onWindowFocusChanged(false);
		assertTrue(Cocos2dxGLSurfaceView.getInstance().isPaused());
		activity.onWindowFocusChanged(true);
		assertFalse(Cocos2dxGLSurfaceView.getInstance().isPaused());
		controller.pause().stop();
		assertFalse(FlurryAgent.sessionOpen);
	}

	@Test
	public void bannerIsAttachedOnceDetachedAndNotShownAfterRelease() throws Exception {
		FrameLayout content = activity.findViewById(android.R.id.content);
		// Two children are there before any banner; showing twice adds only one banner view,
		// hiding removes it, and after release showing adds nothing.
		call("initBannerAdLib", "{\"banner_ad_id\":\"banner\"}");
		call("showBannerAd", "{}");
		call("showBannerAd", "{}");
		assertEquals(3, content.getChildCount());
		call("hideBannerAd", "{}");
		assertEquals(2, content.getChildCount());
		call("releaseBannerAdLib", "{}");
		call("showBannerAd", "{}");
		assertEquals(2, content.getChildCount());
	}

	@Test
	public void chartboostInterstitialIsShownAndBackClosesIt() throws Exception {
		call("initInterstitialAdLib", "{\"fullscreen_ad_id\":\"full\"}");
		call("prefetchInterstitialAd", "{}");
		call("showInterstitialAd", "{}");
		// The stub caches at once, so the show logs Showing once and removes the cached ad, as
		// hasInterstitial false proves.
		assertEquals(1, ShadowLog.getLogsForTag("Chartboost").stream().filter(l -> l.msg.startsWith("Showing")).count());
		assertFalse(Chartboost.hasInterstitial("Default"));
		// The first back press closes the ad and not the activity, and the close callback makes
		// AppActivity cache again (hasInterstitial true); the second press has no ad to close and
		// finishes.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertTrue(Chartboost.hasInterstitial("Default"));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void releasedInterstitialsTakeNoLaterChartboostCallback() throws Exception {
		call("initInterstitialAdLib", "{\"fullscreen_ad_id\":\"full\"}");
		call("prefetchInterstitialAd", "{}");
		call("showInterstitialAd", "{}");
		// The failed prefetch sends a failure callback. The ad shown before is still on screen, so
		// Chartboost takes the back press, and its callbacks after releaseInterstitialAdLib must
		// not finish the activity.
		Chartboost.noAdAvailable = true;
		call("prefetchInterstitialAd", "{}");
		call("releaseInterstitialAdLib", "{}");
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void adMobInterstitialIsShownWhenChartboostHasNone() throws Exception {
		Chartboost.noAdAvailable = true;
		call("initInterstitialAdLib", "{\"fullscreen_ad_id\":\"full\"}");
		call("prefetchInterstitialAd", "{}");
		call("showInterstitialAd", "{}");
		// With Chartboost unable to load, the show falls back to AdMob, whose log names the
		// fullscreen_ad_id given at init.
		assertEquals("Showing interstitial full", ShadowLog.getLogsForTag("AdMob").get(0).msg);
	}

	@Test
	public void rateDialogForcedOpensTheStoreAndAwardsCoins() throws Exception {
		// forceShow comes as the string the game sends; forcing skips the launch and day checks,
		// so the dialog shows on a first launch.
		call("rateMyApp", "{\"forceShow\":\"true\"}");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameHost.settle();
		assertEquals("market://details?id=zed.playerx.rollnrun_gp", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(300, new JSONObject(sent("rateCallBack").get(0)).getInt("CoinsAwarded"));
	}

	@Test
	public void rateDialogWaitsForLaunchesAndDaysAndNotAfterNoThanks() throws Exception {
		SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
		// Back-dating the first launch by the day span plus a minute lets the day check pass, so
		// only the launch count holds the prompt back.
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - Config.DAYS_UNTIL_RATE_PROMPT - 60000).apply();
		// These three launches plus the one in launch() make four, which is too few; the fifth
		// below is enough, so the threshold is exactly five.
		for (int launch = 2; launch <= 4; launch++) Robolectric.buildActivity(AppActivity.class).setup();
		call("rateMyApp", "{\"forceShow\":\"false\"}");
		assertNull(ShadowDialog.getLatestDialog());
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// At five launches, a first launch set to now fails the day check alone; putting the
		// back-dated time back lets the dialog show.
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis()).apply();
		call("rateMyApp", "{\"forceShow\":\"false\"}");
		assertNull(ShadowDialog.getLatestDialog());
		prefs.edit().putLong("date_firstlaunch", firstLaunch).apply();
		call("rateMyApp", "{\"forceShow\":\"false\"}");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// No, thanks sets dontshowagain, so the next call opens no dialog and the latest one is
		// still this closed one.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		call("rateMyApp", "{\"forceShow\":\"false\"}");
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void localNotificationIsScheduledReplacedAndOpensTheGame() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		call("registerLocalPushNotification", "{\"Alert\":\"first\"}");
		call("registerLocalPushNotification", "{\"Alert\":\"Come back!\"}");
		// Two registrations leave one alarm, so the later one replaces the first; it is due three
		// days from now, give or take a minute.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L, alarm.triggerAtTime, 60000);
		// Firing the alarm posts notification 1 with the newer Alert text and a tap intent that
		// opens AppActivity.
		alarms.fireAlarm(alarm);
		GameHost.settle();
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Come back!", shadowOf(notification).getContentText());
		assertEquals("Roll n Run", shadowOf(notification).getContentTitle());
		assertEquals(AppActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void moreGamesOpensThePublishersStorePage() throws Exception {
		call("getMoreGames", "{}");
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=pub:Sample+Games+Ltd", store.getDataString());
	}

	@Test
	public void initIAPLibSendsPricesAndNA() throws Exception {
		call("initIAPLib", "{\"base64EncodedPublicKey\":\"key\"}");
		// All seven items go back in one message, with item3 and item6 as NA while the rest carry
		// prices.
		assertEquals(List.of("{\"item0\":\"$1.99\",\"item1\":\"$0.99\",\"item2\":\"$1.99\",\"item3\":\"NA\",\"item4\":\"$4.99\",\"item5\":\"$2.99\",\"item6\":\"NA\"}"),
				sent("updateCost"));
	}

	/** Buys item itemid through the store's buy screen, as the game and the player would. */
	private void buy(int itemid) throws Exception {
		call("purchaseItem", "{\"itemid\":" + itemid + "}");
		billing.answerBuyScreen(activity);
		GameHost.settle();
	}

	@Test
	public void paidConsumableIsAnnouncedOnceAndConsumed() throws Exception {
		call("initIAPLib", "{\"base64EncodedPublicKey\":\"key\"}");
		billing.setPaying(true);
		// Item 1, rollnrun.4000coins, is announced once and then consumed, so the store no longer
		// owns it.
		buy(1);
		assertEquals(List.of("{\"PurchasedItem\":1}"), sent("purchaseCallBack"));
		assertFalse(billing.owns("rollnrun.4000coins"));
	}

	@Test
	public void paidNonConsumableStaysOwnedAndIsRestored() throws Exception {
		call("initIAPLib", "{\"base64EncodedPublicKey\":\"key\"}");
		billing.setPaying(true);
		// Item 5, rollnrun.buyallchars, is not consumed, so restorePurchases finds it still owned
		// and announces it a second time.
		buy(5);
		assertEquals(List.of("{\"PurchasedItem\":5}"), sent("purchaseCallBack"));
		assertTrue(billing.owns("rollnrun.buyallchars"));
		call("restorePurchases", "{}");
		assertEquals(List.of("{\"PurchasedItem\":5}", "{\"PurchasedItem\":5}"), sent("purchaseCallBack"));
	}

	@Test
	public void unpaidPurchaseIsNotAnnouncedAndReleasedBillingHandlesNoResult() throws Exception {
		call("initIAPLib", "{\"base64EncodedPublicKey\":\"key\"}");
		// An unpaid buy announces and owns nothing, yet its result is still handed on once, as the
		// single handled log shows.
		buy(0);
		assertTrue(sent("purchaseCallBack").isEmpty());
		assertFalse(billing.owns("rollnrun.removeads"));
		assertEquals(1, handledByIab());
		// After releaseIAPLib a result with RC_REQUEST is no longer reported as handled, so the
		// count stays at one.
		call("releaseIAPLib", "{}");
		shadowOf(activity).callOnActivityResult(GPBillingHandler.RC_REQUEST, Activity.RESULT_OK, new Intent());
		assertEquals(1, handledByIab());
	}

	private static long handledByIab() {
		return ShadowLog.getLogsForTag("CandyWar-IAP").stream().filter(l -> l.msg.contains("handled by IABUtil")).count();
	}
}
