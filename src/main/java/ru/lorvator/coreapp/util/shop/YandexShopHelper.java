/*
 * Connects the app's shop to the Yandex store through OpenIAB. init builds a helper limited to
 * that store; on successful setup a background task fetches the server's product list, asks the
 * store's billing service for details, rebuilds ShopUtil.shopItems sorted by price with one item
 * per price, then queries owned purchases. Purchases found there, and each new one from purchase,
 * are posted to the server through ShopUtil.doYandexPayPostRequest and consumed only when that
 * post succeeds. init must run before purchase, and the progress dialog given to init is shared by
 * every step that shows or cancels it.
 */
package ru.lorvator.coreapp.util.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.AppstoreInAppBillingService;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.OpenAppstore;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.api.model.ShopItem;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.iab.InAppConfig;
import ru.lorvator.coreapp.util.AlertUtility;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.ThreadUtil;

public class YandexShopHelper {
    private static final String TAG = "ShopHelper";

    private Context context;
    /**
     * Null until init builds it. init disposes and replaces any earlier helper; destroy disposes
     * it but leaves the reference set.
     */
    private OpenIabHelper mHelper;
    /**
     * Supplied by init. showWait, showError and the in-process dialog helpers all dereference it,
     * so none of them may run before init.
     */
    private ProgressDialog progressDialog;
    private OnInitComplete onInitComplete;
    private OnPaymentComplete onPaymentComplete;

    public YandexShopHelper(Context context) {
        this.context = context;
    }

    /**
     * Can be called again: callbacks and dialog are replaced each time. The dialog is stored first
     * because showWait uses it. With no network the dialog is cancelled at once and neither init
     * callback runs.
     */
    public void init(final OnInitComplete onInitComplete, OnPaymentComplete onPaymentComplete, ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }

        this.onInitComplete = onInitComplete;
        this.onPaymentComplete = onPaymentComplete;

