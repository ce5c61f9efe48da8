// Stand-in for OpenIAB's googleUtils.IabHelper (not served by any registry): hands the billing work
// on to the app's own util.shop.IabHelper and converts its results, purchases and inventory.
package org.onepf.oms.appstore.googleUtils;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.onepf.oms.AppstoreInAppBillingService;

public class IabHelper implements AppstoreInAppBillingService {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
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

    private final ru.lorvator.coreapp.util.shop.IabHelper helper;

    /** The bound billing service, set once setup has bound it (the shop helpers read it). */
    private IInAppBillingService mService;

    public IabHelper(ru.lorvator.coreapp.util.shop.IabHelper helper) {
        this.helper = helper;
    }

    private static IabResult result(ru.lorvator.coreapp.util.core.IabResult result) {
        return new IabResult(result.getResponse(), result.getMessage());
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        helper.startSetup(result -> {
            mService = helper.mService;
            listener.onIabSetupFinished(result(result));
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        helper.queryInventoryAsync(querySkuDetails, moreSkus,
                (result, inventory) -> listener.onQueryInventoryFinished(result(result), new Inventory(inventory)));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        helper.launchPurchaseFlow(activity, sku, requestCode,
                (result, info) -> listener.onIabPurchaseFinished(result(result), info == null ? null : new Purchase(info)));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        List<ru.lorvator.coreapp.util.shop.Purchase> own = new ArrayList<ru.lorvator.coreapp.util.shop.Purchase>();
        for (Purchase purchase : purchases) own.add(purchase.purchase);
        helper.consumeAsync(own, (consumed, results) -> {
            List<IabResult> converted = new ArrayList<IabResult>();
            for (ru.lorvator.coreapp.util.core.IabResult result : results) converted.add(result(result));
            listener.onConsumeMultiFinished(purchases, converted);
        });
    }

    public void dispose() {
        helper.dispose();
        mService = null;
    }
}
