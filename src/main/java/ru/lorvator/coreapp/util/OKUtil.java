/*
 * Creates the Odnoklassniki SDK instance with the app id and key from configuration, at most once
 * per process, even when several threads call init.
 */
package ru.lorvator.coreapp.util;

import ru.ok.android.sdk.Odnoklassniki;
import ru.lorvator.coreapp.core.AppApplication;

public class OKUtil {
    public static final Object lock = new Object();
    private static volatile boolean initialized;

    public static void init() {
        synchronized (lock) {
            if (!initialized) {
                initialized = true;
                Odnoklassniki.createInstance(AppApplication.getAppContext(), GameUtil.getOkAppId(), GameUtil.getOkAppKey());
            }
        }
    }
}
