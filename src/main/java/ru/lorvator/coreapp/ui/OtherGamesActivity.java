/*
 * Shows the more-games page in a WebView and turns links ending in .apk into DownloadManager
 * downloads, opening each finished file with the package installer. Every resume reloads the page
 * when the network is up; otherwise it shows an error fragment whose retry button repeats the
 * reload. While a page loads, the WebView and swipe layout stay hidden behind a progress dialog,
 * and onPageFinished reveals them 1.5 s later unless a load error has set is_error. The WebView
 * client records each download ID it enqueues in pendingDownloadIds, and the completion receiver
 * acts only on those IDs.
 */
package ru.lorvator.coreapp.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.ui.fragments.ErrorFragment;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.ProgressDialogHelper;
import ru.lorvator.coreapp.util.ThreadUtil;

import java.util.HashSet;
import java.util.Set;

public class OtherGamesActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private WebView webView;
    private SwipeRefreshLayout swipe;
    private Activity activity;
    private ProgressDialog progressDialog;

    /**
     * Set by showErrorFragmentWithRefresh and cleared on each reload; while it is set,
     * onPageFinished keeps the page hidden.
     */
    private boolean is_error = false;
    private BroadcastReceiver downloadCompleteReceiver;
    /**
     * IDs of downloads this activity started; the WebView client and the receiver both use it on
     * the main thread.
     */
    private final Set<Long> pendingDownloadIds = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_games);
        AppApplication.sendActivityHit(this);
        activity = this;

        webView = findViewById(R.id.web_view);
        webView.setVisibility(View.GONE);

        WebSettings webSettings = webView.getSettings();

        // App cache of up to 16 MiB (1024 * 1024 * 16 = 16,777,216 bytes), stored in the app's
        // cache directory.
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheMaxSize(1024 * 1024 * 16);
        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getPath());
        webSettings.setJavaScriptEnabled(true);

        webView.requestFocusFromTouch();
        webView.setWebViewClient(new MyWebViewClient());

        registerForContextMenu(webView);

        swipe = findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);

        is_error = false;

        // Opens the package installer once a download has finished
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                    // remove returns false for IDs this screen did not start (including the -1
                    // default), so those completions are ignored; a matched ID is removed, so it
                    // is handled only once.
                    if (!pendingDownloadIds.remove(downloadId)) {
                        return;
                    }
                    DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // null when the download did not complete successfully; in that case no
                    // installer is opened.
                    Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                    if (uri == null) {
                        return;
                    }
                    Intent install_intent = new Intent(Intent.ACTION_VIEW);
                    // The APK MIME type lets ACTION_VIEW resolve to the package installer.
                    install_intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    startActivity(install_intent);
                }
            }
        };

        // Stays registered for the activity's whole lifetime and is removed in onDestroy.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void showWaitFragment() {
        swipe.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);

        // A new dialog is created on each call; this field's current value is the one
        // onPageFinished cancels.
        progressDialog = ProgressDialogHelper.getDialog(this, getResources().getString(R.string.wait_fragment_def_text));
        progressDialog.show();
    }

    private void showErrorFragment(int text, int textRepeatId, int textRepeatColorId, View.OnClickListener repeatClickListener)
    {
        activity.findViewById(R.id.fragment).setVisibility(View.VISIBLE);

        ErrorFragment ef = new ErrorFragment();

        ef.setText(text);
        ef.setRepeatText(textRepeatId);
        ef.setRepeatTextColor(textRepeatColorId);
        ef.setRepeatOnClickListener(repeatClickListener);

        // commitAllowingStateLoss lets the retry screen appear even when a load fails after the
        // activity's state has been saved.
        getFragmentManager().beginTransaction().replace(R.id.fragment, ef).commitAllowingStateLoss();
        activity.findViewById(R.id.fragment).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreate, so the page is fetched
        // again each time the screen returns.
        reloadActivity();
    }

    private void reloadActivity() {
        is_error = false;
        swipe.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);


        // When offline, no load is attempted and the retry fragment is shown instead.
        if (GameUtil.haveNetworkConnection(this)) {
            showWaitFragment();

            String url = GameUtil.getMoreGamesUrl();
            webView.loadUrl(url, GameUtil.getHeaders());
        } else {
            showErrorFragmentWithRefresh();
        }
    }

    private void showErrorFragmentWithRefresh() {
        is_error = true;
        swipe.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);

        showErrorFragment(R.string.error_connection, R.string.error_connection_try_again, R.color.lightblue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadActivity();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does not finish this activity; it brings MainActivity forward, reusing it if it is
        // already in the stack, and plays a slide animation.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    private ProgressBar getProgressBar() {
        return findViewById(R.id.title_progress);
    }

    @Override
    public void onRefresh() {
        swipe.setRefreshing(true);

        reloadWebView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
            downloadCompleteReceiver = null;
        }
        super.onDestroy();
    }

    private void reloadWebView() {
        // Requests the current URL again with the game headers instead of calling reload.
        webView.loadUrl(webView.getUrl(), GameUtil.getHeaders());
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only URLs whose text ends in .apk are caught, so a query string after the file name
            // lets the WebView handle the link. The file is saved under its last path segment in
            // the public Downloads folder; for example, .../files/game.apk becomes
            // Downloads/game.apk.
            if(url != null && url.endsWith(".apk")) {
                Uri uri = Uri.parse(url);
                String filename = uri.getLastPathSegment();

                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setDescription("Download " + filename);
                request.setTitle(filename);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // Returning true keeps the WebView on the current page while the download runs.
                pendingDownloadIds.add(downloadManager.enqueue(request));
                return true;
            }
            // The superclass returns false, so every other URL loads in this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            getProgressBar().setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            getProgressBar().setVisibility(View.GONE);
            progressDialog.cancel();

            swipe.setRefreshing(false);

            // The page is shown after 1.5 s only if no error arrived; the error fragment is hidden
            // at the same moment.
            if(!is_error) {
                ThreadUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipe.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.fragment).setVisibility(View.GONE);
                    }
                }, 1500);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Older callback used on earlier platform versions; any error shows the retry screen.
            showErrorFragmentWithRefresh();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            // This callback also fires for sub-resources, so only main-frame failures show the
            // retry screen.
            if (request.isForMainFrame()) showErrorFragmentWithRefresh();
        }
    }

}
