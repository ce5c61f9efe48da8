/*
 * Hosts the game website in a WebView with a bottom navigation panel, pull-to-refresh, a
 * long-press menu for images and a bank page built from a server POST of in-app purchase prices.
 * onResume picks a target URL and passes it to loadUrl, which sends bank URLs to doBankLoad and
 * everything else to the WebView with GameUtil headers. MyWebViewClient intercepts each navigation
 * to reroute bank, other-games and exit links. After every page load it reads the "lc=" cookie to
 * build or refresh the GameUtil profile and records the last URL. Load errors set is_error and
 * replace the WebView with an ErrorFragment whose retry calls reloadActivity. Page scripts start
 * purchases through the "Android" bridge into ShopHelper, which onActivityResult and onDestroy
 * also feed.
 */
package ru.lorvator.coreapp.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.api.model.ShopItem;
import ru.lorvator.coreapp.fcm.FCMUtil;
import ru.lorvator.coreapp.ui.fragments.ErrorFragment;
import ru.lorvator.coreapp.util.AlertUtility;
import ru.lorvator.coreapp.util.Configuration;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.HttpUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.coreapp.util.ProgressDialogHelper;
import ru.lorvator.coreapp.util.ThreadUtil;
import ru.lorvator.coreapp.util.shop.ShopHelper;
import ru.lorvator.coreapp.util.shop.ShopUtil;

/**
 * Implements OnRefreshListener so the swipe gesture and the reload button both go through
 * onRefresh.
 */