        showWait();
        if (GameUtil.haveNetworkConnection(context)) {

            // Fills the store key map read a few lines below. The options restrict the helper to
            // the Yandex store and give it that store's key.
            InAppConfig.init();
            OpenIabHelper.Options options = new OpenIabHelper.Options.Builder()
                    .addAvailableStoreNames(OpenIabHelper.NAME_YANDEX)
                    .addPreferredStoreName(OpenIabHelper.NAME_YANDEX)
                    .setStoreSearchStrategy(1)
                    .addStoreKey(OpenIabHelper.NAME_YANDEX, InAppConfig.STORE_KEYS_MAP.get(OpenIabHelper.NAME_YANDEX)).build();

            mHelper = new OpenIabHelper(context, options);
            // Setup reports back through onIabSetupFinishedListener, which does the rest of
            // initialisation.
            mHelper.startSetup(onIabSetupFinishedListener);
        } else {
            showError();
        }
    }

    private IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            Log.d(TAG, "onIabSetupFinishedListener: [" + result.isSuccess() + "]");
            if (result.isSuccess()) {
                // The product request and the direct billing call block, so they run off the UI
                // thread. Every failure path sets the error flag, so a single init callback runs
                // at the end of this task.
                ThreadUtil.executeInBG(new Runnable() {
                    @Override
                    public void run() {
                        boolean error = false;
                        try {
                            // Cached items are cleared before the server list is fetched. A null
                            // or empty server list goes straight to onError.
                            ShopUtil.clearShopItems();
                            ShopUtil.shopItems = ShopUtil.requestYandexProducts();
                            if (ShopUtil.shopItems != null && ShopUtil.shopItems.hasItems()) {
                                ArrayList<String> itemIdList = new ArrayList<String>();
                                for (ShopItem shopItem : ShopUtil.shopItems.getItems()) {
                                    itemIdList.add(shopItem.inAppId);
                                }
                                // The IDs go both to InAppConfig and into the query bundle under
                                // ITEM_ID_LIST, the key getSkuDetails reads.
                                InAppConfig.updateSKU(itemIdList);
                                Bundle querySkus = new Bundle();
                                querySkus.putStringArrayList("ITEM_ID_LIST", itemIdList);

                                try {
                                    // Reads the private appstore field of OpenIabHelper, then the
                                    // private mService field of IabHelper, to reach the raw
                                    // billing service. A field that is missing, or of an
                                    // unexpected type, throws and ends in the outer catch with
                                    // onError.
                                    Field appstoreField = OpenIabHelper.class.getDeclaredField("appstore");
                                    appstoreField.setAccessible(true);
                                    OpenAppstore openAppstore = (OpenAppstore) appstoreField.get(mHelper);
                                    AppstoreInAppBillingService appstoreInAppBillingService = openAppstore.getInAppBillingService();
                                    Field serviceField = IabHelper.class.getDeclaredField("mService");
                                    serviceField.setAccessible(true);
                                    IInAppBillingService service = (IInAppBillingService) serviceField.get(appstoreInAppBillingService);
                                    // Passes the app package and the inapp item type. The returned
                                    // bundle holds a response code and a list of JSON strings, one
                                    // per product.
                                    Bundle skuDetails = service.getSkuDetails(3,
                                            AppApplication.getAppContext().getPackageName(),
                                            "inapp",
                                            querySkus);

                                    // A missing or non-zero RESPONSE_CODE, or an empty
                                    // DETAILS_LIST, counts as an error and skips the inventory
                                    // query.
                                    if (!skuDetails.containsKey("RESPONSE_CODE") || skuDetails.getInt("RESPONSE_CODE") != 0) {
                                        error = true;
                                    } else {
                                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                                        if (responseList == null || responseList.size() <= 0) {
                                            error = true;
                                        } else {
                                            ArrayList<ShopItem> items = new ArrayList<ShopItem>(responseList.size());
                                            JSONObject object;
                                            for (String thisResponse : responseList) {
                                                try {
                                                    object = new JSONObject(thisResponse);
                                                    ShopItem shopItem = new ShopItem();
                                                    // A JSON string without productId or price throws
                                                    // JSONException and only that product is skipped.
                                                    shopItem.inAppId = object.getString("productId");
                                                    //Пропускаем товары, которых нет в списке с сервера
                                                    ShopItem item = ShopUtil.shopItems.getShopItem(shopItem.inAppId);
                                                    if (item == null) {
                                                        continue;
                                                    }

                                                    // The displayed price text comes from the store,
                                                    // while realMoney is copied from the matching server
                                                    // item.
                                                    shopItem.price = object.getString("price");
                                                    if (object.getString("price").contains(" ")) {
                                                        // Takes the text between the first space and the
                                                        // first dot, so "abc 59.00" gives 59. A price with a
                                                        // space but no dot makes substring throw, which the
                                                        // JSONException catch does not handle, so the whole
                                                        // init fails. Items without a space keep whatever
                                                        // priceMicros ShopItem starts with.
                                                        shopItem.priceMicros = Integer.parseInt(object.getString("price").substring(object.getString("price").indexOf(" ") + 1, object.getString("price").indexOf(".")));
                                                    }
                                                    shopItem.realMoney = item.realMoney;
                                                    items.add(shopItem);
                                                } catch (JSONException e) {
                                                }
                                            }

                                            ShopUtil.ShopItems newShopItems = new ShopUtil.ShopItems();
                                            // Sorting ascending by priceMicros puts equal prices
                                            // next to each other, which the pair walk below relies
                                            // on.
                                            Collections.sort(items, new Comparator<ShopItem>() {
                                                @Override
                                                public int compare(ShopItem lhs, ShopItem rhs) {
                                                    return lhs.priceMicros - rhs.priceMicros;
                                                }
                                            });

                                            // Walks adjacent pairs of equal price. The item with
                                            // the lower realMoney is removed. i is stepped back so
                                            // the new neighbour pair is compared again.
                                            for (int i = 0; i < items.size(); i++) {
                                                // Example: prices 59, 59, 99 with realMoney 10, 20,
                                                // 5. At i=0 the first item is removed and i becomes
                                                // -1. The loop raises it back to 0, compares 59 with
                                                // 99, and stops. Equal realMoney removes neither
                                                // item, so both are kept.
                                                if (i < items.size() - 1) {
                                                    ShopItem lhs = items.get(i);
                                                    ShopItem rhs = items.get(i + 1);
                                                    if (lhs.priceMicros == rhs.priceMicros) {
                                                        if (lhs.realMoney < rhs.realMoney) {
                                                            //При одинаковой цене оставляем товар с большим realMoney
                                                            items.remove(i);
                                                            i--;
                                                        } else if (lhs.realMoney > rhs.realMoney) {
                                                            items.remove(i + 1);
                                                            i--;
                                                        }
                                                    }
                                                }
                                            }

                                            // The filtered list replaces ShopUtil.shopItems with a
                                            // fresh creation time. If nothing survived the
                                            // filtering, init reports an error.
                                            newShopItems.items = items;
                                            newShopItems.creationTime = System.currentTimeMillis();
                                            ShopUtil.shopItems = newShopItems;

                                            if (ShopUtil.shopItems.hasItems()) {
                                                final List<String> inAppIds = new ArrayList<String>(ShopUtil.shopItems.getItems().size());
                                                for (ShopItem shopItem : ShopUtil.shopItems.getItems()) {
                                                    inAppIds.add(shopItem.inAppId);
                                                }

                                                // The inventory query is posted to the UI thread, so
                                                // it may still be pending when onComplete fires.
                                                // Success of init does not wait for leftover
                                                // purchases to be handled.
                                                ThreadUtil.postOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mHelper.queryInventoryAsync(false, inAppIds, queryInventoryFinishedListener);
                                                    }
                                                });
                                            } else {
                                                error = true;
                                            }
                                        }
                                    }
                                } catch (RemoteException e) {
                                    error = true;
                                }
                            } else {
                                error = true;
                            }
                        } catch (Exception e) {
                            // Any other exception, including reflection or price parsing failures,
                            // cancels the dialog and leads to onError.
                            Log.e(TAG, "Error", e);
                            showError();
                            error = true;
                        }

                        if (!error) {
                            onInitComplete.onComplete();
                        } else {
                            onInitComplete.onError();
                        }
                    }
                });
            } else {
                // When setup fails, only the dialog is cancelled; neither init callback runs.
                dismissInProcessDialog();
            }
        }
    };

    /**
     * Shows the shared dialog with the sending-to-server message while a new purchase is posted.
     */
    private void showInProcessDialog() {
        progressDialog.setMessage(context.getString(R.string.buy_send_to_server));
        progressDialog.show();
    }

    private void dismissInProcessDialog() {
        progressDialog.cancel();
    }

    private boolean process;

    /**
     * mHelper must already exist, so init has to have run. The activity must pass its result to
     * handleActivityResult for purchaseFinishedListener to be called.
     */
    public void purchase(Activity activity, String sku) {

        mHelper.launchPurchaseFlow(activity, sku, 10001, purchaseFinishedListener);
    }

    private void showWait() {
        progressDialog.show();
    }

    private void showError() {
        progressDialog.cancel();
    }

    /**
     * Collects purchases still owned for the current shop items. Each one is posted to the server
     * on a background thread and consumed if the server accepts it.
     */
    private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result.isSuccess()) {
                final List<Purchase> purchases = new ArrayList<Purchase>();
                for (ShopItem shopItem : ShopUtil.shopItems.getItems()) {
                    Purchase purchase = inv.getPurchase(shopItem.inAppId);
                    if (purchase != null) {
                        purchases.add(purchase);
                    }
                }

                ThreadUtil.executeInBG(new Runnable() {
                    @Override
                    public void run() {
                        boolean error = false;
                        for (Purchase purchase : purchases) {
                            boolean success = ShopUtil.doYandexPayPostRequest(purchase);
                            // The flag stays set once any post fails, so one support toast is
                            // shown however many posts fail.
                            if (!error && !success) {
                                error = true;
                            }

                            // Only purchases the server accepted are consumed; a rejected one is
                            // left unconsumed. Each consume reports its own toast.
                            if (success) {
                                mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(Purchase purchase, final IabResult result) {
                                        // Toasts are posted to the UI thread rather than shown
                                        // from this callback directly.
                                        ThreadUtil.postOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (result.isSuccess()) {
                                                    Toast.makeText(context, R.string.byu_consume, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(context, R.string.go_to_support, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }

                        if (error) {
                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.go_to_support, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            } else {
                // A failed inventory query only cancels the dialog; the shop items built during
                // init stay in place.
                showError();
            }
        }
    };

    /**
     * Reports once per consume result. purchaseFinishedListener passes a single purchase, so each
     * completed purchase gives one callback.
     */
    private IabHelper.OnConsumeMultiFinishedListener onConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).isSuccess()) {
                    onPaymentComplete.onComplete();
                } else {
                    onPaymentComplete.onError();
                }
            }
        }
    };


    /**
     * On success, shows the sending dialog and posts the purchase to the server in the background.
     * The purchase is consumed only if the server accepts it; otherwise onPaymentComplete.onError
     * runs directly.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
                    if (result.isSuccess()) {
                        showInProcessDialog();

                        ThreadUtil.executeInBG(new Runnable() {
                            @Override
                            public void run() {
                                process = true;
                                boolean success = ShopUtil.doYandexPayPostRequest(purchase);
                                if (success) {
                                    mHelper.consumeAsync(Collections.singletonList(purchase), onConsumeMultiFinishedListener);
                                } else {
                                    onPaymentComplete.onError();
                                }
                            }
                        });
                    } else {
                        // Response 7 shows the shop_to_complete alert, -1005 shows nothing, and
                        // any other failure code shows shop_try_later.
                        if (result.getResponse() == 7) {
                            AlertUtility.showAlertDialog(context, R.string.attention, R.string.shop_to_complete);
                        } else if (result.getResponse() == -1005) {
                            //Do nothing
                        } else {
                            AlertUtility.showAlertDialog(context, R.string.attention, R.string.shop_try_later);
                        }
                    }
                }
            };

    /**
     * Returns false when init never built a helper. Otherwise the helper decides whether the
     * result belongs to its purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Disposes the helper if one exists and cancels the shared dialog, so the dialog must have
     * been set by init.
     */
    public void destroy() {
        if (mHelper != null) {
            mHelper.dispose();
        }
        dismissInProcessDialog();
    }

    /**
     * Both methods are called from the background task started after a successful setup, not on
     * the UI thread.
     */
    public interface OnInitComplete {
        void onComplete();

        void onError();
    }

    /**
     * onError runs on a background thread when the server rejects a new purchase. Otherwise the
     * callbacks come from the consume results.
     */
    public interface OnPaymentComplete {
        void onComplete();

        void onError();
    }
}
