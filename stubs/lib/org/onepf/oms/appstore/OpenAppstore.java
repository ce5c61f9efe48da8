// Stand-in for OpenIAB's OpenAppstore (not served by any registry): an OpenIAB store such as the
// Yandex store, whose billing service answers "org.onepf.oms.billing.BIND" in the store's package.
package org.onepf.oms.appstore;

import android.content.Context;
import android.content.Intent;

import org.onepf.oms.Appstore;
import org.onepf.oms.appstore.googleUtils.IabHelper;

public class OpenAppstore extends Appstore {
    public static final String ACTION_BIND = "org.onepf.oms.billing.BIND";

    public OpenAppstore(Context context, String storeName) {
        super(new IabHelper(new ru.lorvator.coreapp.util.shop.IabHelper(context, new Intent(ACTION_BIND).setPackage(storeName))));
    }
}
