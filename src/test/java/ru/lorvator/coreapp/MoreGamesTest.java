/*
 * Tests the more-games screen, opened with the intent the launcher's more-games button starts, by
 * calling its WebViewClient by hand. The first test checks the loaded URL and header, and that a
 * subresource error leaves the page visible. It also checks that an .apk link goes to
 * DownloadManager and that the installer opens only for a completion broadcast after a successful
 * download. The second checks that no network, or a main-page load error, shows the retry
 * fragment, and that back returns to the launcher.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;

import ru.lorvator.coreapp.ui.MainActivity;
import ru.lorvator.coreapp.ui.OtherGamesActivity;
import ru.lorvator.stubs.StartApp;

/** Job 8: more games. */
public class MoreGamesTest extends AppTestBase {

    /**
     * The page the screen must load for game 101.
     */
    private static final String URL = "http://127.0.0.1:8089/more/101?channelId=37378";

    private OtherGamesActivity open() {
        // The intent comes from SettingsTest.launcherIntent, so it carries what the launcher's
        // button would send.
        Intent intent = SettingsTest.launcherIntent(app, R.id.btn_more_games);
        return Robolectric.buildActivity(OtherGamesActivity.class, intent).setup().get();
    }

    private static WebViewClient client(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.web_view)).getWebViewClient();
    }

    @Test
    public void pageShowsAndApkLinkDownloadsThenOpensInstaller() {
        OtherGamesActivity a = open();
        WebView web = a.findViewById(R.id.web_view);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("X-Game-Client"));
        client(a).onPageFinished(web, URL);
        // Runs work the screen posts after the page finishes, up to 1.5 s ahead, before visibility
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, web.getVisibility());
        // An error on a subresource request must leave the page showing.
        client(a).onReceivedError(web, subresource(), null);
        assertEquals(View.VISIBLE, web.getVisibility());

        // Links inside the more-games pages stay in the WebView (false), while an .apk link is
        // taken over (true) and queued as exactly one download.
        assertFalse(client(a).shouldOverrideUrlLoading(web, "http://127.0.0.1:8089/more/101/dragons"));
        assertTrue(client(a).shouldOverrideUrlLoading(web, "http://127.0.0.1:8089/download/game.apk"));
        ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        DownloadManager.Request request = dm.getRequest(0);
        assertEquals("http://127.0.0.1:8089/download/game.apk", shadowOf(request).getUri().toString());

        // A completion broadcast for an unknown download id (7) must start nothing.
        complete(7);
        assertNull(shadowOf(a).getNextStartedActivity());
        // Once the queued request is marked successful, a broadcast for id 0 opens the installer
        // with the APK MIME type.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(0);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    private void complete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The receiver runs on the main looper, so it must be idled before any started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noNetworkAndLoadErrorOfferRetryAndBackGoesToLauncher() {
        Intent intent = SettingsTest.launcherIntent(app, R.id.btn_more_games);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi goes down before the activity is built, so its onCreate sees no network and loads
        // nothing.
        shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        OtherGamesActivity a = Robolectric.buildActivity(OtherGamesActivity.class, intent).setup().get();
        WebView web = a.findViewById(R.id.web_view);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(app.getString(R.string.error_connection), ((TextView) a.findViewById(R.id.text)).getText().toString());

        // After reconnecting, the retry text loads the same URL again.
        StartApp.connectWifi(app);
        a.findViewById(R.id.repeat_text).performClick();
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        // A main-page error (code -2, failing URL equal to the page) followed by page finished
        // must hide the WebView and show the retry fragment, unlike the subresource case.
        client(a).onReceivedError(web, -2, "net::ERR_CONNECTION_REFUSED", URL);
        client(a).onPageFinished(web, URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragment).getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        // Back starts MainActivity with FLAG_ACTIVITY_REORDER_TO_FRONT rather than only finishing.
        a.onBackPressed();
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }
}
