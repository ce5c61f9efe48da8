/*
 * Wraps the bound store service behind callbacks. startSetup must have connected before any other
 * call, because the query, purchase and consume calls read mService directly. launchPurchaseFlow
 * leaves the request code and listener pending, and the activity's result must be passed to
 * handleActivityResult, which clears them. Results use the store's own codes (0 for success) and
 * negative local codes from -1001 to -1006 for failures that arise here. dispose unbinds and drops
 * the pending state.
 */
package ru.lorvator.coreapp.util.shop;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import ru.lorvator.coreapp.util.ThreadUtil;
import ru.lorvator.coreapp.util.core.IabResult;

/**
 * In-app billing (v3) over the store's billing service: binds it, lists the owned purchases, runs
 * the buy screen and consumes purchases. Purchases are not checked here: the game's server checks
 * each one (ShopUtil.doPayPostRequest). The async calls work on a background thread and call their
 * listener on the UI thread.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The two lists are parallel: results.get(i) is the outcome for purchases.get(i).
     */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * Every service call passes this version and the "inapp" type, so subscriptions are never
     * queried, bought or consumed here.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";

    private final Context mContext;
    private final Intent mBindIntent;
    /**
     * Non-null only while a bind is in progress or held, so dispose unbinds only what startSetup
     * bound.
     */
    private ServiceConnection mConnection;
    /**
     * The request code and listener describe the one purchase in flight; a null listener means
     * none is pending.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** The bound billing service, null until setup has bound it. */
    public IInAppBillingService mService;

    /**
     * Google Play's billing service. The key is not used: the game's server checks the purchases.
     */
    public IabHelper(Context context, String base64Key) {
        // The explicit package makes the bind intent resolve only to the store app's service;
        // Android refuses implicit service intents from Lollipop on.
        this(context, new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"));
    }

    /** The billing service of another store, bound with its own intent. */
    public IabHelper(Context context, Intent bindIntent) {
        // The application context is used for binding and unbinding alike, so the connection is
        // not tied to the activity that created the helper.
        mContext = context.getApplicationContext();
        mBindIntent = bindIntent;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The listener is called from onServiceConnected, so setup reports later, once the system
        // connects, and not inside startSetup.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable"));
                    return;
                }
                try {
                    // The store's answer passes through as the result code, so a non-zero value
                    // here is the store's own reason and not a local code.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE);
                    listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Setup successful" : "Billing v3 not supported"));
                } catch (RemoteException e) {
                    // -1001 is the local code for a failed remote call, and every other method
                    // reuses it.
                    listener.onIabSetupFinished(new IabResult(-1001, "Remote exception during setup"));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Once the service drops, mService is null until startSetup connects again.
                mService = null;
            }
        };
        // When the bind is refused, the listener is called synchronously, and mConnection is
        // cleared so dispose does not unbind a connection that was never made.
        if (!mContext.bindService(mBindIntent, mConnection, Context.BIND_AUTO_CREATE)) {
            mConnection = null;
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable"));
        }
    }

    /**
     * The inventory holds the owned purchases only: no caller reads SKU details from it, so
     * querySkuDetails and moreSkus are not used.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // getPurchases is a blocking remote call, so it runs on a background thread, and only the
        // finished result is posted back to the UI thread.
        ThreadUtil.executeInBG(() -> {
            final Inventory inventory = new Inventory();
            final IabResult result = queryPurchases(inventory);
            ThreadUtil.postOnUiThread(() -> listener.onQueryInventoryFinished(result, inventory));
        });
    }

    private IabResult queryPurchases(Inventory inventory) {
        try {
            // The null continuation token asks for the owned list from its start.
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE, null);
            int response = owned.getInt("RESPONSE_CODE");
            // On a store error the inventory is left empty.
            if (response != 0) return new IabResult(response, "Error querying owned items");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are parallel. A malformed entry stops the loop with
            // -1002, but the purchases already added stay in the inventory.
            for (int i = 0; i < data.size(); i++)
                inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            return new IabResult(0, "Inventory refresh successful");
        } catch (RemoteException e) {
            return new IabResult(-1001, "Remote exception while querying owned items");
        } catch (JSONException e) {
            return new IabResult(-1002, "Bad purchase data in the inventory");
        }
    }

    /** Opens the store's buy screen; its result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        try {
            // The empty string is the developer payload; nothing is sent with the purchase.
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE, "");
            int response = buy.getInt("RESPONSE_CODE");
            // On a refusal the listener is told at once, and no request code or listener is
            // stored.
            if (response != 0) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // These must be stored before the buy screen starts, because its result arrives later
            // through the activity and handleActivityResult matches it against them.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(-1001, "Remote exception while starting the purchase"), null);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a later result carrying the same request code is not reported for a
            // purchase that never started.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(-1004, "Failed to send the buy intent"), null);
        }
    }

    /** Returns false when the result is not for the purchase this helper started. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request, or one that comes when nothing is pending, is left to the
        // activity. The listener is taken and cleared before it is called, so each purchase is
        // reported at most once.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(-1005, "User cancelled"), null);
            return true;
        }
        // A missing data intent gives -1002, and a missing RESPONSE_CODE extra counts as 0. For
        // example, RESULT_OK with code 0 but no purchase JSON reaches the failure branch as -1006.
        int response = data == null ? -1002 : data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        if (resultCode != Activity.RESULT_OK || response != 0 || purchaseData == null) {
            // A store code is kept when present; otherwise -1006 marks a failure with no code,
            // such as a result code other than OK that came with code 0.
            listener.onIabPurchaseFinished(new IabResult(response != 0 ? response : -1006, "Purchase failed"), null);
            return true;
        }
        try {
            // The signature may be absent. Purchase throws if the JSON lacks productId or
            // purchaseToken.
            Purchase purchase = new Purchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(-1002, "Bad purchase data"), null);
        }
        return true;
    }

    /** Consumes each purchase by its token; the results line up with the purchases. */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        // Each purchase is consumed in list order on a background thread. A failed one does not
        // stop the rest, so results always has one entry per purchase.
        ThreadUtil.executeInBG(() -> {
            final List<IabResult> results = new ArrayList<IabResult>();
            for (Purchase purchase : purchases) {
                try {
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    results.add(new IabResult(response, (response == 0 ? "Consumed " : "Error consuming ") + purchase.getSku()));
                } catch (RemoteException e) {
                    results.add(new IabResult(-1001, "Remote exception while consuming " + purchase.getSku()));
                }
            }
            ThreadUtil.postOnUiThread(() -> listener.onConsumeMultiFinished(purchases, results));
        });
    }

    /**
     * Unbinds if bound and drops the service and any pending purchase, so a later
     * handleActivityResult returns false. A second call does nothing more, because mConnection is
     * already null.
     */
    public void dispose() {
        if (mConnection != null) mContext.unbindService(mConnection);
        mConnection = null;
        mService = null;
        mPurchaseListener = null;
    }
}
