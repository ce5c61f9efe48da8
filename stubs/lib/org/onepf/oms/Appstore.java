// Stand-in for OpenIAB (not served by any registry): a store that OpenIabHelper can choose, with
// its billing service.
package org.onepf.oms;

import org.onepf.oms.appstore.googleUtils.IabHelper;

public abstract class Appstore {
    private final IabHelper billing;

    protected Appstore(IabHelper billing) {
        this.billing = billing;
    }

    /**
     * This returns IabHelper, while OpenIAB's Appstore, an interface, returns an
     * AppstoreInAppBillingService.
     */
    public IabHelper getInAppBillingService() {
        return billing;
    }
}
