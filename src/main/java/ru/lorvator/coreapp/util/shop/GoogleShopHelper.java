/*
 * Sets up Google Play in-app billing through OpenIAB, then builds the shop catalogue. It merges
 * the server's product list from ShopUtil with Play's prices, sorts the items by price and drops
 * duplicates, and stores the result in ShopUtil.shopItems. After that it queries the inventory, so
 * purchases that are still owned are sent to the server and consumed. The expected order of calls
 * is: construct with a context, call init with callbacks and a dialog, call purchase only after
 * init has set up the billing helper, pass activity results to handleActivityResult, and call
 * destroy at teardown. Each purchase is posted to the server through ShopUtil.doPayPostRequest
 * before it is consumed.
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
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.GooglePlay;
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

public class GoogleShopHelper {

    private static final String TAG = "ShopHelper";

    /**
     * Set by init; the dialog helpers and destroy use it directly, so init must run before any of
     * them.
     */
    private ProgressDialog progressDialog;

    private Context context;

    /**
     * Null until init runs with a network connection; purchase uses it without a null check.
     */
    private OpenIabHelper mHelper;

    private OnInitComplete onInitComplete;

    private OnPaymentComplete onPaymentComplete;

    public GoogleShopHelper(Context context) {
        this.context = context;
    }

    /**
     * A previous billing helper is disposed first, so calling init again does not leave two
     * connections open. Without a network connection the wait dialog is cancelled and neither init
     * callback is called.
     */
    public void init(OnInitComplete onInitComplete, OnPaymentComplete onPaymentComplete, ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }

        this.onInitComplete = onInitComplete;
        this.onPaymentComplete = onPaymentComplete;

        showWait();

        if (GameUtil.haveNetworkConnection(context)) {

            InAppConfig.init();

            // Only Google Play is allowed and preferred, with the store key taken from InAppConfig
            // after InAppConfig.init.
            OpenIabHelper.Options opt = new OpenIabHelper.Options.Builder()
                    .addAvailableStoreNames(OpenIabHelper.NAME_GOOGLE)
                    .addPreferredStoreName(OpenIabHelper.NAME_GOOGLE)
                    .setStoreSearchStrategy(2)
                    .addStoreKey(OpenIabHelper.NAME_GOOGLE, InAppConfig.STORE_KEYS_MAP.get(OpenIabHelper.NAME_GOOGLE))
                    .build();

            mHelper = new OpenIabHelper(context, opt);
            // Setup runs asynchronously; its result arrives in onIabSetupFinishedListener.
            mHelper.startSetup(onIabSetupFinishedListener);

        } else {
            showError();
        }
    }

    public interface OnInitComplete {

        void onComplete();

        void onError();
    }

    public interface OnPaymentComplete {
        void onComplete();
        void onError();
    }

    public void purchase(Activity activity, String skuId) {
        // The host activity must pass results with this code to handleActivityResult; the outcome
        // then reaches purchaseFinishedListener.
        int requestCode = 10001;
        mHelper.launchPurchaseFlow(activity, skuId, requestCode, purchaseFinishedListener);

    }

    public boolean handleActivityResult(int requestCode, int responseCode, Intent intent) {
        // Returns false before init, so the caller can handle the result itself.
        return mHelper != null && mHelper.handleActivityResult(requestCode, responseCode, intent);
    }

    //region Progress dialog
    private void showInProcessDialog() {
        // Changes the message of the shared dialog before showing it again, so the text set at
        // init is replaced.
        progressDialog.setMessage(context.getString(R.string.buy_send_to_server));
        progressDialog.show();
    }

    private void dismissInProcessDialog() {
        progressDialog.cancel();
    }

    private void showWait() {
        progressDialog.show();
    }

    private void showError() {
        // Only cancels the dialog; the user sees no error message here.
        progressDialog.cancel();
    }
    //endregion

    public void destroy() {
        // After dispose the helper cannot be used until init runs again.
        if (mHelper != null) mHelper.dispose();
        dismissInProcessDialog();
    }
    //region Listeners
    private IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            Log.d(TAG, "onIabSetupFinishedListener: [" + result.isSuccess() + "]");

            // On success the catalogue is built on a background thread, because ShopUtil's product
            // request and the blocking getSkuDetails billing call run inside it.
            if (result.isSuccess()) {
                ThreadUtil.executeInBG(new Runnable() {
                    @Override
                    public void run() {

                        // Stays true unless a non-empty catalogue was built and the inventory
                        // query was posted; every other path, caught exceptions included, ends in
                        // onInitComplete.onError.
                        boolean error = true;

                        try {

                            ShopUtil.clearShopItems();

                            final ShopUtil.ShopItems shopItems = ShopUtil.requestProducts();
                            if (shopItems != null && shopItems.hasItems()) {
                                final ArrayList<String> productIds = new ArrayList<>();

                                for (final ShopItem item : shopItems.getItems()) {
                                    productIds.add(item.inAppId);
                                }

                                // InAppConfig receives the server's product IDs before Play is
                                // asked for their details.
                                InAppConfig.updateSKU(productIds);


                                final Bundle skuDetails = new Bundle();
                                // ITEM_ID_LIST is the bundle key from which the Play billing
                                // service reads the product IDs to look up.
                                skuDetails.putStringArrayList("ITEM_ID_LIST", productIds);

                                try {

                                    // The billing service is not exposed by OpenIAB, so it is reached through reflection
                                    Field appstoreField = OpenIabHelper.class.getDeclaredField("appstore");
                                    appstoreField.setAccessible(true);

                                    // Reading private fields by reflection depends on OpenIAB's
                                    // internal field names. A missing field throws
                                    // NoSuchFieldException, which the outer catch turns into
                                    // onError. The cast to GooglePlay holds because only the
                                    // Google store is allowed in the options.
                                    GooglePlay googlePlay = (GooglePlay) appstoreField.get(mHelper);

                                    IabHelper iabHelper = (IabHelper) googlePlay.getInAppBillingService();

                                    Field serviceField = IabHelper.class.getDeclaredField("mService");
                                    serviceField.setAccessible(true);

                                    IInAppBillingService service = (IInAppBillingService) serviceField.get(iabHelper);

                                    // Billing API version 3 for "inapp" products. A RESPONSE_CODE
                                    // of 0 means success, and DETAILS_LIST then holds one JSON
                                    // string per product that was found.
                                    final Bundle details = service.getSkuDetails(3, AppApplication.getAppContext().getPackageName(), "inapp", skuDetails);

                                    if (details.containsKey("RESPONSE_CODE")
                                            && details.getInt("RESPONSE_CODE") == 0) {
                                        final List<String> detailsList = details.getStringArrayList("DETAILS_LIST");

                                        if (detailsList != null && detailsList.size() > 0) {

                                            final List<ShopItem> skuShopItems = new ArrayList<>(detailsList.size());

                                            for (final String detail : detailsList) {

                                                // A detail missing any of the fields read below is
                                                // skipped by the empty catch, so the catalogue holds
                                                // only fully priced items.
                                                try {
                                                    final JSONObject object = new JSONObject(detail);

                                                    final String productId = object.getString("productId");

                                                    final ShopItem skuItem = new ShopItem();
                                                    skuItem.inAppId = productId;
                                                    skuItem.price = object.getString("price");
                                                    skuItem.currency = object.getString("price_currency_code");
                                                    // Micros are the price times 1,000,000; for example,
                                                    // a price of 1.99 gives 1990000.
                                                    skuItem.priceMicros = object.getInt("price_amount_micros");

                                                    // Play supplies the price and currency, while
                                                    // realMoney comes from the server item with the same
                                                    // product ID.
                                                    skuItem.realMoney = shopItems.getShopItem(skuItem.inAppId).realMoney;

                                                    skuShopItems.add(skuItem);
                                                } catch (JSONException e) {
                                                }
                                            }

                                            final ShopUtil.ShopItems items = new ShopUtil.ShopItems();

                                            // Sorts by ascending price in micros, so items with
                                            // equal prices end up next to each other for the loop
                                            // below.
                                            Collections.sort(skuShopItems, new Comparator<ShopItem>() {
                                                @Override
                                                public int compare(ShopItem s1, ShopItem s2) {
                                                    return s1.priceMicros - s2.priceMicros;
                                                }
                                            });

                                            // Among items with the same price keep the one with more real money
                                            for (int i = 0; i < skuShopItems.size(); i++) {
                                                if (i < skuShopItems.size() - 1) {
                                                    ShopItem s1 = skuShopItems.get(i);
                                                    ShopItem s2 = skuShopItems.get(i + 1);

                                                    // Items with equal price and equal realMoney are
                                                    // both kept. Example: prices 1.00, 1.00, 2.00 with
                                                    // realMoney 10, 20, 30. At i=0, 10 < 20 removes
                                                    // index 0, giving [1.00/20, 2.00/30]. i-- and the
                                                    // loop's i++ compare index 0 again, now 1.00 against
                                                    // 2.00, so nothing more is removed.
                                                    if (s1.priceMicros == s2.priceMicros) {
                                                        if (s1.realMoney < s2.realMoney) {
                                                            skuShopItems.remove(i);
                                                            i--;
                                                        } else if (s1.realMoney > s2.realMoney) {
                                                            skuShopItems.remove(i + 1);
                                                            i--;
                                                        }
                                                    }
                                                }
                                            }

                                            items.items = skuShopItems;
                                            items.creationTime = System.currentTimeMillis();

                                            // Replaces the shared catalogue that
                                            // queryInventoryFinishedListener and other ShopUtil
                                            // users read.
                                            ShopUtil.shopItems = items;

                                            if (items.hasItems()) {
                                                final List<String> skuIds = new ArrayList<>(items.getItems().size());
                                                for (ShopItem item : items.getItems()) {
                                                    skuIds.add(item.inAppId);
                                                }

                                                // The inventory query starts from the main thread.
                                                // Its result arrives later in
                                                // queryInventoryFinishedListener, after
                                                // onInitComplete has already been called below.
                                                ThreadUtil.postOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mHelper.queryInventoryAsync(false, skuIds, queryInventoryFinishedListener);
                                                    }
                                                });

                                                error = false;
                                            }
                                        }
                                    }
                                } catch (RemoteException e) {
                                }
                            }

                        } catch (Exception e) {
                            // Covers reflection, cast and parsing failures as well as anything
                            // thrown by ShopUtil; the dialog is cancelled and onError follows.
                            Log.e(TAG, "Error", e);
                            showError();
                        }

                        // Both callbacks are called on the background thread, so code in them that
                        // touches views must post to the UI thread.
                        if (!error) {
                            onInitComplete.onComplete();
                        } else {
                            onInitComplete.onError();
                        }
                    }
                });
            } else {
                // When setup fails, the dialog is cancelled and neither init callback is called.
                dismissInProcessDialog();
            }
        }
    };

    private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
            // Only catalogue items are checked, so an owned product left out of the filtered
            // catalogue is not redeemed here.
            if (result.isSuccess()) {
                final List<Purchase> purchases = new ArrayList<>();

                for (final ShopItem shopItem : ShopUtil.shopItems.getItems()) {
                    final Purchase purchase = inventory.getPurchase(shopItem.inAppId);

                    if (purchase != null) {
                        purchases.add(purchase);
                    }
                }

                // Each purchase is posted to the server in turn. Only accepted ones are consumed;
                // a rejected one stays owned, so the next inventory query finds it again.
                ThreadUtil.executeInBG(new Runnable() {
                    @Override
                    public void run() {
                        boolean error = false;
                        for (final Purchase purchase : purchases) {
                            boolean accepted = ShopUtil.doPayPostRequest(purchase);

                            // The flag stays true once any purchase is rejected, so at most one
                            // support toast is shown, however many purchases fail.
                            if (!error && !accepted) {
                                error = true;
                            }

                            if (accepted) {
                                mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(final Purchase purchase, final IabResult result) {

                                        // The toast is posted to the main thread whichever thread
                                        // delivers the consume result.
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
                // A failed inventory query cancels the dialog and shows no message.
                showError();
            }
        }
    };

    private IabHelper.OnConsumeMultiFinishedListener onConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            // Calls onPaymentComplete once for each result. purchaseFinishedListener consumes a
            // single-item list, so one purchase gives exactly one callback.
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).isSuccess()) {
                    onPaymentComplete.onComplete();
                } else {
                    onPaymentComplete.onError();
                }
            }
        }
    };


    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            if (result.isSuccess()) {
                showInProcessDialog();
                ThreadUtil.executeInBG(new Runnable() {
                    @Override
                    public void run() {
                        // The server must accept the purchase before it is consumed. If the server
                        // rejects it, the purchase stays owned and is redeemed through the
                        // inventory check on a later init. onError runs on the background thread.
                        boolean success = ShopUtil.doPayPostRequest(purchase);
                        if (success) {
                            mHelper.consumeAsync(Collections.singletonList(purchase), onConsumeMultiFinishedListener);
                        } else {
                            onPaymentComplete.onError();
                        }
                    }
                });
            } else if (result.getResponse() == 7) {
                // item already owned
                AlertUtility.showAlertDialog(context, R.string.attention, R.string.shop_to_complete);
            } else if (result.getResponse() != -1005) {
                // any error except cancellation by the user
                AlertUtility.showAlertDialog(context, R.string.attention, R.string.shop_try_later);
            }
        }
    };
    //endregion
}
