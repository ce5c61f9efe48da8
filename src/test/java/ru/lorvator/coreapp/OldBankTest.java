/*
 * Checks the bank page that the older GameActivity builds from store prices, with the product list
 * set through StoreBillingService and the orders read back from GameServer. The GoogleBankTest
 * helpers do the shared work: openBank opens the bank, shown gives the last page loaded into the
 * WebView, and buy, pay and alert drive a purchase and read the resulting alert. The first test
 * covers a purchase left unconsumed from before, a new purchase and a link inside the bank page.
 * The second covers two products with the same price and a purchase the server refuses.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorvator.coreapp.GoogleBankTest.alert;
import static ru.lorvator.coreapp.GoogleBankTest.assertOrder;
import static ru.lorvator.coreapp.GoogleBankTest.buy;
import static ru.lorvator.coreapp.GoogleBankTest.openBank;
import static ru.lorvator.coreapp.GoogleBankTest.pay;
import static ru.lorvator.coreapp.GoogleBankTest.product;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import ru.lorvator.coreapp.ui.GameActivity;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.stubs.GameServer;
import ru.lorvator.stubs.StoreBillingService;

/** Job 7: the bank of the older GameActivity (ShopHelper over the app's own IabHelper). */
public class OldBankTest extends AppTestBase {

    @Test
    public void bankSendsLeftoverBuysThroughStoreAndReloads() throws Exception {
        // Three products with prices 59, 299 and 599; the page is expected to show 599 as
        // "599,00".
        StoreBillingService.setProducts(product("gold_100", 59), product("gold_550", 299), product("gold_1200", 599));
        // Paid in the store before the bank opens, so the app finds gold_1200 already bought when
        // it starts.
        StoreBillingService.pay("gold_1200");
        Activity game = openBank(app, GameActivity.class);
        String page = GoogleBankTest.shown(game).data;
        // The cheaper gold_100 (59) must come before gold_550 (299) on the page.
        assertTrue(page.indexOf("pay('gold_100')") < page.indexOf("pay('gold_550')"));
        assertTrue(page.contains("599,00"));
        // The leftover's reload (given the game URL as history, unlike the first page) follows its order.
        waitFor(() -> GameUtil.getGameUrl().equals(GoogleBankTest.shown(game).historyUrl));
        // The leftover purchase becomes the first order the server records, at index 0.
        assertOrder(0, "google", "gold_1200");

        buy(game, "gold_100");
        // A fresh purchase through the page becomes the second order, at index 1.
        assertOrder(1, "google", "gold_100");

        // A link in the bank page gets its page with the prices posted, and no new shop setup.
        WebView web = game.findViewById(R.id.web_view);
        // Kept so the check at the end can show that following the link opened no new dialog.
        Dialog setup = ShadowDialog.getLatestDialog();
        LoadDataWithBaseURL before = GoogleBankTest.shown(game);
        // A true result means the app's WebViewClient handles the bank link itself instead of
        // letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, GameUtil.getBankUrl() + "?link=2"));
        // Compared by identity: the wait ends once a new page object replaces the one captured
        // above.
        waitFor(() -> GoogleBankTest.shown(game) != before);
        assertTrue(GoogleBankTest.shown(game).data.contains("pay('gold_100')"));
        assertSame(setup, ShadowDialog.getLatestDialog());
    }

    @Test
    public void samePriceKeepsMoreGoldAndRefusedPaymentAlerts() throws Exception {
        // gold_100 and gold_550 share the price 299, so only one of them can stay on the page.
        StoreBillingService.setProducts(product("gold_100", 299), product("gold_550", 299), product("gold_1200", 599));
        // Reversing the server's google list makes the order and choice checked below follow
        // prices and amounts rather than the list's position.
        Collections.reverse(GameServer.game(101).products.get("google"));
        Activity game = openBank(app, GameActivity.class);
        String page = GoogleBankTest.shown(game).data;
        assertTrue(page.indexOf("pay('gold_550')") < page.indexOf("pay('gold_1200')"));
        assertFalse(page.contains("gold_100"));

        // Makes GameServer answer with status 500, so the purchase finished below cannot be
        // recorded as an order.
        GameServer.failStatus = 500;
        pay(game, "gold_550");
        // The store reports the purchase as done, and the app then tries to register it with the
        // server.
        StoreBillingService.finishBuy(game, true);
        waitFor(() -> app.getString(R.string.error_def_text).equals(alert()));
        assertTrue(GameServer.orders.isEmpty());
    }
}
