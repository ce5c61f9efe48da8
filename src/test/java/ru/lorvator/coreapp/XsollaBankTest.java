/*
 * Drives the game screen's Xsolla bank under Robolectric in one ordered run: it starts
 * GameActivityXsolla on the game start URL and presses the bank button. It then calls the
 * activity's own WebViewClient callbacks by hand, because the shadow web view loads nothing. Each
 * step depends on state the step before left: the last stored URL, the dialog shown on a page
 * start, and the network status. It checks the bank URL and its client header, which URL is stored
 * as the last one, the loading dialog on a payment page and the toast when Wi-Fi is down.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vk.sdk.VKSdk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.lorvator.coreapp.ui.GameActivityXsolla;
import ru.lorvator.coreapp.ui.MainActivity;
import ru.lorvator.coreapp.util.GameUtil;

/** Job 4: the Xsolla bank in the game screen. */
public class XsollaBankTest extends AppTestBase {

    @Test
    public void bankLoadsXsollaAndForeignPagesShowLoading() {
        // Logs out of VK before the screen is built, so no VK session exists while the test runs.
        VKSdk.logout();
        Intent intent = new Intent(app, GameActivityXsolla.class).putExtra(GameUtil.PARAM_URL, GameUtil.getGameStartUrl())
                .putExtra(GameUtil.PARAM_LAST_ACTIVITY, MainActivity.class.getSimpleName());
        // setup() takes the activity through create, start and resume, so the start page is
        // already loaded when the next assertion runs.
        ActivityController<GameActivityXsolla> controller = Robolectric.buildActivity(GameActivityXsolla.class, intent).setup();
        Activity game = controller.get();
        WebView web = game.findViewById(R.id.web_view);
        // This client is the one the activity installed; the test invokes its page callbacks
        // directly.
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(GameUtil.getGameStartUrl(), shadowOf(web).getLastLoadedUrl());

        String bank = GameUtil.getBankXsollaUrl();
        game.findViewById(R.id.btn_game_bank).performClick();
        assertEquals(bank, shadowOf(web).getLastLoadedUrl());
        // The bank load carries an extra header made of "android-app/" and the app's version name.
        assertEquals("android-app/" + GameUtil.VER_NAME, shadowOf(web).getLastAdditionalHttpHeaders().get("X-Game-Client"));
        client.onPageStarted(web, bank, null);
        client.onPageFinished(web, bank);
        assertEquals(bank, GameUtil.getLastUrl());

        // A page on a host other than the bank URL, used to check the loading dialog.
        String pay = "https://secure.xsolla.com/paystation3/?access_token=abc";
        client.onPageStarted(web, pay, null);
        // The latest dialog is the one the onPageStarted call above opened, and it is a
        // ProgressDialog.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Загрузка...", shadowOf(loading).getMessage().toString());
        client.onPageFinished(web, pay);
        assertFalse(loading.isShowing());
        // Finishing the payment page leaves the stored last URL at the bank URL.
        assertEquals(bank, GameUtil.getLastUrl());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network info is marked disconnected before the second press of the bank
        // button.
        shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        game.findViewById(R.id.btn_game_bank).performClick();
        assertEquals(app.getString(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
        // Runs the rest of the lifecycle, so the activity's pause, stop and destroy code also
        // executes.
        controller.pause().stop().destroy();
    }
}
