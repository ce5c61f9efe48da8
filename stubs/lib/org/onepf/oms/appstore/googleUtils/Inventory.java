// Stand-in for OpenIAB's googleUtils.Inventory (not served by any registry): the app's own
// util.shop.Inventory seen through the member the app calls.
package org.onepf.oms.appstore.googleUtils;

public class Inventory {
    private final ru.lorvator.coreapp.util.shop.Inventory inventory;

    Inventory(ru.lorvator.coreapp.util.shop.Inventory inventory) {
        this.inventory = inventory;
    }

    /** Null when the SKU is not owned. */
    public Purchase getPurchase(String sku) {
        ru.lorvator.coreapp.util.shop.Purchase purchase = inventory.getPurchase(sku);
        return purchase == null ? null : new Purchase(purchase);
    }
}
