/*
 * Server side of the shop: fetches the product catalog and posts completed purchases through the
 * RestClient API. The latest catalog is kept in a static volatile field shared with ShopHelper.
 * Each request identifies the caller by game ID, profile uID, channel ID and app version code. Any
 * exception is logged and turned into a null or false result.
 */
package ru.lorvator.coreapp.util.shop;

import android.util.Log;

import java.util.List;

import retrofit.client.Response;

import ru.lorvator.coreapp.api.RestClient;
import ru.lorvator.coreapp.api.model.ShopItem;
import ru.lorvator.coreapp.api.model.ShopItemMessage;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.util.GameUtil;

public class ShopUtil {

	public static final String TAG = "ShopUtil";

	/**
	 * Catalog snapshot: the item list plus the millisecond time at which it was built.
	 */
	public static class ShopItems {
		public List<ShopItem> items;
		public long creationTime;
		
		/**
		 * Linear search by inAppId; returns the first match, or null when none matches, and needs
		 * items to be non-null.
		 */
		public ShopItem getShopItem(String inAppId) {
			for(ShopItem item : items) {
				if(item.inAppId.equals(inAppId))
					return item;
			}
			return null;
		}
		
		/**
		 * Removes only the first item with that ID; an absent ID leaves the list unchanged.
		 */
		public void remove(String inAppId) {
			for(int i = 0; i < items.size(); i++) {
				ShopItem item = items.get(i);
				if(item.inAppId.equals(inAppId)) {
					items.remove(i);
					break;
				}
			}
		}

		/**
		 * Null-safe, so a snapshot whose server data was null counts as empty.
		 */
		public boolean hasItems() {
			return items != null && items.size() > 0;
		}

		public List<ShopItem> getItems() {
            return this.items;
		}
	}

	/**
	 * Volatile so that a snapshot published from a background thread is visible to listeners on
	 * the UI thread; null means no catalog is loaded.
	 */
	public static volatile ShopItems shopItems;

	public static void clearShopItems() {
		shopItems = null;
	}

	/**
	 * Builds a fresh RestClient per call. A response code of 0 means success, and the returned
	 * snapshot is also cached here; any other code or any exception yields null.
	 */
	public static ShopItems requestProducts() {
        try {
			RestClient client = new RestClient();
            ShopItemMessage items = client.getApiService().getProducts(GameUtil.getGameID(), GameUtil.getProfile().uID, GameUtil.getChannelID(),
					GameUtil.getVerCode(AppApplication.getAppContext()));
			if (items.code == 0) {
				ShopItems shopItems = new ShopItems();
				shopItems.items = items.data;
                shopItems.creationTime = System.currentTimeMillis();
				ShopUtil.shopItems = shopItems;
                return shopItems;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error: requestProducts", ex);
		}
        return null;
	}

    /**
     * Same flow as requestProducts against getYandexProducts; it overwrites the same shared cache.
     */
    public static ShopItems requestYandexProducts() {
        try {
            RestClient client = new RestClient();
            ShopItemMessage items = client.getApiService().getYandexProducts(GameUtil.getGameID(), GameUtil.getProfile().uID, GameUtil.getChannelID(),
                    GameUtil.getVerCode(AppApplication.getAppContext()));
            if (items.code == 0) {
                ShopItems shopItems = new ShopItems();
                shopItems.items = items.data;
                shopItems.creationTime = System.currentTimeMillis();
                ShopUtil.shopItems = shopItems;
                return shopItems;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error: requestProducts", ex);
        }
        return null;
    }

	/**
	 * Sends the order ID, the raw purchase JSON and its signature for the org.onepf Purchase type.
	 * Only HTTP 200 or 204 counts as success; any other status or exception returns false.
	 */
	public static boolean doPayPostRequest(org.onepf.oms.appstore.googleUtils.Purchase purchase) {
		try {
			RestClient client = new RestClient();
			String signature = purchase.getSignature();
            Response response = client.getApiService().postPayment(GameUtil.getGameID(), GameUtil.getProfile().uID, GameUtil.getChannelID(),
					GameUtil.getVerCode(AppApplication.getAppContext()),
					purchase.getOrderId(), purchase.getOriginalJson(), signature);
			if (response.getStatus() == 200 || response.getStatus() == 204) {
				return true;
			}
		} catch (Exception ex) {
			Log.i(TAG, "Error", ex);
		}
		return false;
	}

    /**
     * Mirrors the method above but posts through postYandexPayment, with the same 200/204 rule.
     */
    public static boolean doYandexPayPostRequest(org.onepf.oms.appstore.googleUtils.Purchase purchase) {
        try {
            RestClient client = new RestClient();
            String signature = purchase.getSignature();
            Response response = client.getApiService().postYandexPayment(GameUtil.getGameID(), GameUtil.getProfile().uID, GameUtil.getChannelID(),
                    GameUtil.getVerCode(AppApplication.getAppContext()),
                    purchase.getOrderId(), purchase.getOriginalJson(), signature);
            if (response.getStatus() == 200 || response.getStatus() == 204) {
                return true;
            }
        } catch (Exception ex) {
            Log.i(TAG, "Error", ex);
        }
        return false;
    }

	/**
	 * Overload for this package's Purchase type, used by ShopHelper after a consume; it sends the
	 * same request and applies the same 200/204 rule.
	 */
	public static boolean doPayPostRequest(Purchase purchase) {
		try {
			RestClient client = new RestClient();
			String signature = purchase.getSignature();
			Response response = client.getApiService().postPayment(GameUtil.getGameID(), GameUtil.getProfile().uID, GameUtil.getChannelID(),
					GameUtil.getVerCode(AppApplication.getAppContext()),
					purchase.getOrderId(), purchase.getOriginalJson(), signature);
			if (response.getStatus() == 200 || response.getStatus() == 204) {
				return true;
			}
		} catch (Exception ex) {
			Log.i(TAG, "Error", ex);
		}
		return false;
	}
}
