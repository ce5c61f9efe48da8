// Stand-in for OpenIAB (not served by any registry): a store's billing service. The app uses it
// only as a type; the stand-in's one implementation is appstore.googleUtils.IabHelper.
package org.onepf.oms;

/**
 * This is empty here; OpenIAB's interface declares the setup, query, purchase and consume calls.
 */
public interface AppstoreInAppBillingService {
}
