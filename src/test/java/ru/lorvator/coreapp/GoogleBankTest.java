/*
 * Tests the game screen's bank, paid through the StoreBillingService and GameServer stubs.
 * openGame launches the app and presses play. It rebuilds the started intent for the chosen game
 * activity class and fires onPageFinished with a cookie naming user 42. bank then presses the bank
 * button and waits for a new page with Android.pay( calls. pay calls the page's JavaScript
 * interface by reflection, and buy adds a finished store purchase and waits for a reload and one
 * more order. Products, orders, failStatus and failCode are static state on the stubs, so tests
 * set them and then reset them.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import ru.lorvator.coreapp.ui.GameActivityOpenIAB;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.stubs.GameServer;
import ru.lorvator.stubs.StartApp;
import ru.lorvator.stubs.StoreBillingService;
import ru.lorvator.stubs.StoreBillingService.Product;

/** Job 5: the bank through Google Play (GoogleShopHelper over OpenIAB); helpers shared with jobs 6 and 7. */
public class GoogleBankTest extends AppTestBase {

    @Test
    public void bankSendsLeftoverBuysThroughStoreAndReloads() throws Exception {
        // Prices are in rubles, and product turns them into store micros. The three listed in this
        // order let the page order be checked against store order.
        StoreBillingService.setProducts(product("gold_100", 59), product("gold_550", 299), product("gold_1200", 599));
        // gold_550 is paid before the app opens, so the bank finds a leftover purchase on its own;
        // assertOrder(0, ...) below checks it became the first order.
        StoreBillingService.pay("gold_550");
        Activity game = openBank(app, GameActivityOpenIAB.class);
        String page = shown(game).data;
        assertTrue(page.indexOf("pay('gold_100')") < page.indexOf("pay('gold_550')"));
        assertTrue(page.indexOf("pay('gold_550')") < page.indexOf("pay('gold_1200')"));
        // 59 rubles must be shown with a comma and two decimal places.
        assertTrue(page.contains("59,00"));

        // The consume toast comes before the leftover's order is checked, so order 0 is read only
        // once that flow has run.
        waitFor(() -> app.getString(R.string.byu_consume).equals(ShadowToast.getTextOfLatestToast()));
        assertOrder(0, "google", "gold_550");

        // A fresh purchase after the leftover must land as order 1.
        buy(game, "gold_100");
        assertOrder(1, "google", "gold_100");
    }

    @Test
    public void samePriceKeepsMoreGoldAndServerErrorsAlert() throws Exception {
        // gold_1200 and gold_100 share the price 299, and of the two only gold_1200 may reach the
        // page; gold_5000 must not appear either.
        StoreBillingService.setProducts(product("gold_1200", 299), product("gold_550", 59), product("gold_100", 299),
                product("gold_5000", 999));
        // Reverses, in place, the google product list GameServer holds for game 101, so the page
        // must put gold_550 before gold_1200 with that list in the other order.
        Collections.reverse(GameServer.game(101).products.get("google"));
        Activity game = openGame(app, GameActivityOpenIAB.class);
        // The first bank press meets a server error code and must show the default error alert
        // before the real page is opened.
        productsErrorAlerts(game);

        String page = bank(game).data;
        assertTrue(page.indexOf("pay('gold_550')") < page.indexOf("pay('gold_1200')"));
        assertFalse(page.contains("gold_100"));
        assertFalse(page.contains("gold_5000"));

        // An HTTP 500 on the order post: the store purchase completes, but no order may be
        // recorded and the default error alert appears.
        GameServer.failStatus = 500;
        pay(game, "gold_550");
        StoreBillingService.finishBuy(game, true);
        waitFor(() -> app.getString(R.string.error_def_text).equals(alert()));
        assertTrue(GameServer.orders.isEmpty());

        // With errors off, opening the bank again must resend the purchase the server refused,
        // giving exactly one order.
        GameServer.failStatus = 0;
        bank(game);
        waitFor(() -> GameServer.orders.size() == 1);
        assertOrder(0, "google", "gold_550");
    }

    static Product product(String sku, int rubles) {
        // Multiplying by the long 1000000L keeps the product in long arithmetic: 59 rubles gives
        // 59,000,000 micros, and 999 gives 999,000,000. The sku also serves as the title.
        return new Product(sku, sku, rubles * 1000000L, "RUB");
    }

