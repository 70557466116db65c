/*
 * Talks to the Play billing service through a bound binder. startSetup must connect first, because
 * every other call uses mService, which is set only once the service connects. A purchase opens
 * the store's buy screen and keeps its request code and listener until the Activity hands the
 * result to handleActivityResult. dispose unbinds and clears that state.
 */
package zed.playerx.rollnrun_gp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Helper over Google Play's in-app billing service, version 3, for in-app products. Queries and
 * consumption run on a worker thread; every listener is called on the UI thread.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes come from this helper and never from the service, whose codes are
	 * non-negative.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final int API_VERSION = 3;

	private static final String TAG = "IabHelper";

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Every listener of the asynchronous calls is posted here, so it runs on the main thread
	 * whichever thread did the work.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Written by launchPurchaseFlow and read by handleActivityResult. A non-null mPurchaseListener
	 * marks a pending flow, and a new launch replaces it.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds the billing service and reports whether it supports in-app products. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// 0 means version 3 supports in-app products; any other code becomes the setup
					// result unchanged, so isSuccess holds only for 0.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				logDebug("Setup: " + result);
				listener.onIabSetupFinished(result);
			}

			// mService stays null until the service reconnects; onServiceConnected then runs again
			// and calls the listener a second time.
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The package pins the bind to the Play Store app; newer Android refuses implicit service
		// intents that name no package.
		serviceIntent.setPackage("com.android.vending");
		// On false no connection will come, so the listener is called here, synchronously, with
		// code 3, and mServiceConn is cleared so that dispose does not unbind it.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/** Reads the owned purchases and, when asked, the details of the given SKUs. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new Thread(() -> {
			Inventory inv = new Inventory();
			IabResult result;
			try {
				int response = queryPurchases(inv);
				// SKU details are read only after owned purchases succeeded and only when asked
				// for; moreSkus must then be non-null, since it is copied into an ArrayList.
				if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
					response = querySkuDetails(inv, moreSkus);
				}
				result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
			} catch (RemoteException | JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
			}
			logDebug("Query inventory: " + result);
			IabResult finalResult = result;
			// inv goes to the listener even on failure and may hold purchases read before the
			// error.
			mHandler.post(() -> listener.onQueryInventoryFinished(finalResult, inv));
		}, TAG).start();
	}

	/**
	 * Pages through owned purchases until no continuation token comes back: a first page with
	 * token T and a second with none make two calls, the second passing T. A non-OK code on any
	 * page returns at once, with earlier pages already in inv.
	 */
	private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> purchases = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
			// The data and signature lists are parallel, index i of both being one purchase; a
			// later purchase with the same SKU replaces an earlier one in inv.
			for (int i = 0; i < purchases.size(); i++) {
				inv.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null);
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		// inv gets entries only for the SKUs this list returns, so getSkuDetails gives null for
		// any other.
		for (String json : details.getStringArrayList(DETAILS_LIST)) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** Opens the store's buy screen for the SKU; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Setup must have connected; with mService null the call throws, and the catch below
		// reports code -1001.
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
			// Stored before the buy screen starts, because its result reaches the Activity later
			// and is matched on this code and listener.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Drops a listener stored just before a failed start, so a later result with this code
			// is not taken as this flow's.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start the purchase of " + sku + ": " + e), null);
		}
	}

	/** Returns false when the result is not the purchase flow's; otherwise reports it to the flow's listener. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The listener is taken and cleared before reporting, so each flow reports once and a
		// repeated result returns false.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		// No data gives -1002; data without a RESPONSE_CODE extra reads as OK, which leaves
		// success to resultCode and the purchase data.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data == null ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
		logDebug("Purchase result code " + resultCode + ", response " + response);
		Purchase purchase = null;
		// A purchase is built only when the result code, the response and the purchase data all
		// agree; bad JSON is logged and leaves purchase null.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
			try {
				purchase = new Purchase(purchaseData, data.getStringExtra(INAPP_DATA_SIGNATURE));
			} catch (JSONException e) {
				Log.e(TAG, "Bad purchase data: " + purchaseData, e);
			}
		}
		if (purchase != null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else {
			// A failure never reports 0: a RESULT_CANCELED screen whose data has no RESPONSE_CODE
			// has response 0 and becomes -1002, while a service code passes through as it is.
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
					"Purchase canceled or failed (result code " + resultCode + ")"), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(() -> {
			IabResult result = consume(purchase);
			mHandler.post(() -> listener.onConsumeFinished(purchase, result));
		}, TAG).start();
	}

	/**
	 * Consumes the purchases one after another on a single thread, so results lines up with
	 * purchases; a failure does not stop the rest, and the listener is called once at the end.
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		new Thread(() -> {
			List<IabResult> results = new ArrayList<IabResult>();
			for (Purchase purchase : purchases) {
				results.add(consume(purchase));
			}
			mHandler.post(() -> listener.onConsumeMultiFinished(purchases, results));
		}, TAG).start();
	}

	private IabResult consume(Purchase purchase) {
		IabResult result;
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming " + purchase.getSku());
		}
		logDebug("Consume: " + result);
		return result;
	}

	/** Unbinds the billing service. */
	public void dispose() {
		// mServiceConn is null when setup never ran or binding failed; unbinding a connection that
		// was never bound throws.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// With no listener left, a buy-screen result that comes after dispose makes
		// handleActivityResult return false.
		mPurchaseListener = null;
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
