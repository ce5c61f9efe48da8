/*
 * Application subclass that, when the process starts, stores the application context in a static
 * field and then initialises GameUtil, VKUtil and OKUtil in that order. The static accessors
 * depend on that field: before onCreate runs, getAppContext returns null and getInstance throws.
 * One Analytics tracker is built lazily from this instance and shared by the screen and event
 * helpers, which both tag each hit with the channel id as custom dimension 1.
 */
package ru.lorvator.coreapp.core;

import android.app.Activity;
import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.OKUtil;
import ru.lorvator.coreapp.util.VKUtil;

public class AppApplication extends MultiDexApplication {

    private static Context context;
    private static Tracker mTracker;

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     *
     * @return tracker
     */
    synchronized public static Tracker getDefaultTracker() {
        // Creation runs under the class lock, so concurrent callers all receive the same tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(AppApplication.getInstance());

            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    synchronized public static void sendActivityHit(final Activity activity) {
        String channelID = String.valueOf(GameUtil.getChannelID());

        Tracker tracker = getDefaultTracker();

        tracker.setScreenName(activity.getLocalClassName());

        tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, channelID).build());
    }

    synchronized public static void sendEventHit(final String category) {
        String channelID = String.valueOf(GameUtil.getChannelID());

        Tracker tracker = getDefaultTracker();

        // The category string is reused as both action and label.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(category)
                .setLabel(category)
                .setCustomDimension(1, channelID).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();

        GameUtil.init(context);
        VKUtil.init();
        OKUtil.init();
    }

    public static Context getAppContext() {
        return context;
    }

    public static AppApplication getInstance() {
        return (AppApplication) getAppContext().getApplicationContext();
    }
}
