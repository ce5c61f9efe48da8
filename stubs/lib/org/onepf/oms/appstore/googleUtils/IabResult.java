// Stand-in for OpenIAB's googleUtils.IabResult (not served by any registry): the app's own result.
package org.onepf.oms.appstore.googleUtils;

public class IabResult extends ru.lorvator.coreapp.util.core.IabResult {
    public IabResult(int response, String message) {
        super(response, message);
    }
}
