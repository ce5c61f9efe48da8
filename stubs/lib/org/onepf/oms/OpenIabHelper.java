// Stand-in for OpenIAB's OpenIabHelper (not served by any registry): only the members this app
// calls. It sets up the first of the named stores whose billing service answers and hands every
// call on to that store's billing service.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.onepf.oms.appstore.GooglePlay;
import org.onepf.oms.appstore.OpenAppstore;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class OpenIabHelper {
    public static final String NAME_GOOGLE = "com.google.play";
    public static final String NAME_YANDEX = "com.yandex.store";

    public static class Options {
        /** Preferred stores first, then the other available ones. */
        final Set<String> storeNames = new LinkedHashSet<String>();
        final Map<String, String> storeKeys = new HashMap<String, String>();

        public static class Builder {
            private final Options options = new Options();
            private final Set<String> available = new LinkedHashSet<String>();

            public Builder addAvailableStoreNames(String... names) {
                available.addAll(Arrays.asList(names));
                return this;
            }

            public Builder addPreferredStoreName(String... names) {
                options.storeNames.addAll(Arrays.asList(names));
                return this;
            }

            /** Only the named stores are tried, in the order above, so there is nothing to search. */
            public Builder setStoreSearchStrategy(int strategy) {
                return this;
            }

            public Builder addStoreKey(String storeName, String publicKey) {
                options.storeKeys.put(storeName, publicKey);
                return this;
            }

            public Options build() {
                options.storeNames.addAll(available);
                return options;
            }
        }
    }

    private final Context context;
    private final Options options;
    private Appstore appstore;

    public OpenIabHelper(Context context, Options options) {
        this.context = context;
        this.options = options;
    }

    public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
        setupNext(options.storeNames.iterator(), listener);
    }

    private void setupNext(final Iterator<String> names, final IabHelper.OnIabSetupFinishedListener listener) {
        if (!names.hasNext()) {
            listener.onIabSetupFinished(new IabResult(3, "No store's billing service answered"));
            return;
        }
        String name = names.next();
        // Only these two names yield a store here. Names of the other stores that OpenIAB supports
        // are skipped, as though they were unknown.
        final Appstore store = NAME_GOOGLE.equals(name) ? new GooglePlay(context, options.storeKeys.get(name))
                : NAME_YANDEX.equals(name) ? new OpenAppstore(context, name) : null;
        if (store == null) {
            setupNext(names, listener);
            return;
        }
        store.getInAppBillingService().startSetup(result -> {
            if (result.isSuccess()) {
                appstore = store;
                listener.onIabSetupFinished(result);
            } else {
                store.getInAppBillingService().dispose();
                setupNext(names, listener);
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, IabHelper.QueryInventoryFinishedListener listener) {
        appstore.getInAppBillingService().queryInventoryAsync(querySkuDetails, moreSkus, listener);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener) {
        appstore.getInAppBillingService().launchPurchaseFlow(activity, sku, requestCode, listener);
    }

    /** False when no store is set up or the result is not for its purchase. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return appstore != null && appstore.getInAppBillingService().handleActivityResult(requestCode, resultCode, data);
    }

    public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
        appstore.getInAppBillingService().consumeAsync(Collections.singletonList(purchase),
                (purchases, results) -> listener.onConsumeFinished(purchase, results.get(0)));
    }

    public void consumeAsync(List<Purchase> purchases, IabHelper.OnConsumeMultiFinishedListener listener) {
        appstore.getInAppBillingService().consumeAsync(purchases, listener);
    }

    public void dispose() {
        if (appstore != null) appstore.getInAppBillingService().dispose();
        appstore = null;
    }
}
