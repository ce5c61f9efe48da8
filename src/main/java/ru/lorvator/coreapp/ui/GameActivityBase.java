/*
 * Hosts the game website in a WebView with navigation buttons, pull-to-refresh and an error
 * screen. Loads made through loadUrl and reloadActivity start a 20-second Timeout, and
 * MyWebViewClient.onPageFinished cancels it. onPageFinished also reads the session cookie to keep
 * the stored profile in step, records the last game URL and shows the WebView 1.5 s later. WebView
 * errors and expired timeouts set is_error and swap the WebView for an ErrorFragment, whose retry
 * button calls reloadActivity. On resume, processOnResumeLogic picks the page to restore from the
 * saved last URL, then the intent extra, then the current page.
 */
package ru.lorvator.coreapp.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.concurrent.ScheduledFuture;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.fcm.FCMUtil;
import ru.lorvator.coreapp.ui.fragments.ErrorFragment;
import ru.lorvator.coreapp.util.ChannelUtil;
import ru.lorvator.coreapp.util.Configuration;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.coreapp.util.ProgressDialogHelper;
import ru.lorvator.coreapp.util.ThreadUtil;

public class GameActivityBase extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Sends link clicks through shouldOverrideUrl and drives the progress bar, the payment loading
	 * dialog, profile syncing and the error screen from page lifecycle callbacks.
	 */
	protected class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return shouldOverrideUrl(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			getProgressBar().setVisibility(View.VISIBLE);
			Uri uri = Uri.parse(url);
			// A host other than the game domain shows the loading dialog, which onPageFinished or
			// the Timeout hides. Hostless URLs such as about:blank skip it.
			if (uri.getHost() != null && !uri.getHost().equals(GameUtil.getGameDomain())) {
				showXsollaDialog();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {//## onPageFinished ##
			// Stopped first so a page that did finish is not replaced by the error screen once its
			// 20 s run out.
			stopTimeout();
			hideXsollaDialog();
			// After an error the cookie and profile are left alone and only the URL is recorded.
			if (!is_error) {
				String cookie = CookieManager.getInstance().getCookie(GameUtil.getGameUrl());
				if (cookie != null) {
					String uid = null;
					for (String c : cookie.split(";")) {
						c = c.trim();
						if (c.startsWith("lc=") && c.indexOf(':') >= 4) {
							// Uses the first "lc" cookie that holds a ':' and keeps the text from
							// index 4 up to its first ':'. For example, "lc=u1234:ab" gives
							// "1234". When no part matches, uid stays null and the stored profile
							// is cleared below.
							uid = c.substring(4, c.indexOf(':'));
							break;
						}
					}
					// An empty or missing uid means no logged-in session, so the stored profile is
					// dropped.
					if (TextUtils.isEmpty(uid)) {
						GameUtil.setProfile(null);
					} else {
						GameUtil.Profile profile = GameUtil.getProfile();
						// A fresh Profile replaces the stored one when there is none, when
						// needToUpdate reports it stale, or when the uid changed. The fields below
						// are then set on whichever object is current.
						if (profile == null || profile.needToUpdate() || !uid.equals(profile.uID)) {
							profile = new GameUtil.Profile();
							profile.uID = uid;
							GameUtil.setProfile(profile);
						}
						// A kept profile keeps the cookie string it was first given; only a
						// profile with no cookies takes the current one.
						if (profile.cookies == null) profile.cookies = cookie;
						profile.lastUpdateTime = System.currentTimeMillis();

						// The token time is stamped before the background send starts, so page
						// loads that follow during that window do not queue a second send.
						if (profile.needToUpdateToken()) {
							profile.lastUpdatePushToken = System.currentTimeMillis();
							ThreadUtil.executeInBG(new Runnable() {
								@Override
								public void run() { FCMUtil.sendRegistrationToServer(); }
							});
						}
					}
				}
				updateLastUrl(url);
				// The saved value can be null when the session cookie held no uid.
				PreferenceHelper.saveProfile(GameUtil.getProfile());
				// The WebView is revealed and the error container hidden 1.5 s after the page
				// finishes.
				ThreadUtil.postOnUiThread(new Runnable() {
					@Override
					public void run() {
						swipe.setVisibility(View.VISIBLE);
						webView.setVisibility(View.VISIBLE);
						activity.findViewById(R.id.fragment).setVisibility(View.GONE);
					}
				}, 1500L);
			} else {
				updateLastUrl(url);
			}
			// Runs after both successful and failed pages and clears the wait dialog, the progress
			// bar and the refresh spinner.
			ThreadUtil.postOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideWaitFragment();
					getProgressBar().setVisibility(View.GONE);
					if (swipe != null) swipe.setRefreshing(false);
				}
			}, 1500L);
		}

		/**
		 * Older callback, reported for any failing load.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showErrorFragmentWithRefresh();
		}

		/**
		 * Only main-frame failures show the error screen, so a failed image or script leaves the
		 * page in place.
		 */
		@Override
		public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
			if (req.isForMainFrame()) showErrorFragmentWithRefresh();
		}
	}

	/**
	 * Scheduled by startTimeout to run 20 s after a load begins. If stop() has not been called by
	 * then, it blanks the WebView and shows the error screen.
	 */
	public class Timeout implements Runnable {
		private volatile boolean active = true;
		/**
		 * Assigned by startTimeout right after scheduling. stop() calls cancel on it, so a Timeout
		 * is only stopped once startTimeout has set it.
		 */
		private ScheduledFuture future;

		@Override
		public void run() {
			// stop() clears this flag as well as cancelling the future without interrupting it. A
			// run that has already started, and the task it posted, then do nothing.
			if (active) {
				ThreadUtil.postOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again on the UI thread because stop() may run between posting
						// and running.
						if (!active) return;
						String url = webView.getUrl();

						// Stored before blanking, so the retry button reloads the page that timed
						// out (game-domain URLs only).
						updateLastUrl(url);
						// Going through loadUrl clears is_error, hides the error container and the
						// progress indicators, and schedules a fresh Timeout that replaces this
						// one. It loads nothing into the WebView itself, hence the explicit
						// stopLoading.
						loadUrl("about:blank");
						webView.stopLoading();
						showErrorFragmentWithRefresh();

						hideXsollaDialog();
					}
				});
			}
		}

		/**
		 * The flag is cleared as well as the future cancelled, so a run already past scheduling
		 * still does nothing.
		 */
		public void stop() {
			active = false;
			future.cancel(false);
		}
	}

	protected WebView webView;
	protected SwipeRefreshLayout swipe;
	/**
	 * Wait dialog; showWaitFragment cancels the previous one before replacing it.
	 */
	protected ProgressDialog progressDialog;
	protected Timeout timeout;
	protected Activity activity;
	protected LinearLayout navigate_panel;
	/**
	 * Set by showErrorFragmentWithRefresh and cleared by loadUrl and reloadActivity.
	 * onPageFinished reads it to decide whether to reveal the WebView.
	 */
	protected boolean is_error = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);
		AppApplication.sendActivityHit(this);
		activity = this;
		// Leaves the WebView hidden until the first page finishes.
		initWebView();
		{
			// Each button is optional in the layout; a missing one is skipped.
			ImageView b = findViewById(R.id.btn_game_home);
			if (b != null) b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (GameUtil.haveNetworkConnection(activity)) {
						loadUrl(GameUtil.getGameUrl());
					} else {
						Toast.makeText(activity, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		{
			ImageView b = findViewById(R.id.btn_game_profile);
			if (b != null) b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (GameUtil.haveNetworkConnection(activity)) {
						loadUrl(GameUtil.getProfileUrl());
					} else {
						Toast.makeText(activity, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		{
			ImageView b = findViewById(R.id.btn_game_bank);
			if (b != null) b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bankButtonClick();
				}
			});
		}
		{
			ImageView b = findViewById(R.id.btn_game_menu);
			if (b != null) b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, MainActivity.class);
					// REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking
					// a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			});
		}
		{
			ImageView b = findViewById(R.id.btn_game_reload);
			if (b != null) b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRefresh();
				}
			});
		}
		{
			swipe = findViewById(R.id.swipe);
			if (swipe != null) {
				swipe.setOnRefreshListener(this);
				// Hidden along with the WebView until a page has loaded.
				swipe.setVisibility(View.GONE);
			}
		}
		showNavigatePanel();
		{// Скрываем панель навигации при появлении виртуальной клавиатуры
			final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					// A root height of 2000 px with content of 1200 px gives a difference of 800,
					// above the 500 threshold, so the panel hides. This only applies while the
					// GAME_MENU preference is on.
					int diffHeight = rootView.getRootView().getHeight() - rootView.getHeight();
					int keyboardThreshold = rootView.getRootView().getHeight() / 4;
					if (PreferenceHelper.getBoolean(PreferenceHelper.GAME_MENU)) {
						if (diffHeight > keyboardThreshold) {
							navigate_panel.setVisibility(View.GONE);
						} else {
							navigate_panel.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}
	}

	/**
	 * Protected so a subclass can change where the bank button leads; offline it only shows a
	 * toast.
	 */
	protected void bankButtonClick() {
		if (GameUtil.haveNetworkConnection(activity)) {
			loadUrl(GameUtil.getBankXsollaUrl());
		} else {
			Toast.makeText(activity, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
		}
	}

	protected void initWebView() {
		webView = findViewById(R.id.web_view);
		webView.setVisibility(View.GONE);
		WebSettings webSettings = webView.getSettings();
		webSettings.setAppCacheEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// 16 MB (16,777,216 bytes) of app cache in the app's cache directory.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 16);
		webSettings.setAppCachePath(getApplicationContext().getCacheDir().getPath());
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new MyWebViewClient());
		// Lets a long press on the page reach onCreateContextMenu.
		registerForContextMenu(webView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		WebView.HitTestResult result = webView.getHitTestResult();
		if (result == null) return;
		// Only image hits get a menu; other long presses show nothing.
		if (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
				result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
			// Menu options for an image.
			//set the header title to the image url
			final String extra = result.getExtra();

			MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					ClipboardManager clipboard;
					switch (item.getItemId()) {
						case 1:
							if (extra.contains("/images/")) {
								String smile_src = extra.substring(extra.indexOf("/images/"), extra.length());
								smile_src = "[img=" + smile_src + "]";
								clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
								ClipData clip = ClipData.newPlainText("label", smile_src);
								clipboard.setPrimaryClip(clip);
							}
							break;
						case 2:
							clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("label", extra);
							clipboard.setPrimaryClip(clip);
							break;
					}
					// Both items report the click as handled.
					return true;
				}
			};
			menu.setHeaderIcon(R.drawable.app_icon);
			menu.setHeaderTitle(extra);
			menu.add(0, 1, 0, R.string.btn_menu_bb_code).setOnMenuItemClickListener(handler);
			menu.add(0, 2, 0, R.string.btn_menu_link).setOnMenuItemClickListener(handler);
		}
	}

	protected void showWaitFragment() {
		// Cancels any earlier dialog so only one stays on screen.
		hideWaitFragment();
		progressDialog = ProgressDialogHelper.getDialog(this, getResources().getString(R.string.wait_fragment_def_text));
		progressDialog.show();
	}

	protected void hideWaitFragment() {
		if (progressDialog != null) progressDialog.cancel();
	}

	protected void startTimeout() {
		// Keeps at most one pending Timeout; the previous one is stopped before a new one is
		// created.
		stopTimeout();
		timeout = new Timeout();
		timeout.future = ThreadUtil.executeInBG(timeout, 20000L);
	}

	protected void stopTimeout() {
		if (timeout != null) timeout.stop();
	}

	private ProgressDialog xsollaDialog;

	private void showXsollaDialog() {
		// Created once, then reused for every payment page.
		if (xsollaDialog == null) {
			xsollaDialog = ProgressDialogHelper.getDialog(this, "Загрузка...");
		}
		xsollaDialog.show();
	}

	private void hideXsollaDialog() {
		if (xsollaDialog != null) xsollaDialog.cancel();
	}

	private void showErrorFragment(int error_text, int repeat_text, int repeat_color, View.OnClickListener onclick) {
		ErrorFragment fragment = new ErrorFragment();
		fragment.setText(error_text);
		fragment.setRepeatText(repeat_text);
		fragment.setRepeatTextColor(repeat_color);
		fragment.setRepeatOnClickListener(onclick);
		// commitAllowingStateLoss lets the error screen be shown even after the activity state was
		// saved, for example when the timeout fires in the background. The change may then be lost
		// on restore.
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment, fragment)
				.commitAllowingStateLoss();
		activity.findViewById(R.id.fragment).setVisibility(View.VISIBLE);
	}

	protected void showErrorFragmentWithRefresh() {
		is_error = true;
		hideWaitFragment();
		getProgressBar().setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		swipe.setVisibility(View.GONE);
		showErrorFragment(
				R.string.error_connection,
				R.string.error_connection_try_again,
				R.color.lightblue,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reloadActivity();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();

		processOnResumeLogic();
		GameUtil.clearBadges(this);
	}

	/**
	 * Prefers the saved last URL, then the intent extra if it is on the game domain, then the page
	 * already shown. Nothing is loaded when the choice equals the current page, so resuming on the
	 * same page does not reload.
	 */
	protected void processOnResumeLogic() {
		if (GameUtil.haveNetworkConnection(this)) {
			String url = GameUtil.getLastUrl();
			if (url == null) {
				String extraUrl = getIntent().getStringExtra(GameUtil.PARAM_URL);
				if (isGameDomainUrl(extraUrl)) url = extraUrl;
			}
			if (url == null) url = webView.getUrl();
			if (GameUtil.getProfile() == null && url != null && !url.equals(webView.getUrl()) && !(url + "/").equals(webView.getUrl())) {
				webView.clearView();
				webView.clearCache(false);
				webView.setVisibility(View.GONE);
				showWaitFragment();
			}
			if (url != null && !url.equals(webView.getUrl()) && !(url + "/").equals(webView.getUrl())) {
				loadUrl(url);
			}
		} else showErrorFragmentWithRefresh();
		showNavigatePanel();
	}

	protected void showNavigatePanel() {
		navigate_panel = findViewById(R.id.navigate_panel);
		if (navigate_panel != null) {
			navigate_panel.setVisibility(PreferenceHelper.getBoolean(PreferenceHelper.GAME_MENU) ? View.VISIBLE : View.GONE);
		}
	}

	//## Возвращаемся в web-приложение
	private void reloadActivity() {
		// Unlike processOnResumeLogic, the intent extra is used here without a domain check. The
		// WebView is called directly and the timeout started explicitly, including when offline.
		is_error = false;
		swipe.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		if (GameUtil.haveNetworkConnection(this)) {
			showWaitFragment();
			String url = GameUtil.getLastUrl();
			if (url == null) url = getIntent().getStringExtra(GameUtil.PARAM_URL);
			webView.loadUrl(url, GameUtil.getHeaders());
		} else showErrorFragmentWithRefresh();
		startTimeout();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The saved last URL wins over the new intent's extra. The chosen URL is stored on the
		// current intent for reloadActivity and recorded when it is on the game domain.
		String url = GameUtil.getLastUrl();
		Bundle bundle = intent.getExtras();
		if (bundle != null && url == null) {
			url = intent.getExtras().getString(GameUtil.PARAM_URL);
		}
		if (url != null) getIntent().putExtra(GameUtil.PARAM_URL, url);
		if (url != null) updateLastUrl(url);
	}

    //## Кнопка <Назад>
	@Override
	public void onBackPressed() {
		// Walks back from the previous entry, skipping entries that do not start with "http" (such
		// as about:blank), and jumps to the nearest one that does. For history [game page,
		// about:blank] at index 1, index 0 is http, so it goes back one step. With no such entry,
		// history is cleared and MainActivity comes forward.
		if (this.webView.canGoBack()) {
			WebBackForwardList hist = this.webView.copyBackForwardList();
			int currentHistoryIndex = hist.getCurrentIndex();
			int index = currentHistoryIndex - 1;
			while (this.webView.canGoBackOrForward(index - currentHistoryIndex)) {
				String itemUrl = hist.getItemAtIndex(index).getUrl();
				if (itemUrl.startsWith("http")) {
					this.webView.goBackOrForward(index - currentHistoryIndex);
					return;
				}
				index--;
			}
			this.webView.clearHistory();
		}
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
	}

	/**
	 * Looked up on every call rather than cached.
	 */
	protected ProgressBar getProgressBar() {
		return findViewById(R.id.title_progress);
	}

	// ------ SwipeRefreshLayout ----
	@Override
	public void onRefresh() {
		// The spinner is turned off by onPageFinished's delayed task or by loadUrl's about:blank
		// branch.
		swipe.setRefreshing(true);
		reloadWebView();
	}

	private void reloadWebView() {
		// Reloads through loadUrl so headers and the timeout apply.
		if (webView.getUrl() != null) loadUrl(webView.getUrl());
	}

	protected void loadUrl(String url) {
		// Any new load leaves the error state. The WebView stays hidden until onPageFinished
		// reveals it.
		if (is_error) {
			is_error = false;
			activity.findViewById(R.id.fragment).setVisibility(View.GONE);
		}
		if (url.equals("about:blank")) {
			getProgressBar().setVisibility(View.GONE);
			swipe.setRefreshing(false);
		} else if (url.startsWith(GameUtil.getBankXsollaUrl())) {
			webView.loadUrl(url, GameUtil.getHeaders());
			AppApplication.sendEventHit("Bank page click");
		} else {
			webView.loadUrl(url, GameUtil.getHeaders());
		}
		// Started for every call, about:blank included.
		startTimeout();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateLastUrl(String url) {
		if (isGameDomainUrl(url)) {
			GameUtil.updateLastUrl(url);
		}
	}

	/**
	 * Host comparison ignores case. Null or hostless URLs count as off-domain.
	 */
	private boolean isGameDomainUrl(String url) {
		if (url == null) return false;
		Uri uri = Uri.parse(url);
		return uri.getHost() != null && uri.getHost().equalsIgnoreCase(GameUtil.getGameDomain());
	}

	@Override
	protected void onDestroy() {
		// Dialogs are dismissed and the timeout stopped so neither outlives the activity.
		hideWaitFragment();
		progressDialog = null;
		stopTimeout();
		timeout = null;
		hideXsollaDialog();
		xsollaDialog = null;
		super.onDestroy();
	}

	/**
	 * Always returns true, so the WebView never navigates on its own. Allowed URLs go through
	 * loadUrl to get the game headers and the timeout.
	 */
	protected boolean shouldOverrideUrl(WebView view, String url) {
		if (url != null) {
			// Channels for which isFlytner is true open their configured "more.games.<id>" link in
			// an external viewer. Other channels open OtherGamesActivity with the more-games URL.
			if (url.startsWith(GameUtil.getMobTopUrl()) || url.startsWith(GameUtil.getIgrotopUrl())) {
				final int channel_id = GameUtil.getChannelID();
				if (ChannelUtil.isFlytner(channel_id)) {
					String url_other_games = Configuration.getString("more.games." + channel_id);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_other_games));
					startActivity(intent);
				} else {
					Intent intent = new Intent(view.getContext(), OtherGamesActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra(GameUtil.PARAM_URL, GameUtil.getMoreGamesUrl());
					intent.putExtra(GameUtil.PARAM_LAST_ACTIVITY, GameActivityBase.class.getSimpleName());
					startActivity(intent);
				}
				return true;
			} else if (url.startsWith("sms:") || "vk.com".equals(url)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			} else if (url.startsWith("https://play.google.com/store/apps/details?id=")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			} else if (url.startsWith(GameUtil.getExitUrl())) {
				// The exit URL clears stored game state and is then still loaded.
				GameUtil.clearAll();
			}
		}
		loadUrl(url);
		return true;
	}
}
