/*
 * Handles a Firebase token refresh by logging the new token and asking FCMUtil to send
 * registration to the server; any exception is printed rather than propagated.
 */
package ru.lorvator.coreapp.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class CoreFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        try {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();

            Log.d(TAG, "Refreshed token: " + refreshedToken);

            FCMUtil.sendRegistrationToServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
