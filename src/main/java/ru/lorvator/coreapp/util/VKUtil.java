/*
 * Sets up the VK SDK once per process and watches its access token. When the token becomes null,
 * it clears the saved profile, marks cookies for clearing and logs out of VK.
 */
package ru.lorvator.coreapp.util;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

import ru.lorvator.coreapp.core.AppApplication;

public class VKUtil {

    private static volatile boolean initialized = false;

    public final static Object lock = new Object();

    /**
     * A null newToken means the VK session is gone, so local profile data is removed together with
     * it.
     */
    private static VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            if (newToken == null) {
                PreferenceHelper.saveProfile(null);
                PreferenceHelper.setNeedClear(true);
                VKSdk.logout();

            }
        }
    };

    /**
     * The lock and the volatile flag make setup run once even if several threads call this. The
     * flag is set before setup, so if setup throws, later calls do not try again.
     */
    public static void init() {
        synchronized (lock) {
            if (!initialized) {
                initialized = true;

                vkAccessTokenTracker.startTracking();
                VKSdk.initialize(AppApplication.getAppContext());
            }
        }
    }
}
