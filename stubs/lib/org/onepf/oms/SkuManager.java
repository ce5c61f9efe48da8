// Stand-in for OpenIAB's SkuManager (not served by any registry): only the members this app calls.
package org.onepf.oms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store's SKU for each of the app's SKUs, per store. A SKU is mapped once per store.
 */
public class SkuManager {
    private static final SkuManager INSTANCE = new SkuManager();

    private final Map<String, String> storeSkus = new ConcurrentHashMap<String, String>();

    public static SkuManager getInstance() {
        return INSTANCE;
    }

    public SkuManager mapSku(String sku, String storeName, String storeSku) {
        if (storeSkus.putIfAbsent(storeName + '/' + sku, storeSku) != null)
            throw new IllegalArgumentException("SKU " + sku + " is already mapped for " + storeName);
        return this;
    }

    /** The store's SKU, or null when the SKU is not mapped for that store. */
    public String getSku(String sku, String storeName) {
        return storeSkus.get(storeName + '/' + sku);
    }
}
