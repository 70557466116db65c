/*
 * One store product: whether it is consumed after purchase, its product ID, used as both SKU and
 * payload, and the coins it awards.
 */
package zed.playerx.rollnrun_gp;

final class IAP_ITEMS 
{
	boolean isConsumable; 
	String IAP_Product_ID;
	int coinAwards;
	
	public IAP_ITEMS(boolean isConsume , String productID , int awards)
	{
		isConsumable = isConsume;
		IAP_Product_ID = productID;
		coinAwards = awards;
	}
}
