package zed.playerx.rollnrun_gp;

import static org.robolectric.Shadows.shadowOf;
import static zed.playerx.rollnrun_gp.util.IabHelper.*;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for Google Play's in-app billing service, in this process. It sells the products of
 * stubs/products.txt (a product id and its price a line). Its buy screen answers unpaid
 * (USER_CANCELED) unless a test's own call has set it paying; then the item is bought and owned
 * until it is consumed.
 */
public class BillingService extends IInAppBillingService.Stub {
	private static final String STORE = "com.android.vending";
	private final Map<String, String> prices = new LinkedHashMap<>();
	private final Map<String, JSONObject> owned = new LinkedHashMap<>();
	private boolean paying;
	private int tokens;
	private ShadowActivity.IntentSenderRequest answered;

	public BillingService() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/products.txt"))) {
			String[] product = line.split(" ", 2);
			prices.put(product[0], product[1]);
		}
	}

	/** Makes the app's bind of the billing service reach this one, as an installed store would. */
	public void install() {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(STORE),
				new ComponentName(STORE, getClass().getName()), this);
	}

	/** For a test's own call only. */
	public synchronized void setPaying(boolean pay) {
		paying = pay;
	}

	public synchronized boolean owns(String sku) {
		return owned.containsKey(sku);
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt(RESPONSE_CODE, code);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only API_VERSION exactly and in-app items count; Google Play also accepts other
		// supported versions and subscriptions.
		return apiVersion == API_VERSION && ITEM_TYPE_INAPP.equals(type) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList(ITEM_ID_LIST)) {
			// Details hold only productId and price; Google Play's also give type, title,
			// description, and price in micros with currency.
			if (prices.containsKey(sku)) details.add(new JSONObject(Map.of("productId", sku, "price", prices.get(sku))).toString());
		}
		Bundle bundle = response(BILLING_RESPONSE_RESULT_OK);
		bundle.putStringArrayList(DETAILS_LIST, details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!prices.containsKey(sku)) return response(4); // ITEM_UNAVAILABLE
		if (owned.containsKey(sku)) return response(7); // ITEM_ALREADY_OWNED
		Intent buyScreen = new Intent("buy").putExtra("sku", sku).putExtra("payload", developerPayload);
		Bundle bundle = response(BILLING_RESPONSE_RESULT_OK);
		bundle.putParcelable(BUY_INTENT, PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, buyScreen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Ignores type and continuationToken, giving all owned items at once.
		ArrayList<String> skus = new ArrayList<>(owned.keySet());
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (JSONObject purchase : owned.values()) {
			data.add(purchase.toString());
			// Every signature is empty, where Google Play signs each purchase's data.
			signatures.add("");
		}
		Bundle bundle = response(BILLING_RESPONSE_RESULT_OK);
		bundle.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, skus);
		bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
		bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.values().removeIf(p -> p.optString("purchaseToken").equals(purchaseToken)) ? BILLING_RESPONSE_RESULT_OK : 8; // ITEM_NOT_OWNED
	}

	/** Answers the buy screen that the activity opened last, once, and delivers the answer to it. */
	public void answerBuyScreen(Activity activity) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		if (request == null || request == answered) return;
		answered = request;
		Intent buyScreen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		Intent data = new Intent().putExtra(RESPONSE_CODE, 1); // USER_CANCELED
		int resultCode = Activity.RESULT_CANCELED;
		synchronized (this) {
			if (paying) {
				String sku = buyScreen.getStringExtra("sku");
				// The purchase holds only id, payload and token; Google Play's also carries
				// orderId, packageName, purchaseTime and purchaseState.
				JSONObject purchase = new JSONObject(Map.of("productId", sku, "developerPayload", buyScreen.getStringExtra("payload"), "purchaseToken", sku + "." + ++tokens));
				owned.put(sku, purchase);
				data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK).putExtra(INAPP_PURCHASE_DATA, purchase.toString()).putExtra(INAPP_DATA_SIGNATURE, "");
				resultCode = Activity.RESULT_OK;
			}
		}
		shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, data);
	}
}
