// Stand-in for the stores' billing services (Google Play's and the Yandex store's
// IInAppBillingService, which only the store apps on a phone provide): a catalogue that the test
// sets, owned purchases, consume, and a buy screen that ends unpaid unless the test pays it.
package ru.lorvator.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

public class StoreBillingService extends Service {

    /** A product of the catalogue; the price in micros (99 RUB is 99000000) of a currency code. */
    public static class Product {
        final String sku;
        final String title;
        final long priceMicros;
        final String currency;

        public Product(String sku, String title, long priceMicros, String currency) {
            this.sku = sku;
            this.title = title;
            this.priceMicros = priceMicros;
            this.currency = currency;
        }
    }

    private static class Owned {
        final String data;
        final String signature;
        final String token;

        Owned(String data, String signature, String token) {
            this.data = data;
            this.signature = signature;
            this.token = token;
        }
    }

    private static final String YANDEX_BIND = "org.onepf.oms.billing.BIND";
    private static final String EXTRA_SKU = "sku";

    private static final Map<String, Product> catalogue = new LinkedHashMap<String, Product>();
    private static final Map<String, Owned> owned = new LinkedHashMap<String, Owned>();
    private static int orders;

    /** Registers this service for Google Play's and the Yandex store's bind intents. */
    public static void register(Application app) {
        Intent[] binds = {
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new Intent(YANDEX_BIND).setPackage("com.yandex.store")};
        for (Intent bind : binds) {
            IBinder binder = Robolectric.setupService(StoreBillingService.class).onBind(bind);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(bind.getPackage(), StoreBillingService.class.getName()), binder);
        }
    }

    /** Replaces the catalogue (both stores sell it) and forgets every owned purchase. */
    public static synchronized void setProducts(Product... products) {
        catalogue.clear();
        owned.clear();
        for (Product product : products) catalogue.put(product.sku, product);
    }

    /** The user pays for the SKU: a purchase of it is owned until the app consumes it. */
    public static synchronized void pay(String sku) {
        if (!catalogue.containsKey(sku)) throw new IllegalArgumentException("Not in the catalogue: " + sku);
        try {
            String token = UUID.randomUUID().toString();
            String data = new JSONObject()
                    .put("orderId", "ORDER." + (++orders))
                    .put("packageName", RuntimeEnvironment.getApplication().getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token).toString();
            // Stands in for the store's signature: a digest of the data, checked by nobody here.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            owned.put(sku, new Owned(data, Base64.getEncoder().encodeToString(digest), token));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends the buy screen that the activity opened last and delivers its result to the activity's
     * onActivityResult: paid (the SKU is paid with pay(sku) and returned) or cancelled by the user.
     */
    public static void finishBuy(Activity activity, boolean paid) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        PendingIntent buyScreen = ((RoboIntentSender) request.intentSender).getPendingIntent();
        String sku = shadowOf(buyScreen).getSavedIntent().getStringExtra(EXTRA_SKU);
        Intent result = new Intent();
        if (!paid) {
            result.putExtra("RESPONSE_CODE", 1);
            shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, result);
            return;
        }
        Owned purchase;
        synchronized (StoreBillingService.class) {
            pay(sku);
            purchase = owned.get(sku);
        }
        result.putExtra("RESPONSE_CODE", 0);
        result.putExtra("INAPP_PURCHASE_DATA", purchase.data);
        result.putExtra("INAPP_DATA_SIGNATURE", purchase.signature);
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, result);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Store(YANDEX_BIND.equals(intent.getAction()), intent.getPackage());
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /** One store's billing service; the stores differ in the price text and the package. */
    private class Store extends IInAppBillingService.Stub {
        private final boolean yandex;
        private final String storePackage;

        Store(boolean yandex, String storePackage) {
            this.yandex = yandex;
            this.storePackage = storePackage;
        }

        /** Yandex: "RUB 99.00"; Google Play: the local text, such as "99,00 ₽". */
        private String price(Product product) {
            if (yandex)
                return String.format(Locale.US, "%s %d.%02d", product.currency,
                        product.priceMicros / 1000000, product.priceMicros % 1000000 / 10000);
            NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("ru", "RU"));
            format.setCurrency(Currency.getInstance(product.currency));
            return format.format(product.priceMicros / 1000000.0);
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only "inapp" counts as supported here, while Google Play's billing service also
            // answers 0 for "subs" on devices that support subscriptions.
            return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null) return response(5);
            ArrayList<String> details = new ArrayList<String>();
            synchronized (StoreBillingService.class) {
                for (String sku : skus) {
                    Product product = catalogue.get(sku);
                    if (product == null) continue;
                    try {
                        // The JSON here has no "description" field, although Google Play's SKU
                        // details carry one.
                        details.add(new JSONObject()
                                .put("productId", sku)
                                .put("type", "inapp")
                                .put("title", product.title)
                                .put("price", price(product))
                                .put("price_amount_micros", product.priceMicros)
                                .put("price_currency_code", product.currency).toString());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            Bundle bundle = response(0);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        /**
         * The developerPayload is ignored here, and pay() leaves it out of the purchase data,
         * whereas Google Play returns the payload given here in the purchase's JSON.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            synchronized (StoreBillingService.class) {
                if (!catalogue.containsKey(sku)) return response(4);
                if (owned.containsKey(sku)) return response(7);
            }
            Intent screen = new Intent("ru.lorvator.stubs.BUY").setPackage(storePackage).putExtra(EXTRA_SKU, sku);
            Bundle bundle = response(0);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        /**
         * Type and continuationToken are ignored here, and no INAPP_CONTINUATION_TOKEN is ever
         * returned, so every owned purchase comes back in one page. Google Play instead splits
         * long lists with that token.
         */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (StoreBillingService.class) {
                for (Map.Entry<String, Owned> entry : owned.entrySet()) {
                    skus.add(entry.getKey());
                    data.add(entry.getValue().data);
                    signatures.add(entry.getValue().signature);
                }
            }
            Bundle bundle = response(0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (StoreBillingService.class) {
                for (Iterator<Owned> it = owned.values().iterator(); it.hasNext(); ) {
                    if (it.next().token.equals(purchaseToken)) {
                        it.remove();
                        return 0;
                    }
                }
            }
            return 8;
        }
    }
}
