/*
 * Game screen that adds an in-app shop to the base WebView activity. Bank URLs are intercepted and
 * handled by the app. The item price list is POSTed to the server, and the page that comes back is
 * shown in the WebView. GoogleShopHelper callbacks fetch that page on a background thread and hand
 * it to the UI thread, which also closes the progress dialog. Page scripts start purchases through
 * the "Android" JavaScript bridge. Timestamps throttle repeated shop opens and purchases, and a
 * flag skips the resume logic once after a purchase screen returns.
 */
package ru.lorvator.coreapp.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.vk.sdk.VKAccessToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.api.model.ShopItem;
import ru.lorvator.coreapp.util.AlertUtility;
import ru.lorvator.coreapp.util.CacheUtils;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.HttpUtil;
import ru.lorvator.coreapp.util.OkAccessToken;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.coreapp.util.ProgressDialogHelper;
import ru.lorvator.coreapp.util.ThreadUtil;
import ru.lorvator.coreapp.util.shop.GoogleShopHelper;
import ru.lorvator.coreapp.util.shop.ShopUtil;

/**
 * lastInitShop and lastPurchaseTime hold System.currentTimeMillis values, with 0 meaning unset.
 * shopHelperResult is set by onActivityResult and consumed by the next processOnResumeLogic.
 * shopHelper stays null until the first bank open, and several methods branch on that.
 */
public class GameActivityOpenIAB extends GameActivityBase {
    // Минимальный интервал между покупками
    private static final long SHOP_PURCHASE_INTERVAL = 2000;
    // Интервал возможности повторного входа в магазин
    private static final long INIT_SHOP_INTERVAL = 5000;
    // Помощник по работе с магазином
    private GoogleShopHelper shopHelper;
    // Время последней покупки
    private long lastPurchaseTime;
    // Время последней инициализации (вызова магазина)
    private long lastInitShop;
    // Флаг для результата покупки
    private boolean shopHelperResult = false;



    @Override
    protected void initWebView() {
        super.initWebView();
        // initWebView also runs again from processOnResumeLogic when a clear is pending, so the
        // bridge is registered each time the web view is set up; scripts call Android.pay(itemId).
        webView.addJavascriptInterface(new JSInterface(), "Android");
    }


