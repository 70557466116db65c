/*
 * Parses the product JSON once. productId and price are both required, so a missing one throws
 * JSONException, which fails the whole inventory query.
 */
package zed.playerx.rollnrun_gp.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the billing service reports them. */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.getString("productId");
		mPrice = o.getString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
