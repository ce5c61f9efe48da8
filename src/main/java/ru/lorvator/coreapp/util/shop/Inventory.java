package ru.lorvator.coreapp.util.shop;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns and has not consumed yet, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    /** Null when the SKU is not owned. */
    public Purchase getPurchase(String sku) { return mPurchases.get(sku); }

    /**
     * There is one entry per SKU, so a second purchase of the same SKU replaces the first.
     */
    void addPurchase(Purchase purchase) { mPurchases.put(purchase.getSku(), purchase); }
}
