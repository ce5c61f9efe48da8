// Stand-in for OpenIAB's googleUtils.Purchase (not served by any registry): the app's own
// util.shop.Purchase seen through the members the app calls.
package org.onepf.oms.appstore.googleUtils;

public class Purchase {
    final ru.lorvator.coreapp.util.shop.Purchase purchase;

    Purchase(ru.lorvator.coreapp.util.shop.Purchase purchase) {
        this.purchase = purchase;
    }

    public String getOrderId() { return purchase.getOrderId(); }

    public String getOriginalJson() { return purchase.getOriginalJson(); }

    public String getSignature() { return purchase.getSignature(); }
}
