// Stand-in for OpenIAB's GooglePlay store (not served by any registry): Google Play's billing
// service, bound by the app's own util.shop.IabHelper.
package org.onepf.oms.appstore;

import android.content.Context;

import org.onepf.oms.Appstore;
import org.onepf.oms.appstore.googleUtils.IabHelper;

public class GooglePlay extends Appstore {
    public GooglePlay(Context context, String publicKey) {
        super(new IabHelper(new ru.lorvator.coreapp.util.shop.IabHelper(context, publicKey)));
    }
}
