/*
 * Connects Google Play in-app billing, through IabHelper, to the native game layer by sending
 * AndroidNDKHelper messages. init creates the helper. Once setup succeeds, it queries the
 * inventory for every product in Config.IAP_ITEMS_LIST. The inventory listener sends all prices in
 * one "updateCost" message, re-announces owned non-consumables and consumes owned consumables.
 * initiatePurchaseFlow sends the product ID as developer payload, and the purchase, consume and
 * multi-consume listeners award coinAwards through "purchaseCallBack" messages. All listeners
 * share mHelper and do nothing once releaseIAPHelper has set it to null.
 */
package zed.playerx.rollnrun_gp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import zed.playerx.rollnrun_gp.util.IabHelper;
import zed.playerx.rollnrun_gp.util.IabResult;
import zed.playerx.rollnrun_gp.util.Inventory;
import zed.playerx.rollnrun_gp.util.Purchase;
import zed.playerx.rollnrun_gp.util.SkuDetails;

public class GPBillingHandler
{	
	/**
	 * Public key handed to IabHelper; it is used only when init builds the helper.
	 */
	private String appKey;
	private Activity appContext;
	/**
	 * Null until init and again after releaseIAPHelper; every listener returns early while it is
	 * null, so callbacks that arrive after release change nothing.
	 */
	private IabHelper mHelper;
	/**
	 * Given to launchPurchaseFlow; the matching activity result has to be passed to
	 * handleActivityResult for mPurchaseFinishedListener to run.
	 */
	static final int RC_REQUEST = 39333; // (arbitrary) request code for the purchase flow
	
	public GPBillingHandler(Activity context, String key)
	{
		appContext = context;
		appKey = key;
	}
	