public class GameActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private WebView webView;
    private SwipeRefreshLayout swipe;

    /**
     * Set by showErrorFragmentWithRefresh and cleared by reloadActivity; while it is true,
     * onPageFinished only records the URL and neither reads cookies nor shows the WebView again.
     */
    private boolean is_error = false;

    /**
     * Same object as this; inner listeners and shop callbacks use it as their context.
     */
    private Activity activity;

    /**
     * Reassigned by showWaitFragment and doBankLoad; whichever dialog is current is cancelled by
     * onPageFinished, the error path or the shop callbacks.
     */
    private ProgressDialog progressDialog;

    /**
     * Stays null until the first bank load; JSInterface.pay, onActivityResult and onDestroy all
     * check for that.
     */
    private ShopHelper shopHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        activity = this;
        webView = findViewById(R.id.web_view);

        // Kept hidden until a page finishes loading; onPageFinished shows it again after a 1.5
        // second delay.
        webView.setVisibility(View.GONE);

        final WebSettings webSettings = webView.getSettings();

        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 1024 * 1024 * 16 = 16,777,216 bytes; the L suffix makes the product a long, which is the
        // type setAppCacheMaxSize takes.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 16L);
        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getPath());

        webSettings.setJavaScriptEnabled(true);
        // Page scripts reach JSInterface as the global object Android, which is how the bank page
        // calls pay().
        webView.addJavascriptInterface(new JSInterface(), "Android");

        webView.setWebViewClient(new MyWebViewClient());

        // Registering the WebView makes a long press call onCreateContextMenu.
        this.registerForContextMenu(webView);

        ImageView btnHome = findViewById(R.id.btn_game_home);
        // findViewById returns null when the layout has no such id, so each button is wired only
        // if it is present.
        if (btnHome != null) {
            btnHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Home and profile need a profile, which only exists once onPageFinished has
                    // found a user id cookie, and they also need a network connection.
                    if (GameUtil.getProfile() == null) {
                        Toast.makeText(GameActivity.this, R.string.error_need_to_start_game_first, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!GameUtil.haveNetworkConnection(GameActivity.this)) {
                        Toast.makeText(GameActivity.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Goes through loadUrl rather than webView.loadUrl so that bank routing and
                    // the extra headers apply.
                    loadUrl(GameUtil.getGameUrl());
                }
            });
        }

        ImageView btnProfile = findViewById(R.id.btn_game_profile);
        if (btnProfile != null) {
            btnProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GameUtil.getProfile() == null) {
                        Toast.makeText(GameActivity.this, R.string.error_need_to_start_game_first, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!GameUtil.haveNetworkConnection(GameActivity.this)) {
                        Toast.makeText(GameActivity.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    loadUrl(GameUtil.getProfileUrl());
                }
            });
        }

        ImageView btnBank = findViewById(R.id.btn_game_bank);
        if (btnBank != null) {
            btnBank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bank button checks only for a profile; doBankLoad makes its own network
                    // requests.
                    if (GameUtil.getProfile() == null) {
                        Toast.makeText(GameActivity.this, R.string.error_need_to_start_game_first, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    loadUrl(GameUtil.getBankUrl());
                }
            });
        }

        ImageView btnMenu = findViewById(R.id.btn_game_menu);
        if (btnMenu != null) {
            btnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GameActivity.this, MainActivity.class);
                    // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking
                    // a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            });
        }

        ImageView btnReload = findViewById(R.id.btn_game_reload);
        if (btnReload != null) {
            btnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reuses the swipe refresh path so the spinner shows while the page reloads.
                    onRefresh();
                }
            });
        }

        swipe = findViewById(R.id.swipe);
        if (swipe != null) {
            swipe.setOnRefreshListener(this);
            // The swipe container stays hidden together with the WebView until the first page
            // finishes.
            swipe.setVisibility(View.GONE);
        }

        // Applies the GAME_MENU preference now; onResume applies it again in case it changed while
        // away.
        showNavigatePanel();


        // Hidden game menu if keyboard is open
        final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The difference between the window root height and the content height estimates
                // how much the keyboard covers. For example, a 2000 px root with content shrunk to
                // 1200 gives diff 800, above the threshold of 500, so the panel is hidden. When
                // GAME_MENU is off, this listener never changes the panel.
                int diff = rootView.getRootView().getHeight() - rootView.getHeight();
                int keyboardThreshold = rootView.getRootView().getHeight() / 4;

                if (PreferenceHelper.getBoolean(PreferenceHelper.GAME_MENU)) {
                    if (diff > keyboardThreshold) {
                        findViewById(R.id.navigate_panel).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.navigate_panel).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // The hit test describes what was long-pressed; for targets other than images the method
        // returns without adding items, so no entries are offered.
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result == null) {
            return;
        }
        if (!(result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE))
            return;

        // For these two hit types the extra holds the image URL.
        final String extra = result.getExtra();

        MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        // Item 1 copies a BB-code tag built from the path beginning at "/images/",
                        // so a URL ending in "/images/a/b.png" gives "[img=/images/a/b.png]"; if
                        // the URL has no "/images/", nothing is copied.
                        if (extra.contains("/images/")) {
                            String bbCode = "[img=" + extra.substring(extra.indexOf("/images/"), extra.length()) + "]";
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("label", bbCode);
                            clipboard.setPrimaryClip(clip);
                        }
                        break;
                    case 2:
                        // Item 2 copies the full image URL unchanged.
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", extra);
                        clipboard.setPrimaryClip(clip);
                        break;
                }
                // Returns true for every item id, which marks the click as handled.
                return true;
            }
        };

        menu.setHeaderIcon(R.drawable.app_icon);
        menu.setHeaderTitle(extra);

        // Ids 1 and 2 must match the switch cases in the listener above.
        menu.add(Menu.NONE, 1, 0, R.string.btn_menu_bb_code).setOnMenuItemClickListener(menuItemClickListener);
        menu.add(Menu.NONE, 2, 0, R.string.btn_menu_link).setOnMenuItemClickListener(menuItemClickListener);
    }

    private void showNavigatePanel() {
        LinearLayout panel = findViewById(R.id.navigate_panel);
        if (panel != null) {
            panel.setVisibility(PreferenceHelper.getBoolean(PreferenceHelper.GAME_MENU) ? View.VISIBLE : View.GONE);
        }
    }

    // Show wait dialog
    private void showWaitFragment() {
        // The reference is kept so that onPageFinished, the error path or a later caller can
        // cancel this dialog.
        progressDialog = ProgressDialogHelper.getDialog(this, getResources().getString(R.string.wait_fragment_def_text));
        progressDialog.show();
    }

    // Show error fragment
    private void showErrorFragment(int text, int textRepeat, int textRepeatColor, View.OnClickListener onClickListener) {
        ErrorFragment fragment = new ErrorFragment();

        fragment.setText(text);
        fragment.setRepeatText(textRepeat);
        fragment.setRepeatTextColor(textRepeatColor);
        fragment.setRepeatOnClickListener(onClickListener);

        // commitAllowingStateLoss lets the swap happen even after the activity has saved its
        // state, for example when an error callback arrives while it is stopping. The trade-off is
        // that the fragment may not be restored afterwards.
        getFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commitAllowingStateLoss();
        // The container is shown here and hidden again by onPageFinished once a page loads.
        activity.findViewById(R.id.fragment).setVisibility(View.VISIBLE);
    }

    // Show default error fragment
    private void showErrorFragmentWithRefresh() {
        // Set first so that any later onPageFinished only stores the URL and leaves the views
        // hidden.
        is_error = true;

        if (progressDialog != null) {
            progressDialog.cancel();
        }
        getProgressBar().setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        swipe.setVisibility(View.GONE);

        showErrorFragment(R.string.error_connection, R.string.error_connection_try_again, R.color.lightblue,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The retry goes through reloadActivity, which clears is_error before
                        // loading again.
                        reloadActivity();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // URL priority is: the intent's PARAM_URL extra first, then GameUtil's stored last URL,
        // then whatever the WebView already shows.
        if (GameUtil.haveNetworkConnection(this)) {

            String backUrl = null;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                backUrl = extras.getString(GameUtil.PARAM_URL);
            }

            if (backUrl == null) {
                backUrl = GameUtil.getLastUrl();
            }

            if (backUrl == null) {
                backUrl = webView.getUrl();
            }

            // With no profile and a target different from the current page, the old content and
            // cache are cleared and the wait dialog covers the load. The comparison also tries a
            // trailing slash, so "…/game" and "…/game/" count as the same page.
            if (GameUtil.getProfile() == null && backUrl != null && !backUrl.equals(webView.getUrl()) && !(backUrl + "/").equals(webView.getUrl())) {
                webView.clearView();
                webView.clearCache(false);
                webView.setVisibility(View.GONE);
                showWaitFragment();
            }

            // Loads only when the target differs, so resuming on the same page does not reload it.
            if (backUrl != null && !backUrl.equals(webView.getUrl()) && !(backUrl + "/").equals(webView.getUrl())) {
                loadUrl(backUrl);
            }
        } else {
            // Offline, this shows the error fragment directly; unlike
            // showErrorFragmentWithRefresh, it leaves is_error and the view visibility unchanged.
            showErrorFragment(R.string.error_connection, R.string.error_connection_try_again, R.color.lightblue,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reloadActivity();
                        }
                    });
        }

        // Reapplies the panel preference, which may have changed in another screen.
        showNavigatePanel();
        GameUtil.clearBadges(this);
    }

    private void reloadActivity() {
        // Cleared before loading so the next onPageFinished handles cookies and shows the views
        // again.
        is_error = false;
        swipe.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        if (GameUtil.haveNetworkConnection(this)) {
            showWaitFragment();
            String url = GameUtil.getLastUrl();
            // Unlike onResume, the stored last URL is preferred here and the intent extra is only
            // a fallback.
            if (url == null) url = getIntent().getStringExtra(GameUtil.PARAM_URL);
            // Calls the WebView directly, so this reload does not pass through loadUrl's bank
            // routing.
            webView.loadUrl(url, GameUtil.getHeaders());
        } else {
            showErrorFragmentWithRefresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The stored last URL wins over the new intent's extra; the extra is used only when
        // nothing is stored yet.
        String url = GameUtil.getLastUrl();

        Bundle extras = intent.getExtras();
        if (extras != null && url == null) {
            url = extras.getString(GameUtil.PARAM_URL);
        }

        if (url != null) {
            // Written into the current intent, not the new one, so that onResume, which runs after
            // onNewIntent, finds it as its highest-priority URL.
            getIntent().putExtra(GameUtil.PARAM_URL, url);
        }

        if (url != null) {
            // Saved as the last URL as well, so reloadActivity and later resumes use it.
            GameUtil.updateLastUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            // Pages injected with loadDataWithBaseURL and a null history URL appear in history as
            // about:blank; going back from such an entry loads the game URL instead of stepping
            // through history.
            if ("about:blank".equals(webView.getUrl())) {
                webView.loadUrl(GameUtil.getGameUrl());
            } else {
                webView.goBack();
            }
        } else {
            // With no history left, returns to MainActivity with a slide animation rather than
            // finishing this activity.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            // Animation exit
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
        }
    }

    private ProgressBar getProgressBar() {
        return findViewById(R.id.title_progress);
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped later by onPageFinished, or immediately by loadUrl when the page
        // is about:blank.
        swipe.setRefreshing(true);
        reloadWebView();
    }

    private void reloadWebView() {
        // With no current URL, nothing is loaded.
        if (webView.getUrl() != null) loadUrl(webView.getUrl());
    }

    private void loadUrl(String url) {

        // An injected shop page reports about:blank and cannot be reloaded by URL, so the method
        // only stops the spinner.
        if (url.equals("about:blank")) {
            swipe.setRefreshing(false);
            return;
        }

        // Any URL with the bank prefix, including ones with a query or a path after it, goes to
        // doBankLoad instead of the WebView.
        if (url.startsWith(GameUtil.getBankUrl())) {
            doBankLoad();
            return;
        }
        // Every direct load carries GameUtil's extra headers.
        webView.loadUrl(url, GameUtil.getHeaders());
    }


    /**
     * Creates a new ShopHelper on each call and hands it the progress dialog. When init succeeds,
     * the shop page HTML is fetched by POST and injected into the WebView. After a completed
     * payment, the page is fetched and injected again. Both error callbacks show an alert and
     * cancel the dialog.
     */
    private void doBankLoad() {

        shopHelper = new ShopHelper(GameActivity.this);
        progressDialog = ProgressDialogHelper.getDialog(activity, getResources().getString(R.string.shop_init));
        shopHelper.init(new ShopHelper.OnInitComplete() {
                            @Override
                            public void onComplete() {

                                // A null URL makes loadShopPageContent post to the bank URL; only
                                // the WebView work is posted to the UI thread.
                                final String shopPage = loadShopPageContent(null, ShopUtil.shopItems.items);
                                if (shopPage != null) {
                                    ThreadUtil.postOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Uses the game URL as base so relative links and
                                            // scripts resolve against the game site; the null
                                            // history URL makes the entry about:blank, which
                                            // onBackPressed and loadUrl handle.
                                            webView.loadDataWithBaseURL(GameUtil.getGameUrl(), shopPage, "text/html", "UTF-8", null);
                                            ThreadUtil.postOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The dialog stays up for 1.5 seconds after the
                                                    // content is handed over, matching the delay used in
                                                    // onPageFinished.
                                                    progressDialog.cancel();
                                                }
                                            }, 1500L);
                                        }
                                    });
                                } else {
                                    // A null page means building the price JSON failed.
                                    AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
                                    progressDialog.cancel();
                                }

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
                        }

                ,

                new ShopHelper.OnPaymentComplete() {
                    @Override
                    public void onComplete() {
                        final String shopPage = loadShopPageContent(null, ShopUtil.shopItems.items);
                        if (shopPage != null) {
                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // After a payment, the history URL is the game URL, so this
                                    // entry is not treated as about:blank.
                                    webView.loadDataWithBaseURL(GameUtil.getGameUrl(), shopPage, "text/html", "UTF-8", GameUtil.getGameUrl());
                                    ThreadUtil.postOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.cancel();
                                        }
                                    }, 1500L);
                                }
                            });
                        }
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
     * Builds JSON of the form {"currency": …, "prices": {inAppId: {"price": …, "gold": …}}}, posts
     * it as the form field "data" and returns the response body as the HTML page. Items with the
     * same inAppId overwrite earlier ones in "prices". A JSONException yields null.
     */
    private String loadShopPageContent(String url, List<ShopItem> items) {

        try {
            JSONObject json = new JSONObject();
            // The currency comes from the first item only, so the list must be non-empty; get(0)
            // throws on an empty list.
            json.put("currency", items.get(0).currency);
            JSONObject prices = new JSONObject();

            for (ShopItem item : items) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("price", item.price);
                jsonItem.put("gold", item.realMoney);
                prices.put(item.inAppId, jsonItem);
            }

            json.put("prices", prices);

            if (url == null) {
                url = GameUtil.getBankUrl();
            }

            // The JSON text is appended to "data=" as it is, without URL encoding.
            String data = "data=" + json.toString();

            // Sends the profile's saved cookies plus a client cookie whose name and value come
            // from Configuration; this requires GameUtil.getProfile() to be non-null.
            HttpUtil.Header[] header = new HttpUtil.Header[]{
                    new HttpUtil.Header("Cookie", GameUtil.getProfile().cookies),
                    new HttpUtil.Header(Configuration.getString("cookie.client.name"), Configuration.getString("cookie.client.value"))
            };

            return HttpUtil.doPost(url, data, header).getResponse();

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Routes every navigation through the activity instead of letting the WebView follow links
     * itself. It also tracks page loads to keep the profile, progress indicators and error state
     * in step.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {

            if (url != null) {
                // Bank gold URLs skip the bank interception and fall through to the checks below.
                if (!url.startsWith(GameUtil.getBankGoldUrl())) {
                    if (url.startsWith(GameUtil.getBankUrl())) {
                        // Bank links containing "link" are posted in the background to that exact
                        // URL and the result is injected; other bank URLs rebuild the shop through
                        // doBankLoad.
                        if (url.contains("link")) {
                            ThreadUtil.executeInBG(new Runnable() {
                                @Override
                                public void run() {
                                    final String shopPage = loadShopPageContent(url, ShopUtil.shopItems.items);
                                    ThreadUtil.postOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.loadDataWithBaseURL(GameUtil.getGameUrl(), shopPage, "text/html", "UTF-8", null);
                                        }
                                    });
                                }
                            });

                        } else {
                            doBankLoad();
                        }
                        // Returning true stops the WebView's own navigation, since the page is
                        // supplied by the code above.
                        return true;
                    }
                }
                // Either prefix opens OtherGamesActivity with the more-games URL, whichever one
                // matched, and names this activity as the one to return to.
                if (url.startsWith(GameUtil.getMoreGamesUrl()) || url.startsWith(GameUtil.getMobTopUrl())) {
                    Intent intent = new Intent(view.getContext(), OtherGamesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra(GameUtil.PARAM_URL, GameUtil.getMoreGamesUrl());
                    intent.putExtra(GameUtil.PARAM_LAST_ACTIVITY, GameActivity.class.getSimpleName());
                    startActivity(intent);
                    return true;
                }

                // The exit URL clears the saved profile and sets the need-clear flag, then still
                // loads through loadUrl below.
                if (url.startsWith(GameUtil.getExitUrl())) {
                    PreferenceHelper.saveProfile(null);
                    PreferenceHelper.setNeedClear(true);
                }
            }

            // Every remaining URL is loaded by loadUrl so GameUtil headers are attached; returning
            // true keeps the WebView from loading it a second time.
            loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The bar is hidden again 1.5 seconds after onPageFinished.
            getProgressBar().setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            // In the error state only the URL is recorded, so a retry reloads it, while the views
            // stay hidden behind the error fragment.
            if (is_error) {
                GameUtil.updateLastUrl(url);
            } else {
                String cookie = CookieManager.getInstance().getCookie(GameUtil.getGameUrl());
                if (cookie != null) {
                    String user_id = null;
                    // Cookies are split on ';' and trimmed. The first entry starting with "lc="
                    // whose ':' sits at index 4 or later gives the substring from index 4 up to
                    // that colon. For example, "a=1; lc=X12345:abc" yields "12345". A colon at
                    // index 4 yields an empty id, which is treated as no user.
                    String cookies[] = cookie.split(";");
                    for (String c : cookies) {
                        c = c.trim();
                        if (c.startsWith("lc=") && c.indexOf(':') >= 4) {
                            user_id = c.substring(4, c.indexOf(':'));
                            break;
                        }
                    }

                    // No user id means signed out, so the profile is cleared; it is still saved
                    // below as null.
                    if (TextUtils.isEmpty(user_id)) {
                        GameUtil.setProfile(null);
                    } else {
                        GameUtil.Profile profile = GameUtil.getProfile();
                        // A new profile is made when none exists, when the existing one reports
                        // needToUpdate, or when the cookie names a different user; otherwise the
                        // existing profile is kept.
                        if (profile == null || profile.needToUpdate() || !user_id.equals(profile.uID)) {
                            profile = new GameUtil.Profile();
                            profile.uID = user_id;
                            GameUtil.setProfile(profile);
                        }

                        // Cookies are copied only into a profile that has none, so later cookie
                        // changes reach it only when a new profile is created.
                        if (profile.cookies == null) {
                            profile.cookies = cookie;
                        }

                        profile.lastUpdateTime = System.currentTimeMillis();

                        // The timestamp is set before the background send, so pages finishing in
                        // the meantime do not start another token upload.
                        if (profile.needToUpdateToken()) {
                            profile.lastUpdatePushToken = System.currentTimeMillis();
                            ThreadUtil.executeInBG(new Runnable() {
                                @Override
                                public void run() {
                                    FCMUtil.sendRegistrationToServer();
                                }
                            });
                        }
                    }

                    // Runs after every load that has cookies, storing either the current profile
                    // or null.
                    PreferenceHelper.saveProfile(GameUtil.getProfile());
                }

                // The recorded URL feeds onResume, reloadActivity and onNewIntent.
                GameUtil.updateLastUrl(url);
                ThreadUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Showing the views and hiding the error fragment are delayed 1.5 seconds,
                        // the same delay as the cleanup below.
                        swipe.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.fragment).setVisibility(View.GONE);
                    }
                }, 1500L);

            }

            // Runs in both branches: cancels the current dialog, hides the progress bar and stops
            // the swipe spinner.
            ThreadUtil.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    getProgressBar().setVisibility(View.GONE);
                    if (swipe != null) {
                        swipe.setRefreshing(false);
                    }
                }
            }, 1500L);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older callback signature has no request details, so every failure it reports
            // shows the error fragment.
            showErrorFragmentWithRefresh();
        }

        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures show the error fragment; failing subresources such as
            // images are ignored.
            if (request.isForMainFrame()) showErrorFragmentWithRefresh();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no ShopHelper, the result is dropped without calling super.
        if (shopHelper == null) return;

        // ShopHelper handles the result first; only results it does not handle go to the default
        // handling.
        if (!shopHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Only a ShopHelper created by a bank load needs tearing down.
        if (shopHelper != null) {
            shopHelper.destroy();
        }
        super.onDestroy();
    }

    class JSInterface {
        @JavascriptInterface
        public void pay(String item) {
            if (shopHelper != null) {
                shopHelper.purchase(GameActivity.this, item);
            } else {
                AlertUtility.showAlertDialog(activity, getString(R.string.attention), getString(R.string.not_initialize_shop));
            }
        }
    }
}
