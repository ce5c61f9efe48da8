/*
 * Tests the game screen's bank when purchases go through the Yandex store stub. The first test
 * seeds the stub with products and one purchase that is already paid. It opens the bank and checks
 * the page's price order, the consume toast and the server order for the leftover. It then checks
 * that a purchase finished unpaid reports nothing and that a later purchase is reported. The
 * second test seeds equal-priced products, reverses the server's list and checks which product the
 * bank page offers.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.lorvator.coreapp.GoogleBankTest.alert;
import static ru.lorvator.coreapp.GoogleBankTest.assertOrder;
import static ru.lorvator.coreapp.GoogleBankTest.bank;
import static ru.lorvator.coreapp.GoogleBankTest.buy;
import static ru.lorvator.coreapp.GoogleBankTest.openBank;
import static ru.lorvator.coreapp.GoogleBankTest.openGame;
import static ru.lorvator.coreapp.GoogleBankTest.pay;
import static ru.lorvator.coreapp.GoogleBankTest.product;
import static ru.lorvator.coreapp.GoogleBankTest.productsErrorAlerts;

import android.app.Activity;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import ru.lorvator.coreapp.ui.GameActivityYandex;
import ru.lorvator.stubs.GameServer;
import ru.lorvator.stubs.StoreBillingService;
import ru.lorvator.stubs.StoreBillingService.Product;

/** Job 6: the bank through the Yandex store (YandexShopHelper over OpenIAB). */
public class YandexBankTest extends AppTestBase {

    @Test
    public void bankSendsLeftoverSkipsUnpaidBuysAndReloads() throws Exception {
        StoreBillingService.setProducts(product("ya_gold_100", 59), product("ya_gold_550", 299));
        // ya_gold_100 is paid before the bank opens, so the screen meets it as a leftover
        // purchase.
        StoreBillingService.pay("ya_gold_100");
        Activity game = openBank(app, GameActivityYandex.class);
        String page = GoogleBankTest.shown(game).data;
        assertTrue(page.indexOf("RUB 59.00") < page.indexOf("RUB 299.00"));
        waitFor(() -> app.getString(R.string.byu_consume).equals(ShadowToast.getTextOfLatestToast()));
        assertOrder(0, "yandex", "ya_gold_100");

        pay(game, "ya_gold_550");
        // finishBuy with false ends the purchase started by pay() without payment.
        StoreBillingService.finishBuy(game, false);
        // Idling the main looper runs all posted tasks, so an alert or order from the unpaid
        // purchase would exist before the checks below.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(alert());
        // The server still holds only the leftover's order.
        assertEquals(1, GameServer.orders.size());

        buy(game, "ya_gold_550");
        assertOrder(1, "yandex", "ya_gold_550");
    }

    @Test
    public void samePriceInWholeRublesKeepsMoreGoldAndProductsErrorAlerts() {
        // ya_gold_100 is built with the Product constructor directly rather than the product
        // helper.
        StoreBillingService.setProducts(new Product("ya_gold_100", "100", 59500000, "RUB"), product("ya_gold_550", 59));
        // Reverses game 101's yandex list in place on the server stub; GameServer.reset() reloads
        // it from file.
        Collections.reverse(GameServer.game(101).products.get("yandex"));
        Activity game = openGame(app, GameActivityYandex.class);
        productsErrorAlerts(game);

        String page = bank(game).data;
        assertTrue(page.contains("pay('ya_gold_550')"));
        assertFalse(page.contains("ya_gold_100"));
    }
}
