/*
 * Parses the purchase JSON once in the constructor and keeps the SKU, payload and token that
 * IabHelper uses to key the inventory and to consume.
 */
package zed.playerx.rollnrun_gp.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the billing service reports it: its purchase JSON and signature. */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// productId and purchaseToken are required and throw JSONException when missing;
		// developerPayload is optional and becomes an empty string.
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson + " signature:" + mSignature;
	}
}
