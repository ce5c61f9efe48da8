/*
 * Runs the game inside a WebView and sends bank-page requests through a native shop flow instead
 * of plain page loads. loadUrl and shouldOverrideUrl decide for each URL whether to load it
 * directly, open OtherGamesActivity for a foreign host, or rebuild the shop through doBankLoad.
 * doBankLoad creates the shop helper and, once it initialises, a background thread POSTs the item
 * price list to the bank URL and injects the returned HTML with loadDataWithBaseURL. Page scripts
 * call pay through the "Android" bridge to start a purchase, and the activity result that follows
 * sets shopHelperResult so the next resume skips its usual work. Following the exit URL sets a
 * needClear flag, and the next resume then wipes the cache and cookies and restarts from a VK, OK
 * or plain start URL.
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
import ru.lorvator.coreapp.util.shop.ShopUtil;
import ru.lorvator.coreapp.util.shop.YandexShopHelper;

public class GameActivityYandex extends GameActivityBase{

    /**
     * Replaced by a new instance on every doBankLoad call and null until the bank is first opened;
     * while it is null, pay shows an alert and onActivityResult returns at once.
     */
    private YandexShopHelper shopHelper;
    /**
     * Set in onActivityResult and reset by the next processOnResumeLogic call, so exactly one
     * resume after a purchase screen skips its reload and keeps the injected shop page.
     */
    private boolean shopHelperResult = false;

    @Override
    protected void initWebView() {
        super.initWebView();

        // Publishes JSInterface to page scripts as window.Android, so the shop HTML can call
        // Android.pay(productId).
        webView.addJavascriptInterface(new JSInterface(), "Android");
    }

    @Override
    protected void processOnResumeLogic() {
        // Returning from the purchase screen: consume the flag and leave the current shop page as
        // it is.
        if(shopHelperResult){
            shopHelperResult = false;
            return;
        }
        // The flag is raised when the exit URL is followed; the WebView is re-initialised and its
        // cache and cookies dropped before a start URL is chosen.
        if(PreferenceHelper.getNeedClear()) {
            initWebView();
            webView.clearCache(true);
            CacheUtils.clearCookie(this);
            PreferenceHelper.setNeedClear(false);

            // Start URL precedence: a live VK token wins, then a live OK token, then the plain
            // start URL; an expired token only shows a "session expired, log in again" toast,
            // loads nothing and does not fall through to the next option.
            VKAccessToken vk_token = VKAccessToken.currentToken();

            if (vk_token != null) {
                if (vk_token.isExpired()) {
                    Toast.makeText(this, "ВК :: Время жизни сессии истекло, пожалуйста, авторизуйтесь снова", Toast.LENGTH_SHORT).show();
                } else {
                    loadUrl(GameUtil.getGameStartVKUrl());
                }
            } else {
                OkAccessToken ok_token = PreferenceHelper.getOkAccessToken();
                if (ok_token != null) {
                    if (ok_token.isExpired()) {
                        Toast.makeText(this, "ОД :: Время жизни сессии истекло, пожалуйста, авторизуйтесь снова", Toast.LENGTH_SHORT).show();
                    } else {
                        loadUrl(GameUtil.getGameStartOKUrl());
                    }
                } else {
                    loadUrl(GameUtil.getGameStartUrl());
                }
            }
        } else {
            super.processOnResumeLogic();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // With no shop helper the result is dropped entirely and is not passed to super.
        if(shopHelper == null)
            return;
        // Set before the hand-off, so the resume that follows is skipped whether or not the helper
        // claims the request code.
        shopHelperResult = true;
        if(!shopHelper.handleActivityResult(requestCode, resultCode, intent))
            super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void bankButtonClick() {
        // The bank needs a logged-in profile because loadShopPageContent sends that profile's
        // cookies.
        if(GameUtil.getProfile() == null) {
            Toast.makeText(activity, R.string.error_need_to_start_game_first, Toast.LENGTH_SHORT).show();
        } else {
            loadUrl(GameUtil.getBankUrl());
        }
    }

    @Override
    protected void loadUrl(String url) {
        // A previous failure left the error fragment showing; hide it before the new attempt.
        if(is_error) {
            is_error = false;
            activity.findViewById(R.id.fragment).setVisibility(View.GONE);
        }

        // about:blank only stops the progress indicators. The gold check comes before the bank
        // check, so a gold URL that also starts with the bank URL loads as a normal page instead
        // of going to doBankLoad.
        if(url.equals("about:blank")) {
            getProgressBar().setVisibility(View.GONE);
            swipe.setRefreshing(false);
        } else if (url.startsWith(GameUtil.getBankGoldUrl())) {
            webView.loadUrl(url, GameUtil.getHeaders());
        } else if (url.startsWith(GameUtil.getBankUrl())) {
            doBankLoad();
        } else {
            webView.loadUrl(url, GameUtil.getHeaders());
        }

        // The timeout starts on every branch, including about:blank and the native shop path.
        startTimeout();
    }


    /**
     * Creates a fresh helper and progress dialog and passes init two callback sets: the
     * OnInitComplete pair runs when initialisation ends, and the OnPaymentComplete pair is handed
     * over for payment outcomes.
     */
    private void doBankLoad(){
        shopHelper = new YandexShopHelper(GameActivityYandex.this);

        // The same dialog is passed to init as its last argument. Every callback path below
        // cancels it; on success the cancel waits 1.5 s.
        progressDialog = ProgressDialogHelper.getDialog(activity, getResources().getString(R.string.shop_init));

        shopHelper.init(new YandexShopHelper.OnInitComplete() {
            @Override
            public void onComplete() {
                // loadShopPageContent does network I/O, so it runs off the UI thread; the WebView
                // is only touched back on the UI thread.
                ThreadUtil.executeInBG(new Runnable() {
                    @Override
                    public void run() {
                        // A null url makes loadShopPageContent post to the default bank URL; null
                        // content shows the generic error alert.
                        final String shopPageContent = loadShopPageContent(null, ShopUtil.shopItems.items);
                        if (shopPageContent != null) {
                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Using the game URL as the base lets relative links and
                                    // scripts in the returned HTML resolve against the game site;
                                    // this path passes no history URL.
                                    webView.loadDataWithBaseURL(GameUtil.getGameUrl(), shopPageContent, "text/html", "UTF-8", null);
                                    ThreadUtil.postOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The dialog closes 1500 ms after the load call, not
                                            // when the page finishes loading.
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
                ThreadUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
                        progressDialog.cancel();
                    }
                });
            }
        }, new YandexShopHelper.OnPaymentComplete() {
            @Override
            public void onComplete() {
                ThreadUtil.executeInBG(new Runnable() {
                    @Override
                    public void run() {
                        // After a payment callback the shop page is rebuilt with the same POST as
                        // at initialisation.
                        final String shopPageContent = loadShopPageContent(null, ShopUtil.shopItems.items);
                        if (shopPageContent != null) {
                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the init path, the game URL is also given as the
                                    // history URL here.
                                    webView.loadDataWithBaseURL(GameUtil.getGameUrl(), shopPageContent, "text/html", "UTF-8", GameUtil.getGameUrl());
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
     * Builds {"currency": <first item's currency>, "prices": {<inAppId>: {"price", "gold"}}} and
     * POSTs it as the body data=<json>; returns the response text, or null on a JSONException. The
     * list must be non-empty because the currency is read from item 0, and a repeated inAppId
     * overwrites the earlier entry. Example: one item with inAppId "g100", price 99 and realMoney
     * 100 gives prices {"g100":{"price":99,"gold":100}}.
     */
    private String loadShopPageContent(String url, List<ShopItem> items){
        try {
            JSONObject json = new JSONObject();
            json.put("currency", items.get(0).currency);
            JSONObject j_prices = new JSONObject();
            for(ShopItem si: items){
                JSONObject j_price = new JSONObject();
                j_price.put("price", si.price);
                j_price.put("gold", si.realMoney);
                j_prices.put(si.inAppId, j_price);
            }
            json.put("prices", j_prices);

            // A null url means the default bank page; shouldOverrideUrl passes the exact bank link
            // instead.
            String _url = (url == null) ? GameUtil.getBankUrl() : url;
            // Sends the profile cookies and the client header, so a logged-in profile is required
            // here.
            HttpUtil.Header[] headers = {new HttpUtil.Header("Cookie", GameUtil.getProfile().cookies), new HttpUtil.Header(GameUtil.getClientHeaderName(), GameUtil.getClientHeaderValue())};
            return HttpUtil.doPost(_url, "data=" + json.toString(), headers).getResponse();
        } catch (JSONException ignore) {}
        return null;
    }

    @Override
    protected void onDestroy() {
        // Hides the wait UI and stops the timeout before teardown, and releases the shop helper if
        // one was created.
        hideWaitFragment();

        stopTimeout();

        if (shopHelper != null) {
            shopHelper.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected boolean shouldOverrideUrl(WebView view, final String url) {
        if(url != null){
            if (!url.startsWith(GameUtil.getBankGoldUrl()) && url.startsWith(GameUtil.getBankUrl())) {
                // This is a plain substring match anywhere in the URL. A match posts to that exact
                // URL and injects the result; any other bank URL rebuilds the shop from scratch.
                if(url.contains("link") || url.contains("act")) {
                    ThreadUtil.executeInBG(new Runnable() {
                        @Override
                        public void run() {
                            final String shopPageContent = loadShopPageContent(url, ShopUtil.shopItems.items);
                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadDataWithBaseURL(GameUtil.getGameUrl(), shopPageContent, "text/html", "UTF-8", null);
                                }
                            });
                        }
                    });
                } else {
                    doBankLoad();
                }
                return true;
            }

            Uri uri_current = Uri.parse(url);
            String host = uri_current.getHost();
            // A URL with no host falls through to same-site handling; the domain comparison
            // ignores case.
            if(host != null && !host.equalsIgnoreCase(GameUtil.getGameDomain())) {
                Intent intent = new Intent(view.getContext(), OtherGamesActivity.class);
                // REORDER_TO_FRONT brings an existing OtherGamesActivity forward instead of
                // stacking a new one; the extra carries the more-games URL, not the clicked one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra(GameUtil.PARAM_URL, GameUtil.getMoreGamesUrl());
                intent.putExtra(GameUtil.PARAM_LAST_ACTIVITY, GameActivityYandex.class.getSimpleName());
                startActivity(intent);
                return true;
            }

            if (url.startsWith(GameUtil.getExitUrl())) {
                // Forgets the profile and raises the flag that processOnResumeLogic checks before
                // wiping.
                PreferenceHelper.saveProfile(null);
                PreferenceHelper.setNeedClear(true);
            }
        }
        loadUrl(url);
        return true;
    }

    class JSInterface {
        @JavascriptInterface
        public void pay(String productId){
            // A purchase is refused with an alert until doBankLoad has created the helper.
            if(shopHelper!=null)
                shopHelper.purchase(activity, productId);
            else
                AlertUtility.showAlertDialog(activity, getString(R.string.attention), getString(R.string.not_initialize_shop));
        }
    }

}
