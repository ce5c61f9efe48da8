/*
 * Drives the game screen activities under Robolectric. Each test builds one with open(), which
 * keeps its controller, WebView and the WebViewClient it installed, and then calls the client's
 * callbacks directly to act out page loads, errors and link clicks. finish() stands for a finished
 * page plus the screen's 1.5 s delay, after which the screen has read the "lc" cookie into the
 * profile and shown the WebView. The tests check the profile, the last URL, the push token on
 * GameServer, the retry fragment, the watchdog, the navigation panel, back history, the image menu
 * and where links go.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.firebase.iid.FirebaseInstanceId;
import com.vk.sdk.VKSdk;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import ru.lorvator.coreapp.ui.GameActivity;
import ru.lorvator.coreapp.ui.GameActivityBase;
import ru.lorvator.coreapp.ui.GameActivityOpenIAB;
import ru.lorvator.coreapp.ui.GameActivityXsolla;
import ru.lorvator.coreapp.ui.GameActivityYandex;
import ru.lorvator.coreapp.ui.MainActivity;
import ru.lorvator.coreapp.ui.OtherGamesActivity;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.OkAccessToken;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.stubs.GameServer;
import ru.lorvator.stubs.StartApp;

/** Job 3: the game screen (GameActivityBase through the OpenIAB and Xsolla activities). */
public class GameScreenTest extends AppTestBase {

    /**
     * Null until open() runs; closeGame tears down whichever screen was built last.
     */
    private ActivityController<? extends Activity> controller;
    private Activity game;
    private WebView web;
    private WebViewClient client;

    @Before
    public void signedOut() {
        // Each test starts signed out of VK and with no last URL, so the first page is the one the
        // intent names.
        VKSdk.logout();
        GameUtil.updateLastUrl(null);
    }

    @After
    public void closeGame() {
        // Tears down in lifecycle order, so the screen's pause and destroy work runs before the
        // next test.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void playLoadsGameAndReadsUserFromCookie() {
        Activity main = StartApp.launch(app);
        waitFor(() -> main.findViewById(R.id.btn_game).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btn_game).performClick();
        open(shadowOf(main).getNextStartedActivity());
        // In this build the Play button opens the OpenIAB game screen.
        assertEquals(GameActivityOpenIAB.class, game.getClass());

        String start = GameUtil.getGameStartUrl();
        assertEquals(start, shadowOf(web).getLastLoadedUrl());
        // The client header is sent with the page load; ConfigurationTest checks the same value
        // for each configuration type.
        assertEquals("android-app/" + GameUtil.VER_NAME, shadowOf(web).getLastAdditionalHttpHeaders().get("X-Game-Client"));
        // The WebView stays hidden until a page has finished.
        assertEquals(View.GONE, web.getVisibility());

        // In "lc=u4242:f00d" the user id is the part between 'u' and ':', so the profile's uID
        // becomes "4242".
        CookieManager.getInstance().setCookie(GameUtil.getGameUrl(), "lc=u4242:f00d");
        finish(start);
        assertEquals("4242", GameUtil.getProfile().uID);
        assertEquals(start, GameUtil.getLastUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        tokenSaved();
        // GameServer keys the stored tokens by game id and user id, here game 101 and user 4242.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), GameServer.tokens.get("101/4242"));
    }

    @Test
    public void cookieUserIdKeepsOrReplacesProfile() {
        open(GameActivityOpenIAB.class, GameUtil.getGameStartUrl());
        String url = GameUtil.getGameUrl();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(url, "lc=u7:aa");
        finish(url);
        GameUtil.Profile first = GameUtil.getProfile();
        assertEquals("7", first.uID);
        // The profile keeps the whole cookie string as the game set it.
        assertEquals("lc=u7:aa", first.cookies);
        tokenSaved();

        finish(url);
        // The same user id in the cookie keeps the same profile object; a different one replaces
        // it.
        assertSame(first, GameUtil.getProfile());

        cookies.setCookie(url, "lc=u8:bb");
        finish(url);
        assertNotSame(first, GameUtil.getProfile());
        assertEquals("8", GameUtil.getProfile().uID);
        tokenSaved();

        cookies.removeAllCookies(null);
        cookies.setCookie(url, "theme=dark");
        // Without an "lc" cookie the page finish signs the user out.
        finish(url);
        assertNull(GameUtil.getProfile());

        // Another cookie with "lc" in it and no ':' comes before the user's.
        cookies.setCookie(url, "calc=1");
        cookies.setCookie(url, "lc=u9:ee");
        finish(url);
        assertEquals("9", GameUtil.getProfile().uID);
    }

    @Test
    public void errorsAndWatchdogShowRetry() {
        open(GameActivityOpenIAB.class, GameUtil.getGameStartUrl());
        String start = GameUtil.getGameStartUrl();
        View fragment = game.findViewById(R.id.fragment);

        // An error for a subresource is ignored, and the retry fragment stays hidden.
        client.onReceivedError(web, subresource(), null);
        assertEquals(View.GONE, fragment.getVisibility());
        // An error for the start page itself shows the retry fragment with the connection error
        // text.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "нет связи", start);
        // The fragment is shown through a task posted to the main looper, so the looper is idled
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, fragment.getVisibility());
        assertEquals(app.getString(R.string.error_connection), text(R.id.text));
        CookieManager.getInstance().setCookie(GameUtil.getGameUrl(), "lc=u5:cc");
        // After an error, a finished page neither signs the user in nor shows the WebView.
        finish(start);
        assertNull(GameUtil.getProfile());
        assertEquals(View.GONE, web.getVisibility());

        String profile = GameUtil.getProfileUrl();
        game.findViewById(R.id.btn_game_profile).performClick();
        assertEquals(View.GONE, fragment.getVisibility());
        // The watchdog and its future are private, so they are read by reflection; a delay above
        // 15000 ms shows the timer runs longer than 15 s.
        GameActivityBase.Timeout watchdog = ReflectionHelpers.getField(game, "timeout");
        ScheduledFuture<?> future = ReflectionHelpers.getField(watchdog, "future");
        assertTrue(future.getDelay(TimeUnit.MILLISECONDS) > 15000);
        // Running the watchdog directly acts out the timeout without waiting for it.
        watchdog.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, fragment.getVisibility());
        // The last URL already points at the page that timed out, so a retry loads that page.
        assertEquals(profile, GameUtil.getLastUrl());