	/**
	 * Must run before initiatePurchaseFlow or handleActivityResult, which dereference mHelper
	 * without a null check. Setup is asynchronous, so the inventory query can only start from the
	 * setup callback.
	 */
	public void init()
	{
		mHelper = new IabHelper(appContext, appKey);
		mHelper.enableDebugLogging(true); 
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			public void onIabSetupFinished(IabResult result) 
			{
				Log.d("CandyWar-IAP", "Setup finished.");
				if (!result.isSuccess()) 
				{
					// Oh noes, there was a problem.
					Log.e("CandyWar-IAP", "Problem setting up in-app billing: " + result);
					return;
				}

				// releaseIAPHelper may have run while setup was still pending.
				if (mHelper == null) return;
				

				// Collects every product ID in list order so the query can return store details,
				// including prices, for items the user does not own too.
				List<String> allSkus = new ArrayList<String>();

				for (int i = 0; i < Config.IAP_ITEMS_LIST.length ; i++) 
				{
					allSkus.add(Config.IAP_ITEMS_LIST[i].IAP_Product_ID);	
				}
				
				Log.d("DemolitionFrenzy-IAP", "Setup successful. Querying inventory.");
				// Runs asynchronously; the outcome arrives in mGotInventoryListener.
				mHelper.queryInventoryAsync(true, allSkus, mGotInventoryListener);
			}
		
			
		});
	}
	
	/**
	 * id indexes Config.IAP_ITEMS_LIST, and an id outside it throws
	 * ArrayIndexOutOfBoundsException. The product ID is also sent as the developer payload, which
	 * the listeners later compare against the list before accepting a purchase.
	 */
	public void initiatePurchaseFlow(int id)
	{
		mHelper.launchPurchaseFlow(appContext , Config.IAP_ITEMS_LIST[id].IAP_Product_ID , RC_REQUEST ,mPurchaseFinishedListener , Config.IAP_ITEMS_LIST[id].IAP_Product_ID);
	}
	
	/**
	 * Returns whether the helper handled this result; the hosting activity passes results here,
	 * and the RC_REQUEST one completes a purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/** 
	* Reports item prices to the game, re-announces owned non-consumable items
	* and consumes any owned consumable items right away.
	*/
	 
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		// Walks the product list once, recording each price and owned state by index. Any
		// exception, including a JSONException from put, is printed and ends the callback before
		// updateCost is sent or anything is consumed.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			try {
				Log.d("DemolitionFrenzy-IAP", "Query inventory finished.");

				if (mHelper == null)
					return;

				if (result.isFailure()) 
				{
					Log.e("DemolitionFrenzy-IAP", "Failed to query inventory: " + result);
					return;
				}

				Log.d("DemolitionFrenzy-IAP", "Query inventory was successful.");

				if (inventory != null) {
					// Keys are "item" plus the list index, e.g. item0 to item6 for seven products,
					// each holding the store price or "NA" when no details came back.
					JSONObject inventoryDetails = new JSONObject();
					List<Purchase> purchases = new ArrayList<Purchase>();

					
					for (int i = 0; i < Config.IAP_ITEMS_LIST.length; i++) {
						SkuDetails SkuDetail = inventory
								.getSkuDetails(Config.IAP_ITEMS_LIST[i].IAP_Product_ID);
						if (SkuDetail != null) {
							inventoryDetails.put("item" + i,
									SkuDetail.getPrice());
							Log.d("DemolitionFrenzy-IAP",
									"Update Item Price : "
											+ Config.IAP_ITEMS_LIST[i].IAP_Product_ID
											+ " : " + SkuDetail.getPrice());
						} else {
							inventoryDetails.put("item" + i, "NA");
							Log.d("DemolitionFrenzy-IAP",
									"Update Missing Item Price of: "
											+ Config.IAP_ITEMS_LIST[i].IAP_Product_ID);
						}

						Purchase purchase = inventory
								.getPurchase(Config.IAP_ITEMS_LIST[i].IAP_Product_ID);
						// An item counts as owned only when a purchase exists and its payload
						// equals this item's product ID, as sent by initiatePurchaseFlow.
						boolean isItemPurchased = (purchase != null && verifyDeveloperPayload(
								purchase).equals(Config.IAP_ITEMS_LIST[i].IAP_Product_ID));

						Log.d("DemolitionFrenzy-IAP",
								"User has " + (isItemPurchased ? "" : "NOT ")
										+ "Purchased Item: "
										+ Config.IAP_ITEMS_LIST[i].IAP_Product_ID);
						
						if (isItemPurchased) {

							// Consumables are only collected here and consumed together after the
							// loop; their coins are awarded in mConsumeMultiFinishedListener once
							// consumption succeeds.
							if (Config.IAP_ITEMS_LIST[i].isConsumable) {
								Log.d("DemolitionFrenzy-IAP",
										"We have coins. Consuming it.");
								
								purchases.add(inventory
										.getPurchase(Config.IAP_ITEMS_LIST[i].IAP_Product_ID));
							}
							else if(purchase.getSku().equals(Config.IAP_ITEMS_LIST[0].IAP_Product_ID))
							{
								/**
							     * This case is for nonConsumable items, to show that the items
							     * are already purchased
							     * 
							     */
								
								JSONObject prms = new JSONObject();
								// Only owned non-consumables at list indexes 0, 5 and 6 are
								// re-announced, each sending that item's coinAwards; owned
								// non-consumables at other indexes are only logged.
								prms.put("PurchasedItem", Config.IAP_ITEMS_LIST[0].coinAwards);
								AndroidNDKHelper.SendMessageWithParameters("purchaseCallBack", prms);
								Log.e("DemolitionFrenzy-IAP", "Update game about the purchase of non-consumable item");
							}
							else if(purchase.getSku().equals(Config.IAP_ITEMS_LIST[5].IAP_Product_ID))
							{
								/**
							     * This case is for nonConsumable items, to show that the items
							     * are already purchased
							     * 
							     */
								
								JSONObject prms = new JSONObject();
								prms.put("PurchasedItem", Config.IAP_ITEMS_LIST[5].coinAwards);
								AndroidNDKHelper.SendMessageWithParameters("purchaseCallBack", prms);
								Log.e("DemolitionFrenzy-IAP", "Update game about the purchase of non-consumable item");

							}
							else if(purchase.getSku().equals(Config.IAP_ITEMS_LIST[6].IAP_Product_ID))
							{
								/**
							     * This case is for nonConsumable items, to show that the items
							     * are already purchased
							     * 
							     */
								
								JSONObject prms = new JSONObject();
								prms.put("PurchasedItem", Config.IAP_ITEMS_LIST[6].coinAwards);
								AndroidNDKHelper.SendMessageWithParameters("purchaseCallBack", prms);
								Log.e("DemolitionFrenzy-IAP", "Update game about the purchase of non-consumable item");
							}
							

						}
					}
					Log.d("DemolitionFrenzy-IAP", "Update cost inventoryDetails"+	inventoryDetails.length());
					Log.d("DemolitionFrenzy-IAP", "Update cost Config"+		Config.IAP_ITEMS_LIST.length);
					// Each index writes exactly one key, so the counts match whenever the loop
					// finished; the game gets every price at once or none.
					if (inventoryDetails.length() == Config.IAP_ITEMS_LIST.length) 
					{
						Log.e("DemolitionFrenzy-IAP", "Update cost 2");
						AndroidNDKHelper.SendMessageWithParameters("updateCost", inventoryDetails);
						Log.e("DemolitionFrenzy-IAP", "Update cost 3");

					}

					// Skipped when nothing consumable is owned, so consumeAsync never gets an
					// empty list.
					if (!purchases.isEmpty()) {
						mHelper.consumeAsync(purchases,mConsumeMultiFinishedListener);
					}
					Log.d("DemolitionFrenzy-IAP", "Initial inventory query finished; enabling main UI.");
				} 
				
				else 
				{
					Log.e("DemolitionFrenzy-IAP", "No Items Found in Inventory...!");
				}
			
			}

			
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	
	

	/* verifyDeveloperPayload() -
	 * Returns the developer payload of the purchase; callers compare it with the
	 * product ID that was sent as payload when the purchase was launched.
	 */
	private static final String verifyDeveloperPayload(Purchase p) 
	{
		// Returns the stored payload as is; the callers compare it with product IDs.
		return p.getDeveloperPayload();
	}
	
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		// Accepts the purchase only if its payload equals some product ID in the list, then
		// branches by SKU. Consumables are consumed first and awarded in mConsumeFinishedListener,
		// and non-consumables at indexes 0, 5 and 6 are awarded immediately.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			try {
				Log.d("IabHelper ","IabHelper purchase");
				 
				if(purchase != null) 
				{
					Log.d("DemolitionFrenzy-IAP", "Purchase finished: " + purchase.getSku()	+ ", purchase: " + purchase);
				}

				
				if (mHelper == null)
					return;

				if (result.isFailure()) {
					Log.e("DemolitionFrenzy-IAP",
							"Error purchasing: " + result);
					return;
				}

				// Verify the purchase
				int i = 0;
				// Breaks at the first product ID equal to the payload, e.g. at i = 2 for a payload
				// matching the third item. Only a miss at the last index logs the verification
				// error and returns. A null purchase misses every index, so with a non-empty list
				// it always ends there.
				for (i = 0; i < Config.IAP_ITEMS_LIST.length; i++) 
				{
					if (purchase == null
							|| !verifyDeveloperPayload(purchase).equals(
									Config.IAP_ITEMS_LIST[i].IAP_Product_ID)) 
					{
						if (i == (Config.IAP_ITEMS_LIST.length - 1)) 
						{
							Log.e("DemolitionFrenzy-IAP",
									"Error purchasing. Authenticity verification failed.");
							return;
						}
					}
					else
					{
						break;
					}
					
				}
				Log.d("RollNRun-IAP", "Purchase successful.");

				// Matches by SKU rather than payload, so the branch taken depends on which product
				// was actually bought.
				for (i = 0; i < Config.IAP_ITEMS_LIST.length; i++) 
				{

					if (purchase.getSku().equals(
							Config.IAP_ITEMS_LIST[i].IAP_Product_ID)) 
					{
						Log.d("DemolitionFrenzy-IAP",
								"Purchase is done. Starting consumption.");
						if (Config.IAP_ITEMS_LIST[i].isConsumable) 
						{
							// Coins for a consumable are sent only after consumption succeeds.
							mHelper.consumeAsync(purchase,mConsumeFinishedListener);
						}
						else if(purchase.getSku().equals(Config.IAP_ITEMS_LIST[0].IAP_Product_ID))
						{
							/**
						     * This case is for nonConsumable items, to show that the items
						     * are already purchased
						     * 
						     */
							JSONObject prms = new JSONObject();
							prms.put("PurchasedItem", Config.IAP_ITEMS_LIST[0].coinAwards);
							AndroidNDKHelper.SendMessageWithParameters("purchaseCallBack", prms);
							Log.e("DemolitionFrenzy-IAP", "Update game about the purchase of non-consumable item");
						}
						else if(purchase.getSku().equals(Config.IAP_ITEMS_LIST[5].IAP_Product_ID))
						{
							/**
						     * This case is for nonConsumable items, to show that the items
						     * are already purchased
						     * 
						     */
							JSONObject prms = new JSONObject();
							prms.put("PurchasedItem", Config.IAP_ITEMS_LIST[5].coinAwards);
							AndroidNDKHelper.SendMessageWithParameters("purchaseCallBack", prms);
							Log.e("DemolitionFrenzy-IAP", "Update game about the purchase of non-consumable item");

						}
						else if(purchase.getSku().equals(Config.IAP_ITEMS_LIST[6].IAP_Product_ID))
						{
							/**
						     * This case is for nonConsumable items, to show that the items
						     * are already purchased
						     * 
						     */
							JSONObject prms = new JSONObject();
							prms.put("PurchasedItem", Config.IAP_ITEMS_LIST[6].coinAwards);
							AndroidNDKHelper.SendMessageWithParameters("purchaseCallBack", prms);
							Log.e("DemolitionFrenzy-IAP", "Update game about the purchase of non-consumable item");
						}
						
						else
						{
							// Non-consumables at indexes other than 0, 5 and 6 end here and send
							// nothing to the game.
							Log.d("IabHelper","IabHelper complete fulllllll else ");

						}
							
					}
				}

			}

			
			catch (Exception e) {
				e.printStackTrace();
			}

		};
	};
	
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		// Sends purchaseCallBack with coinAwards for the list entry whose product ID equals the
		// consumed SKU, but only on success. Every other entry, or every entry when the result
		// failed, takes the error-logging branch.
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			try {
				Log.d("DemolitionFrenzy-IAP", "Consumption finished. Purchase: "
						+ purchase + ", result: " + result);

				if (mHelper == null)
					return;

				for (int i = 0; i < Config.IAP_ITEMS_LIST.length; i++) 
				{
					if (purchase.getSku().equals(
							Config.IAP_ITEMS_LIST[i].IAP_Product_ID)
							&& result.isSuccess()) 
					{
						// successfully consumed, so we apply the effects of the
						// item in our game world's logic
						Log.d("DemolitionFrenzy-IAP",
								"Consumption successful. Provisioning.");

						// Send ITEM PURCHASED data to Game Logic level
						JSONObject prms = new JSONObject();
						prms.put("PurchasedItem",
								Config.IAP_ITEMS_LIST[i].coinAwards);
						AndroidNDKHelper.SendMessageWithParameters("purchaseCallBack", prms);
					} else 
					{
						Log.e("DemolitionFrenzy-IAP",
								"Error while consuming item: "
										+ Config.IAP_ITEMS_LIST[i].IAP_Product_ID
										+ " : " + result);
					}
				}

				Log.d("DemolitionFrenzy-IAP", "End consumption flow.");
				
			}

			
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	
	private IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() 
	{
		public void onConsumeMultiFinished(	List<Purchase> purchases,List<IabResult> results) 
		{
			try {
				Log.d("DemolitionFrenzy-IAP",
						"Consumption onConsumeMultiFinished  finished. Purchase: "
								+ purchases + ", result: " + results);

				if (mHelper == null)
					return;

				// The mismatch is only logged; the loop still reads results by the same index j as
				// purchases.
				if (purchases.size() != results.size()) {
					Log.d("DemolitionFrenzy-IAP",
							"No of Purchases are not equal to No. of Results...");
				}

				// Pairs each purchase with the result at the same position. A successful consume
				// sends that item's coinAwards, and a failed one sends nothing and logs no error.
				for (int j = 0; j < purchases.size(); j++) {
					Purchase purchase = purchases.get(j);
					IabResult result = results.get(j);

					for (int i = 0; i < Config.IAP_ITEMS_LIST.length; i++) {
						if (purchase.getSku().equals(
								Config.IAP_ITEMS_LIST[i].IAP_Product_ID)
								&& result.isSuccess()) {
							// successfully consumed, so we apply the effects of
							// the
							// item in our game world's logic
							Log.d("DemolitionFrenzy-IAP",
									"Consumption successful. Provisioning.");

							// Send ITEM PURCHASED data to Game Logic level
							JSONObject prms = new JSONObject();
							prms.put("PurchasedItem",
									Config.IAP_ITEMS_LIST[i].coinAwards);
							AndroidNDKHelper.SendMessageWithParameters("purchaseCallBack", prms);
						}
					}

					Log.d("DemolitionFrenzy-IAP", "End consumption flow.");
				}
			}

			

			
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	
	
	/**
	 * Does nothing when the helper is already null, so repeated calls have no effect; init must
	 * run again before a purchase can be launched.
	 */
	public void releaseIAPHelper()
	{
		if(mHelper !=null)
		{
		mHelper.dispose();
		
		// Clearing the field makes pending listener callbacks return early.
		mHelper = null;
		}
	}
	
}
