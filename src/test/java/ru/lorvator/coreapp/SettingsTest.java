/*
 * Checks the general tab of the settings. The screen is opened with the intent the launcher's
 * settings button starts, so it sees the same extras as in normal use. One test shows that the
 * three switches start on and that the game menu and cache switches are saved only when the screen
 * stops. The other test shows that the clear-now button signs the user out and deletes the cache
 * but keeps lib.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.lorvator.coreapp.ui.PreferencesActivity;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.stubs.StartApp;

/** Job 9: settings, general tab. */
public class SettingsTest extends AppTestBase {

    /** The intent the launcher starts when its button is clicked. */
    static Intent launcherIntent(Application app, int button) {
        // Needs the play button visible first, since the launcher's buttons appear once the config
        // has loaded.
        Activity main = StartApp.launch(app);
        waitFor(() -> main.findViewById(R.id.btn_game).getVisibility() == View.VISIBLE);
        main.findViewById(button).performClick();
        // Null if the click started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    static ActivityController<PreferencesActivity> openSettings(Application app) {
        return Robolectric.buildActivity(PreferencesActivity.class, launcherIntent(app, R.id.btn_settings)).setup();
    }

    private static boolean checked(Activity a, int id) {
        return ((SwitchCompat) a.findViewById(id)).isChecked();
    }

    @Test
    public void switchesStartOnAndAreSavedOnStop() {
        ActivityController<PreferencesActivity> settings = openSettings(app);
        Activity a = settings.get();
        // On first use all three switches are on.
        assertTrue(checked(a, R.id.swt_game_menu) && checked(a, R.id.swt_cache_on) && checked(a, R.id.swt_cache_clear));

        // Clicking a row toggles the switch in it.
        a.findViewById(R.id.ll_game_menu).performClick();
        a.findViewById(R.id.ll_cache_on).performClick();
        // Still true after the click: the change is not saved while the screen is open.
        assertTrue(PreferenceHelper.getBoolean(PreferenceHelper.CACHE_ON));
        // Pausing and stopping saves the switch values.
        settings.pause().stop();

        assertFalse(PreferenceHelper.getBoolean(PreferenceHelper.GAME_MENU));
        assertFalse(PreferenceHelper.getBoolean(PreferenceHelper.CACHE_ON));
        assertTrue(PreferenceHelper.getBoolean(PreferenceHelper.CACHE_CLEAR));
        // A new screen reads the saved values back.
        Activity again = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertFalse(checked(again, R.id.swt_game_menu) || checked(again, R.id.swt_cache_on));
        assertTrue(checked(again, R.id.swt_cache_clear));
    }

    @Test
    public void clearCacheNowSignsOutAndWipesDataButLib() throws Exception {
        GameUtil.Profile profile = new GameUtil.Profile();
        profile.uID = "u9";
        GameUtil.setProfile(profile);
        // The app's data directory is the parent of its cache directory.
        File data = app.getCacheDir().getParentFile();
        File page = new File(app.getCacheDir(), "page.html");
        // A file under lib, which the clear must leave in place.
        File lib = new File(data, "lib/libgame.so");
        lib.getParentFile().mkdirs();
        assertTrue(page.createNewFile() && lib.createNewFile());
        // Starts from false, so the later check shows the button set the flag.
        PreferenceHelper.setNeedClear(false);

        Activity a = openSettings(app).get();
        a.findViewById(R.id.btn_clear_cache_now).performClick();

        assertFalse(GameUtil.isLoggedIn());
        assertTrue(PreferenceHelper.getNeedClear());
        assertFalse(page.exists());
        // The lib file is kept while page.html in the cache is deleted.
        assertTrue(lib.exists());
        assertEquals(app.getString(R.string.cache_cleaned), ShadowToast.getTextOfLatestToast());
    }
}