        setWifi(NetworkInfo.State.DISCONNECTED);
        game.findViewById(R.id.repeat_text).performClick();
        // While offline, a retry keeps the error fragment up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, fragment.getVisibility());

        StartApp.connectWifi(app);
        game.findViewById(R.id.repeat_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once online, a retry shows a wait dialog and reloads the last URL.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertEquals(profile, shadowOf(web).getLastLoadedUrl());
        // The retry starts a new watchdog, so the field is read again before checking that
        // finishing the page cancelled it.
        watchdog = ReflectionHelpers.getField(game, "timeout");
        finish(profile);
        assertTrue(ReflectionHelpers.<ScheduledFuture<?>>getField(watchdog, "future").isCancelled());
        assertFalse(wait.isShowing());
        assertEquals(View.GONE, fragment.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void offlineStartSurvivesReloadAndWatchdogThenRetryLoadsStartPage() {
        String start = GameUtil.getGameStartUrl();
        // With no pending clear, the first resume goes straight to the intent's URL.
        PreferenceHelper.setNeedClear(false);
        setWifi(NetworkInfo.State.DISCONNECTED);
        open(GameActivityOpenIAB.class, start);
        // Offline, nothing is loaded at all.
        assertNull(shadowOf(web).getLastLoadedUrl());
        game.findViewById(R.id.btn_game_reload).performClick();
        game.findViewById(R.id.repeat_text).performClick();
        // Reload, retry and the watchdog all leave the retry screen up while offline.
        ReflectionHelpers.<GameActivityBase.Timeout>getField(game, "timeout").run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, game.findViewById(R.id.fragment).getVisibility());

        StartApp.connectWifi(app);
        game.findViewById(R.id.repeat_text).performClick();
        // The last URL is still empty, so the retry falls back to the start page from the intent.
        assertEquals(start, shadowOf(web).getLastLoadedUrl());
    }

    /** The older GameActivity: the same start offline, then the page of a user signed in before. */
    @Test
    public void olderGameScreenRetriesStartPageAndShowsSavedUsersPage() {
        String start = GameUtil.getGameStartUrl();
        setWifi(NetworkInfo.State.DISCONNECTED);
        open(GameActivity.class, start);
        game.findViewById(R.id.btn_game_reload).performClick();
        StartApp.connectWifi(app);
        game.findViewById(R.id.repeat_text).performClick();
        assertEquals(start, shadowOf(web).getLastLoadedUrl());

        GameUtil.Profile saved = new GameUtil.Profile();
        saved.uID = "7";
        // A profile saved before this page load must survive when the cookie names the same user,
        // even with an earlier cookie containing "lc".
        GameUtil.setProfile(saved);
        CookieManager.getInstance().setCookie(GameUtil.getGameUrl(), "calc=1");
        CookieManager.getInstance().setCookie(GameUtil.getGameUrl(), "lc=u7:aa");
        finish(start);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("7", GameUtil.getProfile().uID);
        // On this older screen, once the page is shown, a subresource error does not hide the
        // WebView.
        client.onReceivedError(web, subresource(), null);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void navigatePanelAndKeyboard() {
        open(GameActivityOpenIAB.class, GameUtil.getGameStartUrl());
        game.findViewById(R.id.btn_game_home).performClick();
        assertEquals(GameUtil.getGameUrl(), shadowOf(web).getLastLoadedUrl());
        game.findViewById(R.id.btn_game_profile).performClick();
        assertEquals(GameUtil.getProfileUrl(), shadowOf(web).getLastLoadedUrl());
        game.findViewById(R.id.btn_game_bank).performClick();
        // The bank button gives a toast and no page load here.
        assertEquals(app.getString(R.string.error_need_to_start_game_first), ShadowToast.getTextOfLatestToast());

        game.findViewById(R.id.btn_game_reload).performClick();
        // Reload shows the swipe spinner and reloads the current page, here the profile page.
        assertTrue(((SwipeRefreshLayout) game.findViewById(R.id.swipe)).isRefreshing());
        assertEquals(GameUtil.getProfileUrl(), shadowOf(web).getLastLoadedUrl());

        game.findViewById(R.id.btn_game_menu).performClick();
        Intent menu = shadowOf(game).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        // The menu button brings the existing MainActivity to the front, and the flags equal that
        // single flag.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, menu.getFlags());

        View panel = game.findViewById(R.id.navigate_panel);
        View content = game.findViewById(android.R.id.content);
        int height = content.getRootView().getHeight();
        // Shrinking the content to half the root height makes the screen treat the keyboard as
        // open and hide the navigation panel; restoring the full height shows it again.
        content.layout(0, 0, content.getWidth(), height / 2);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, panel.getVisibility());
        content.layout(0, 0, content.getWidth(), height);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    @Config(shadows = HistoryWebView.class)
    public void backWalksHistoryToLastWebPage() {
        open(GameActivityOpenIAB.class, GameUtil.getGameStartUrl());
        ShadowWebView history = shadowOf(web);
        // The history holds about:blank, game, about:blank and profile, with profile current.
        history.pushEntryToHistory("about:blank");
        history.pushEntryToHistory(GameUtil.getGameUrl());
        history.pushEntryToHistory("about:blank");
        history.pushEntryToHistory(GameUtil.getProfileUrl());
        game.onBackPressed();
        // Back takes two goBack calls to pass the about:blank entry, and no activity starts.
        assertEquals(2, history.getGoBackInvocations());
        assertNull(shadowOf(game).getNextStartedActivity());

        game.onBackPressed();
        // The next back press clears the history and returns to MainActivity.
        assertTrue(history.wasClearHistoryCalled());
        assertEquals(MainActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void imageMenuCopiesBbCodeOrLink() {
        open(GameActivityOpenIAB.class, GameUtil.getGameStartUrl());
        String image = "http://127.0.0.1:8089/images/smiles/1.gif";
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        ContextMenuBuilder menu = new ContextMenuBuilder(game);
        web.createContextMenu(menu);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        menu.performIdentifierAction(1, 0);
        // Menu item 1 copies BBCode built from the image's path only, and item 2 copies the full
        // URL.
        assertEquals("[img=/images/smiles/1.gif]", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu.performIdentifierAction(2, 0);
        assertEquals(image, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void linksRouteOutOfTheGame() {
        open(GameActivityXsolla.class, GameUtil.getGameStartUrl());
        // A game-catalogue link opens OtherGamesActivity with the more-games URL, and true keeps
        // the WebView from loading it.
        assertTrue(client.shouldOverrideUrlLoading(web, GameUtil.getIgrotopUrl() + "/top"));
        Intent more = shadowOf(game).getNextStartedActivity();
        assertEquals(OtherGamesActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(GameUtil.getMoreGamesUrl(), more.getStringExtra(GameUtil.PARAM_URL));

        // The saved campaign value decides which more-games page the mob-top link opens.
        PreferenceHelper.savePrefer("utm_campaign", "33751");
        client.shouldOverrideUrlLoading(web, GameUtil.getMobTopUrl());
        assertEquals("http://127.0.0.1:8089/more/flytner", shadowOf(game).getNextStartedActivity().getDataString());
        // SMS links and store links are handed to ACTION_VIEW with the same URL.
        for (String url : new String[]{"sms:+79001234567", "https://play.google.com/store/apps/details?id=ru.example"}) {
            client.shouldOverrideUrlLoading(web, url);
            Intent view = shadowOf(game).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        GameUtil.setProfile(new GameUtil.Profile());
        // The exit link is still loaded in the WebView, but the profile is dropped and a clear is
        // queued for the next start.
        client.shouldOverrideUrlLoading(web, GameUtil.getExitUrl());
        assertEquals(GameUtil.getExitUrl(), shadowOf(web).getLastLoadedUrl());
        assertNull(GameUtil.getProfile());
        assertTrue(PreferenceHelper.getNeedClear());
    }

    @Test
    public void yandexAndOpenIabSendForeignLinksToMoreGames() {
        // Both screen types keep about:blank inside the WebView and send a link to another site to
        // OtherGamesActivity.
        for (Class<? extends Activity> type : Arrays.asList(GameActivityYandex.class, GameActivityOpenIAB.class)) {
            closeGame();
            open(type, GameUtil.getGameStartUrl());
            client.shouldOverrideUrlLoading(web, "about:blank");
            assertNull(shadowOf(game).getNextStartedActivity());
            client.shouldOverrideUrlLoading(web, "https://vk.com/club1");
            assertEquals(OtherGamesActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        }
        // The exit check runs on the last screen built, the OpenIAB one.
        GameUtil.setProfile(new GameUtil.Profile());
        client.shouldOverrideUrlLoading(web, GameUtil.getExitUrl());
        assertNull(GameUtil.getProfile());
        assertTrue(PreferenceHelper.getNeedClear());
    }

    @Test
    public void resumeOpensLastUrlOrGameDomainIntentUrl() {
        PreferenceHelper.setNeedClear(false);
        // A URL outside the game's domain is not loaded.
        open(GameActivityOpenIAB.class, "https://evil.example/game");
        assertNull(shadowOf(web).getLastLoadedUrl());
        closeGame();

        open(GameActivityOpenIAB.class, GameUtil.getProfileUrl());
        assertEquals(GameUtil.getProfileUrl(), shadowOf(web).getLastLoadedUrl());
        closeGame();

        GameUtil.updateLastUrl(GameUtil.getGameUrl());
        // A saved last URL wins over the URL in the intent.
        open(GameActivityOpenIAB.class, GameUtil.getProfileUrl());
        assertEquals(GameUtil.getGameUrl(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pendingClearStartsOkLoginOrWarnsWhenExpired() {
        OkAccessToken token = new OkAccessToken();
        token.userId = "55";
        token.accessToken = "tok";
        token.expiresIn = 3600;
        token.created = System.currentTimeMillis();
        PreferenceHelper.saveOkAccessToken(token);
        CookieManager.getInstance().setCookie(GameUtil.getGameUrl(), "lc=u9:dd");
        // A pending clear with an unexpired OK token removes the game cookies and loads the OK
        // start page with the token's user id and access token, then clears the pending flag.
        open(GameActivityOpenIAB.class, GameUtil.getGameStartUrl());
        assertEquals("http://127.0.0.1:8089/game/start/ok?channelId=37378&logged_user_id=55&access_token=tok",
                shadowOf(web).getLastLoadedUrl());
        assertNull(CookieManager.getInstance().getCookie(GameUtil.getGameUrl()));
        assertFalse(PreferenceHelper.getNeedClear());

        // created = 0 makes the token, which lasts 3600 s, long expired, so the next resume with a
        // pending clear shows a warning toast and loads no login page.
        token.created = 0;
        PreferenceHelper.saveOkAccessToken(token);
        PreferenceHelper.setNeedClear(true);
        controller.pause().resume();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ОД ::"));
    }

    /** WebView history walk: the steps the shadow's history allows. */
    @Implements(WebView.class)
    public static class HistoryWebView extends ShadowWebView {
        /**
         * Allows a step only if it stays inside the history. With current index 3 in a list of 4,
         * -2 gives 1 and is allowed, while -4 gives -1 and is not.
         */
        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            int index = copyBackForwardList().getCurrentIndex() + steps;
            return index >= 0 && index < copyBackForwardList().getSize();
        }
    }

    private void open(Class<? extends Activity> type, String url) {
        // MainActivity is named as the previous screen, as it would be when coming from the
        // launcher.
        open(new Intent(app, type).putExtra(GameUtil.PARAM_URL, url)
                .putExtra(GameUtil.PARAM_LAST_ACTIVITY, MainActivity.class.getSimpleName()));
    }

    private void open(Intent intent) {
        try {
            // setup() runs create, start and resume, and the class is taken from the intent so
            // every screen type goes through one path.
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        game = controller.get();
        web = game.findViewById(R.id.web_view);
        // This is the client the activity installed, so calling its callbacks exercises the
        // screen's own handling.
        client = shadowOf(web).getWebViewClient();
    }

    /** The page finishes and the 1.5 s the screen waits before showing it pass. */
    private void finish(String url) {
        client.onPageFinished(web, url);
        // idleFor moves the main looper's clock on 1500 ms and runs the tasks due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** Waits for the push token sent in the background to be stored with the profile. */
    private static void tokenSaved() {
        // The token is sent on a background thread, so this polls the saved profile instead of
        // checking once.
        waitFor(() -> PreferenceHelper.getProfile() != null && PreferenceHelper.getProfile().pushToken != null);
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private void setWifi(NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi entry is changed; the screens check that entry to decide whether they are
        // online.
        shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(state);
    }
}
