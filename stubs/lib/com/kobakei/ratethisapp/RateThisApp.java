// Stand-in for RateThisApp (com.kobakei.ratethisapp, not served by any registry): only the members this app calls.
package com.kobakei.ratethisapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

public class RateThisApp {

    private static final String PREFS = "rate_this_app";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_STOPPED = "stopped";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static Config config;
    private static Callback callback;
    private static long installDate;
    private static int launchCount;
    // Nothing is due before onStart has read the saved state.
    private static boolean stopped = true;

    public static class Config {
        private final int daysSinceInstall;
        private final int launchCount;
        private int title;
        private int message;
        private int yesButtonText;
        private int noButtonText;
        private int cancelButtonText;

        public Config(int daysSinceInstall, int launchCount) {
            this.daysSinceInstall = daysSinceInstall;
            this.launchCount = launchCount;
        }

        public void setTitle(@StringRes int title) { this.title = title; }

        public void setMessage(@StringRes int message) { this.message = message; }

        public void setYesButtonText(@StringRes int text) { this.yesButtonText = text; }

        public void setNoButtonText(@StringRes int text) { this.noButtonText = text; }

        public void setCancelButtonText(@StringRes int text) { this.cancelButtonText = text; }
    }

    public interface Callback {
        void onYesClicked();

        void onNoClicked();

        void onCancelClicked();
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    public static void setCallback(Callback callback) {
        RateThisApp.callback = callback;
    }

    // Counts this launch and keeps the first launch as the install date.
    public static void onStart(Context context) {
        SharedPreferences prefs = prefs(context);
        installDate = prefs.getLong(KEY_INSTALL_DATE, 0);
        if (installDate == 0) {
            installDate = System.currentTimeMillis();
        }
        launchCount = prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1;
        stopped = prefs.getBoolean(KEY_STOPPED, false);
        prefs.edit().putLong(KEY_INSTALL_DATE, installDate).putInt(KEY_LAUNCH_COUNT, launchCount).apply();
    }

    public static boolean shouldShowRateDialog() {
        if (stopped) {
            return false;
        }
        long days = (System.currentTimeMillis() - installDate) / DAY_MS;
        return days >= config.daysSinceInstall || launchCount >= config.launchCount;
    }

    public static void showRateDialogIfNeeded(Context context, int themeId) {
        if (shouldShowRateDialog()) {
            showRateDialog(context, themeId);
        }
    }

    private static void showRateDialog(final Context context, int themeId) {
        // The callback is read on click: the app sets it after asking for the dialog.
        new AlertDialog.Builder(context, themeId)
                .setTitle(config.title)
                .setMessage(config.message)
                .setPositiveButton(config.yesButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rated: no more prompts. The app's callback opens the store.
                        stopRateDialog(context);
                        if (callback != null) callback.onYesClicked();
                    }
                })
                .setNegativeButton(config.noButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In the library, the no button also opts the user out of further prompts.
                        // Here it only calls the callback, so the dialog stays due on later
                        // checks.
                        if (callback != null) callback.onNoClicked();
                    }
                })
                .setNeutralButton(config.cancelButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) callback.onCancelClicked();
                    }
                })
                .show();
    }

    public static void stopRateDialog(Context context) {
        stopped = true;
        prefs(context).edit().putBoolean(KEY_STOPPED, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