    /** The game screen as the launcher's play button opens it (as cls), the user read from the page's cookie. */
    static Activity openGame(Application app, Class<? extends Activity> cls) {
        // Registered before the launcher starts, so the game screen built below can reach the
        // store billing service.
        StoreBillingService.register(app);
        Activity main = StartApp.launch(app);
        // The play button is clicked only once it is visible.
        waitFor(() -> main.findViewById(R.id.btn_game).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btn_game).performClick();
        // Reuses the extras of the intent the launcher started but points it at cls, so one helper
        // serves every game activity class.
        Intent intent = shadowOf(main).getNextStartedActivity().setClass(app, cls);
        Activity game = Robolectric.buildActivity(cls, intent).setup().get();
        WebView web = game.findViewById(R.id.web_view);
        // The cookie must be set before onPageFinished, which reads the user from it; "lc=u42:key"
        // is why assertOrder expects user id "42".
        CookieManager.getInstance().setCookie(GameUtil.getGameUrl(), "lc=u42:key");
        // Robolectric loads no real page, so the client is told the intent's URL finished loading.
        shadowOf(web).getWebViewClient().onPageFinished(web, intent.getStringExtra(GameUtil.PARAM_URL));
        return game;
    }

    static Activity openBank(Application app, Class<? extends Activity> cls) {
        Activity game = openGame(app, cls);
        bank(game);
        return game;
    }

    /** Presses the bank button and waits for the shop page the server made from the posted prices. */
    static LoadDataWithBaseURL bank(Activity game) {
        // Robolectric records each loadDataWithBaseURL as a new object, so the identity check
        // below detects a reload even when the HTML is the same.
        LoadDataWithBaseURL before = shown(game);
        game.findViewById(R.id.btn_game_bank).performClick();
        waitFor(() -> shown(game) != before);
        assertTrue(shown(game).data.contains("Android.pay("));
        return shown(game);
    }

    static LoadDataWithBaseURL shown(Activity game) {
        return shadowOf((WebView) game.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL();
    }

    /** The page's Android.pay(id), called on the object the activity gave the WebView. */
    static void pay(Activity game, String id) throws Exception {
        // Fetches the object the activity registered under the name "Android" with
        // addJavascriptInterface.
        Object android = shadowOf((WebView) game.findViewById(R.id.web_view)).getJavascriptInterface("Android");
        Method pay = android.getClass().getMethod("pay", String.class);
        // WebView exposes only @JavascriptInterface methods to page scripts, so the method must
        // carry it to be callable from the page.
        assertNotNull(pay.getAnnotation(JavascriptInterface.class));
        // Lets reflection call the method even when the interface object's class is not public.
        pay.setAccessible(true);
        pay.invoke(android, id);
    }

    /** Buys and pays id from the page, then waits for the page to be loaded again. */
    static void buy(Activity game, String id) throws Exception {
        // The order count is taken first so that exactly one new order can be asserted.
        int orders = GameServer.orders.size();
        LoadDataWithBaseURL before = shown(game);
        pay(game, id);
        // The true argument ends the store's purchase flow as a success.
        StoreBillingService.finishBuy(game, true);
        waitFor(() -> shown(game) != before);
        assertEquals(orders + 1, GameServer.orders.size());
    }

    static void assertOrder(int i, String store, String sku) {
        GameServer.Order order = GameServer.orders.get(i);
        assertEquals(store, order.store);
        assertEquals("42", order.userId);
        // The receipt must hold the sku as a quoted string, and the server must have accepted the
        // order.
        assertTrue(order.receipt.contains("\"" + sku + "\""));
        assertTrue(order.accepted);
    }

    /** A server error code on the products shows the error alert. */
    static void productsErrorAlerts(Activity game) {
        // An error code in the server's product answer, not an HTTP status, so it goes through a
        // different failure path from failStatus.
        GameServer.failCode = 5;
        game.findViewById(R.id.btn_game_bank).performClick();
        waitFor(() -> game.getString(R.string.error_def_text).equals(alert()));
        // Dismissed so that later alert() checks do not see this dialog, and the code is reset
        // before the next press.
        ShadowDialog.getLatestDialog().dismiss();
        GameServer.failCode = 0;
    }

    /** The message of the alert on screen, or null. */
    static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts; a dismissed or other dialog gives null, so waitFor
        // keeps polling.
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }
}