    /**
     * Обработка события при возобновлении активити
     */
    @Override
    protected void processOnResumeLogic() {
        // The first resume after an activity result is consumed here, so neither the clear logic
        // nor the base resume runs for it.
        if (shopHelperResult) {
            shopHelperResult = false;
            return;
        }

        // The clear request comes from preferences. The flag is reset before a start page is
        // chosen, so later resumes go to the base logic even if a token turns out to be expired.
        if (PreferenceHelper.getNeedClear()) {
            initWebView();
            webView.clearCache(true);
            CacheUtils.clearCookie(this);
            PreferenceHelper.setNeedClear(false);

            // A VK session takes precedence over an OK one. An expired token only shows a toast
            // and loads nothing, with no fallback to the other login or to the plain start page.
            VKAccessToken vkToken = VKAccessToken.currentToken();
            if (vkToken != null) {
                if (vkToken.isExpired()) {
                    Toast.makeText(this, "ВК :: Время жизни сессии истекло, пожалуйста, авторизуйтесь снова", Toast.LENGTH_SHORT).show();
                } else {
                    loadUrl(GameUtil.getGameStartVKUrl());
                }
            } else {
                OkAccessToken okToken = PreferenceHelper.getOkAccessToken();
                if (okToken != null) {
                    if (okToken.isExpired()) {
                        Toast.makeText(this, "ОД :: Время жизни сессии истекло, пожалуйста, авторизуйтесь снова", Toast.LENGTH_SHORT).show();
                    } else {
                        loadUrl(GameUtil.getGameStartOKUrl());
                    }
                } else {
                    loadUrl(GameUtil.getGameStartUrl());
                }
            }
        } else super.processOnResumeLogic();
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Пока shopHelper == null событие не обрабатываем
        if (shopHelper == null) return;

        // The flag is set whether or not the helper claims the result.
        shopHelperResult = true;
        // Results the helper does not recognize go to the base class; while shopHelper is null,
        // every result is dropped before reaching it.
        if (!shopHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void bankButtonClick() {
        // A profile is required because loadShopPageContent reads the cookie header from it.
        if (GameUtil.getProfile() == null) {
            Toast.makeText(activity, R.string.error_need_to_start_game_first, Toast.LENGTH_SHORT).show();
        } else loadUrl(GameUtil.getBankUrl());
    }

    @Override
    protected void loadUrl(final String url) {
        // Any earlier error state is cleared and the view with id fragment is hidden before a new
        // load.
        if (is_error) {
            is_error = false;
            activity.findViewById(R.id.fragment).setVisibility(View.GONE);
        }
        // about:blank is never loaded; it only stops the progress indicators. startTimeout below
        // still runs for it as for every other URL.
        if (url.equals("about:blank")) {
            getProgressBar().setVisibility(View.GONE);
            swipe.setRefreshing(false);
        } else if (url.startsWith(GameUtil.getBankGoldUrl())) {
            // The gold check comes first, so a gold URL loads as an ordinary page even if it also
            // starts with the bank URL prefix.
            webView.loadUrl(url, GameUtil.getHeaders());
        } else if (url.startsWith(GameUtil.getBankUrl())) {
            // Every other bank URL opens the in-app shop flow instead of loading the URL directly.
            doBankLoad();
        } else webView.loadUrl(url, GameUtil.getHeaders());
        startTimeout();
    }

    /**
     * Сброс lastInitShop по истечении INIT_SHOP_INTERVAL
     */
    private void updateInitShop() {
        // Example: with lastInitShop = 10000, a check at 15001 gives 5001 > 5000 and resets it to
        // 0. A check at 15000 gives exactly 5000, so the value is kept.
        if (lastInitShop > 0 && (System.currentTimeMillis() - lastInitShop) > INIT_SHOP_INTERVAL) {
            lastInitShop = 0;
        }
    }

    private void doBankLoad() {
        updateInitShop();
        // A second bank open within 5 s of an init that has not reported back is ignored; the init
        // callbacks set lastInitShop back to 0.
        if (lastInitShop > 0) return;
        lastInitShop = System.currentTimeMillis();
        hideWaitFragment();

        progressDialog = ProgressDialogHelper.getDialog(activity, getResources().getString(R.string.shop_init));

        shopHelper = new GoogleShopHelper(this);
        shopHelper.init(new GoogleShopHelper.OnInitComplete() {
            @Override
            public void onComplete() {
                // The POST runs off the UI thread, and only the web view and dialog calls are
                // posted back.
                ThreadUtil.executeInBG(new Runnable() {
                    @Override
                    public void run() {
                        // загрузка страницы магазина после инициализации
                        final String loadedUrlContent = loadShopPageContent(null, ShopUtil.shopItems.items);

                        if (loadedUrlContent != null) {
                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadDataWithBaseURL(GameUtil.getGameUrl(), loadedUrlContent, "text/html", "UTF-8", null);
                                    // The dialog stays up for another 1.5 s after the content is
                                    // handed to the web view.
                                    ThreadUtil.postOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.cancel();
                                        }
                                    }, 1500);
                                }
                            });
                        } else {
                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
                                    progressDialog.cancel();
                                }
                            });
                        }
                    }
                });
                // This is reset as soon as the page fetch is scheduled, not when it finishes, so
                // the bank can be reopened while the page is still loading.
                lastInitShop = 0;
            }

            @Override
            public void onError() {
                ThreadUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
                        progressDialog.cancel();
                    }
                });
                lastInitShop = 0;
            }
        }, new GoogleShopHelper.OnPaymentComplete() {
            @Override
            public void onComplete() {
                // After a successful payment, the shop page is fetched again with the same price
                // list.
                ThreadUtil.executeInBG(new Runnable() {
                    @Override
                    public void run() {
                        // загрузка страницы с параметрами после покупки
                        final String loadedUrlContent = loadShopPageContent(null, ShopUtil.shopItems.items);

                        if (loadedUrlContent != null) {
                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the load after init, this load passes the game URL as
                                    // the history URL.
                                    webView.loadDataWithBaseURL(GameUtil.getGameUrl(), loadedUrlContent, "text/html", "UTF-8", GameUtil.getGameUrl());
                                    ThreadUtil.postOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.cancel();
                                        }
                                    }, 1500);
                                }
                            });
                        } else {
                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
                                    progressDialog.cancel();
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onError() {
                // Payment errors leave lastInitShop alone, since it was already reset when init
                // completed.
                ThreadUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
                        progressDialog.cancel();
                    }
                });
            }
        }, progressDialog);
    }

    /**
     * Загрузка страницы платежей
     *
     * @param url       Url
     * @param shopItems Список виртуальных товаров
     * @return Контент, либо null
     */
    private String loadShopPageContent(final String url, List<ShopItem> shopItems) {
        try {
            JSONObject dataObj = new JSONObject();
            // The currency comes from the first item only, so the list must not be empty. The body
            // has the form {"currency":..,"prices":{inAppId:{"price":..,"gold":..}}}.
            dataObj.put("currency", shopItems.get(0).currency);

            JSONObject priceListObj = new JSONObject();
            // The prices are keyed by inAppId; for a repeated inAppId, the later item replaces the
            // earlier one.
            for (ShopItem item : shopItems) {
                JSONObject itemObj = new JSONObject();
                itemObj.put("price", item.price);
                itemObj.put("gold", item.realMoney);
                priceListObj.put(item.inAppId, itemObj);
            }
            dataObj.put("prices", priceListObj);

            // A null url means the default bank page; shouldOverrideUrl passes the clicked link
            // instead.
            String selectedUrl = (url == null) ? GameUtil.getBankUrl() : url;

            HttpUtil.Header[] headers = new HttpUtil.Header[2];
            // GameUtil.getProfile() must be non-null here; bankButtonClick checks this before any
            // bank load it starts.
            headers[0] = new HttpUtil.Header("Cookie", GameUtil.getProfile().cookies);
            headers[1] = new HttpUtil.Header(GameUtil.getClientHeaderName(), GameUtil.getClientHeaderValue());

            // выполняем запрос и получаем ответ от сервера
            HttpUtil.PostResult resp = HttpUtil.doPost(selectedUrl, "data=" + dataObj.toString(), headers);

            // The server response is returned as is. Only a JSONException from building the body
            // yields null.
            return resp.getResponse();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        hideWaitFragment();
        stopTimeout();
        // The helper exists, and is released, only if the bank was opened at least once.
        if (shopHelper != null) shopHelper.destroy();
        super.onDestroy();
    }


    class JSInterface {
        /**
         * Метод обработки покупок
         *
         * @param itemId идентификатор покупки
         */
        @JavascriptInterface
        public void pay(String itemId) {
            // Before the first bank open, no purchase can start and the user sees an alert
            // instead.
            if (shopHelper != null) {
                final long now = System.currentTimeMillis();
                // Example: with lastPurchaseTime = 1000, a call at 2500 (1500 ms later) is ignored
                // silently, and one at 3001 is accepted. Ignored calls do not move the timestamp.
                if (lastPurchaseTime == 0 || now - lastPurchaseTime > SHOP_PURCHASE_INTERVAL) {
                    lastPurchaseTime = now;

                    shopHelper.purchase(GameActivityOpenIAB.this, itemId);
                }
            } else {
                AlertUtility.showAlertDialog(activity,
                        getString(R.string.attention),
                        getString(R.string.not_initialize_shop));
            }
        }
    }


    @Override
    protected boolean shouldOverrideUrl(WebView view, final String url) {
        if (url != null) {
            // Bank URLs other than gold ones never reach the WebView's own navigation.
            if (!url.startsWith(GameUtil.getBankGoldUrl()) && url.startsWith(GameUtil.getBankUrl())) {
                // If "link" or "act" appears anywhere in the URL, that exact URL is POSTed with
                // the price list. Any other bank URL reruns the full shop init, subject to its 5 s
                // guard.
                if (url.contains("link") || url.contains("act")) {
                    ThreadUtil.executeInBG(new Runnable() {
                        @Override
                        public void run() {
                            final String content = loadShopPageContent(url, ShopUtil.shopItems.items);
                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadDataWithBaseURL(GameUtil.getGameUrl(), content, "text/html", "UTF-8", null);
                                }
                            });
                        }
                    });
                } else {
                    doBankLoad();
                }
                // Returning true stops the WebView from loading the bank URL itself.
                return true;
            }
            // Any host other than the game domain opens the other-games screen, not the clicked
            // URL. URLs without a host, such as about:blank, are loaded below.
            String host = Uri.parse(url).getHost();
            if (host != null && !host.equalsIgnoreCase(GameUtil.getGameDomain())) {
                Intent intent = new Intent(view.getContext(), OtherGamesActivity.class);
                // REORDER_TO_FRONT brings an already running OtherGamesActivity forward instead of
                // stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra(GameUtil.PARAM_URL, GameUtil.getMoreGamesUrl());

                intent.putExtra(GameUtil.PARAM_LAST_ACTIVITY, GameActivityOpenIAB.class.getSimpleName());

                startActivity(intent);
                return true;
            }
            // The exit URL clears GameUtil state and is then still loaded through loadUrl below.
            if (url.startsWith(GameUtil.getExitUrl())) {
                GameUtil.clearAll();
            }
        }

        // Every path returns true, so the WebView never navigates on its own and each remaining
        // load goes through loadUrl.
        loadUrl(url);
        return true;
    }
}
