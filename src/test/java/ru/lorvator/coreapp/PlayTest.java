/*
 * Checks what the launcher's play button starts. launched opens the main screen and waits for the
 * play button, and play clicks it and returns the next started intent, which carries the game URL
 * and the name of the calling activity. The URL is START plus a suffix for the stored sign-in,
 * then channelId and the sign-in's id and token. An OK sign-in is put in preferences by signInOk,
 * and a VK one is saved through the SDK. A second test covers update alerts and a missing network.
 * launched, signInOk and message are also used by RateTest and UpdateTest.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.lorvator.coreapp.ui.GameActivityOpenIAB;
import ru.lorvator.coreapp.ui.MainActivity;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.OkAccessToken;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.stubs.GameServer;
import ru.lorvator.stubs.StartApp;

/** Job 2: the play button starts the game for the shop type with the start URL of the sign-in. */
public class PlayTest extends AppTestBase {

    /**
     * Every expected game URL begins with this address; a sign-in adds "/ok" or "/vk" after it.
     */
    private static final String START = "http://127.0.0.1:8089/game/start";

    @Test
    public void playStartsGameWithStartUrlOfSignIn() {
        Activity main = launched(app);
        Intent game = play(main);
        assertEquals(GameActivityOpenIAB.class.getName(), game.getComponent().getClassName());
        // The started component must be declared in the manifest, or the system could not start
        // it.
        assertNotNull(app.getPackageManager().resolveActivity(game, 0));
        assertEquals(START + "?channelId=" + GameUtil.getChannelID(), game.getStringExtra(GameUtil.PARAM_URL));
        assertEquals(MainActivity.class.getSimpleName(), game.getStringExtra(GameUtil.PARAM_LAST_ACTIVITY));

        // With the OK token saved, the URL becomes START + "/ok" with logged_user_id=555 and
        // access_token=ok-token.
        signInOk();
        assertEquals(START + "/ok?channelId=" + GameUtil.getChannelID() + "&logged_user_id=555&access_token=ok-token",
                play(main).getStringExtra(GameUtil.PARAM_URL));

        // The OK token from above stays saved, so the "/vk" URL expected below shows that a VK
        // session takes precedence over an OK one.
        VKSdk.logout();
        Map<String, String> vk = new HashMap<>();
        vk.put(VKAccessToken.ACCESS_TOKEN, "vk-token");
        vk.put(VKAccessToken.USER_ID, "777");
        VKAccessToken.tokenFromParameters(vk).save();
        try {
            assertEquals(START + "/vk?channelId=" + GameUtil.getChannelID() + "&viewer_id=777&access_token=vk-token",
                    play(main).getStringExtra(GameUtil.PARAM_URL));
        } finally {
            // Clears the saved VK token even if the assertion fails, so later tests start without
            // a VK session.
            VKSdk.logout();
        }
    }

    @Test
    public void updatesBlockOrWarnAndNoNetworkStartsNothing() {
        // With min_version 2, the app treats its own version as too old to play; the click only
        // alerts.
        GameServer.game(101).config.min_version = 2;
        GameServer.game(101).config.current_version = 2;
        Activity main = launched(app);
        assertEquals(app.getString(R.string.old_version_need_update), clickForAlert(main));
        assertNull(shadowOf(main).getNextStartedActivity());

        // min_version 1 with current_version 2 makes the update optional, so the alert's positive
        // button still lets the game start.
        GameServer.game(101).config.min_version = 1;
        main = launched(app);
        signInOk();
        assertEquals(app.getString(R.string.old_version_can_update), clickForAlert(main));
        assertNull(shadowOf(main).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The game starts only after the positive button, and it uses the OK sign-in saved above.
        Intent game = next(main);
        assertEquals(START + "/ok?channelId=" + GameUtil.getChannelID() + "&logged_user_id=555&access_token=ok-token",
                game.getStringExtra(GameUtil.PARAM_URL));

        // No update is pending now, so only the switched-off network can stop the start, with a
        // toast instead of an alert.
        GameServer.game(101).config.current_version = 1;
        main = launched(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        click(main);
        assertEquals(app.getString(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Opens the main screen and returns once the play button is visible, since the client config
     * arrives asynchronously.
     */
    static Activity launched(Application app) {
        Activity main = StartApp.launch(app);
        waitFor(() -> main.findViewById(R.id.btn_game).getVisibility() == View.VISIBLE);
        // Drops the activities started during launch, so checks see only what later clicks start.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    static void signInOk() {
        OkAccessToken token = new OkAccessToken();
        token.userId = "555";
        token.accessToken = "ok-token";
        // Set to the current time, as for a token that was just issued.
        token.created = System.currentTimeMillis();
        PreferenceHelper.saveOkAccessToken(token);
    }

    private static void click(Activity main) {
        main.findViewById(R.id.btn_game).performClick();
    }

    /**
     * Captures the dialog already showing, so the assertion proves the click opened a new alert,
     * then returns that alert's text.
     */
    private static String clickForAlert(Activity main) {
        Dialog launchAlert = ShadowDialog.getLatestDialog();
        click(main);
        assertNotSame(launchAlert, ShadowDialog.getLatestDialog());
        return message();
    }

    private static Intent play(Activity main) {
        click(main);
        return next(main);
    }

    /**
     * Peeks while waiting so nothing is consumed, then takes the intent, leaving the queue ready
     * for the next check.
     */
    private static Intent next(Activity main) {
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Reads the standard message view of the latest dialog; the dialog must have one, or the cast
     * and call fail.
     */
    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
