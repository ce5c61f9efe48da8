/*
 * Checks app start with StartApp.launch. The client config is fetched from GameServer, the buttons
 * show once it arrives, and the config is saved to preferences. An update newer than the app's
 * minimum shows a warning, a server error code offers a retry, and a missing network offers the
 * Wi-Fi settings.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Context;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.stubs.GameServer;
import ru.lorvator.stubs.StartApp;

/** Job 1: start, client config, update warnings, no network, server errors. */
public class StartTest extends AppTestBase {

    @Test
    public void startShowsButtonsWithServerConfig() {
        Activity main = StartApp.launch(app);
        // The config arrives asynchronously; the play button shows once it has loaded.
        waitFor(() -> main.findViewById(R.id.btn_game).getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_settings).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_more_games).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_update).getVisibility());
        // The URL checked here comes from the config saved in preferences, matching the server's.
        assertEquals(GameServer.game(101).config.current_version_url, PreferenceHelper.getClientConfig().current_version_url);
    }

    @Test
    public void requiredUpdateWarnsAndShowsUpdateButton() {
        GameServer.game(101).config.min_version = 2;
        GameServer.game(101).config.current_version = 2;
        Activity main = StartApp.launch(app);
        waitFor(() -> main.findViewById(R.id.btn_game).getVisibility() == View.VISIBLE);

        // The alert for a required update is the latest dialog once the buttons show, and the
        // update button is visible with it.
        assertEquals(app.getString(R.string.old_version_need_update), message(ShadowDialog.getLatestDialog()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_update).getVisibility());
    }

    @Test
    public void serverErrorCodeOffersRetry() {
        // Makes the server answer with error code 5, so the start shows an alert instead of the
        // buttons.
        GameServer.failCode = 5;
        Activity main = StartApp.launch(app);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.something_wrong), message(alert));

        // Cleared before the retry, so the second request succeeds and the buttons appear.
        GameServer.failCode = 0;
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.findViewById(R.id.btn_game).getVisibility() == View.VISIBLE);
    }

    @Test
    public void noNetworkOpensWifiSettings() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wi-Fi off, the alert already shows when launch returns, so no wait is needed.
        shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        Activity second = StartApp.launch(app);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_connection), message(alert));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        // The positive button opens the Wi-Fi settings, and the play button stays hidden.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(second).getNextStartedActivity().getAction());
        assertTrue(second.findViewById(R.id.btn_game).getVisibility() != View.VISIBLE);
    }

    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
