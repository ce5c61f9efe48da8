/*
 * Checks that the app's stored badge count and the count broadcast to the launcher move together.
 * incBadges raises both, and resuming MainActivity, the game screen started by the Play button,
 * and GameActivity each set them back to 0.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import ru.lorvator.coreapp.ui.GameActivity;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.stubs.StartApp;

/** Job 18: the badge counter, cleared when the launcher or a game screen resumes. */
public class BadgesTest extends AppTestBase {

    /**
     * The receiver's filter and launcherBadge both key on this action, with the count in the
     * "badge_count" extra.
     */
    private static final String BADGE_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    /** A home launcher that takes badge counts, the kind ShortcutBadger sends them to. */
    static void installLauncher(Application app) {
        // The receiver is registered under its own package with a filter for the badge action, so
        // the badge broadcast has a receiver to resolve to.
        ComponentName receiver = new ComponentName("ru.lorvator.home", "ru.lorvator.home.BadgeReceiver");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addReceiverIfNotPresent(receiver);
        pm.addIntentFilterForReceiver(receiver, new IntentFilter(BADGE_UPDATE));
    }

    /** The last count the launcher was sent, -1 if none. */
    static int launcherBadge(Application app) {
        // Every broadcast sent so far is scanned and the last matching one wins, so increments
        // followed by a reset read as 0.
        int count = -1;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (BADGE_UPDATE.equals(i.getAction())) count = i.getIntExtra("badge_count", -1);
        }
        return count;
    }

    /**
     * The stored count and the launcher's count must agree each time.
     */
    private void assertBadges(int count) {
        assertEquals(count, GameUtil.getBadges(app));
        assertEquals(count, launcherBadge(app));
    }

    @Test
    public void launcherAndGameScreensClearBadgesOnResume() throws Exception {
        installLauncher(app);
        GameUtil.incBadges(app);
        GameUtil.incBadges(app);
        assertBadges(2);

        // Launching resumes MainActivity, which takes the count from 2 to 0.
        Activity main = StartApp.launch(app);
        assertBadges(0);

        waitFor(() -> main.findViewById(R.id.btn_game).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btn_game).performClick();
        // The game screen's class depends on the build, so it is built from the class named in the
        // started intent.
        Intent game = shadowOf(main).getNextStartedActivity();
        GameUtil.incBadges(app);
        assertBadges(1);
        // A fresh install has a pending clear: the first resume takes the variant's reset branch.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(game.getComponent().getClassName()).asSubclass(Activity.class), game).setup();
        assertBadges(0);
        // Pausing, incrementing and resuming again shows that every resume clears the count, not
        // just the first.
        screen.pause();
        GameUtil.incBadges(app);
        screen.resume();
        assertBadges(0);

        GameUtil.incBadges(app);
        // GameActivity is built directly, since the Play button does not open it here.
        Robolectric.buildActivity(GameActivity.class, new Intent(app, GameActivity.class)).setup();
        assertBadges(0);
    }
}
