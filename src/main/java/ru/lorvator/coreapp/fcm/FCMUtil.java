package ru.lorvator.coreapp.fcm;

import com.google.firebase.iid.FirebaseInstanceId;

import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.HttpUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;

/**
 * Keeps the game server's copy of this installation's push token in step with the signed-in
 * profile.
 */
public class FCMUtil {

    /**
     * Blocking: sends this installation's push token for the signed-in profile to the game server
     * and keeps it in the profile. Does nothing while there is no profile or no token.
     */
    public static void sendRegistrationToServer() {
        GameUtil.Profile profile = GameUtil.getProfile();
        // The token can be null until Firebase has issued one; the method then returns and waits
        // for a later call.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (profile == null || token == null) {
            return;
        }

        HttpUtil.Header[] headers = new HttpUtil.Header[]{
                new HttpUtil.Header(GameUtil.getClientHeaderName(), GameUtil.getClientHeaderValue())
        };
        // The token is stored in the profile only on a 200 answer, so a failed post leaves
        // pushToken unchanged.
        if (HttpUtil.doPost(GameUtil.getUpdateTokenUrl(), "token=" + token, headers).getCode() == 200) {
            profile.pushToken = token;
            // Signed out meanwhile: the old profile is not brought back.
            if (profile == GameUtil.getProfile()) {
                PreferenceHelper.saveProfile(profile);
            }
        }
    }
}
