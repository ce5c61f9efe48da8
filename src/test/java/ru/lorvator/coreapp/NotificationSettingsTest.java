/*
 * Tests the notifications tab of PreferencesActivity against GameServer, which stores posted
 * choices under "game/user" keys. signIn sets a profile with uID "u1", so the list for game 101 is
 * fetched. chooseSubs opens the sub-choice dialog of row 1, toggles items and saves, then returns
 * the row's text. Other tests cover a list that arrives after the screen is destroyed, the switch
 * while signed out, an empty list, and a server error.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.lorvator.coreapp.api.model.Notification;
import ru.lorvator.coreapp.ui.PreferencesActivity;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.stubs.GameServer;

/** Job 10: settings, notifications tab. */
public class NotificationSettingsTest extends AppTestBase {

    private static void signIn() {
        GameUtil.Profile profile = new GameUtil.Profile();
        profile.uID = "u1";
        GameUtil.setProfile(profile);
    }

    private static String rowText(ListView list, int row) {
        // Each row shows its text in tv_notification; group names live in a separate view.
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_notification)).getText().toString();
    }

    /** Switches row 1 on, toggles the given items of its sub-choice dialog and saves. */
    private static String chooseSubs(ListView list, int... toggle) {
        list.getChildAt(1).performClick();
        // The sub-choice dialog shows only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Each index toggles one item, with position and id both set to that index; naming an
        // index twice would undo it.
        for (int i : toggle) items.performItemClick(items.getChildAt(i), i, i);
        press(DialogInterface.BUTTON_POSITIVE);
        // Row 1's text names its chosen sub-options, joined by " | " once more than one is on.
        return rowText(list, 1);
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Button handlers post work, so the looper is idled before results are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void signedInListIsLoadedEditedAndPostedOnStop() {
        signIn();
        ActivityController<PreferencesActivity> settings = SettingsTest.openSettings(app);
        ListView list = settings.get().findViewById(R.id.v_show_notifications_ext);
        // Game 101's list has three notifications, so three rows mean it has fully loaded.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);

        assertEquals("game", ((TextView) list.getChildAt(0).findViewById(R.id.tv_group_name)).getText().toString());
        assertEquals("Сообщить, когда энергия полна", rowText(list, 0));
        assertEquals("Днём", rowText(list, 1));
        list.getChildAt(0).performClick();
        assertEquals("Сообщать о нападениях на замок", chooseSubs(list, 0));
        list.getChildAt(1).performClick();
        assertEquals("Днём | Ночью", chooseSubs(list, 0, 1));
        // Choices are posted only when the screen stops, so pause and stop come before the server
        // is checked.
        settings.pause().stop();

        // The key is game id 101 and the signed-in uID "u1".
        waitFor(() -> GameServer.choices.containsKey("101/u1"));
        List<Notification> sent = GameServer.choices.get("101/u1");
        // Row 0 was clicked once and is posted as 0; row 1 and both its sub-options are posted as
        // 1, and row 2, left alone, as 1.
        assertEquals(0, sent.get(0).selected);
        assertEquals(1, sent.get(1).selected);
        assertEquals(1, sent.get(1).subs.get(0).selected);
        assertEquals(1, sent.get(1).subs.get(1).selected);
        assertEquals(1, sent.get(2).selected);
    }

    @Test
    public void listArrivingAfterTheScreenClosedIsDropped() {
        signIn();
        // With the master switch saved off, clicking the row turns it on and starts fetching the
        // list, shown by the progress bar.
        PreferenceHelper.savePrefer(PreferenceHelper.SHOW_NOTIFICATIONS, false);
        ActivityController<PreferencesActivity> settings = SettingsTest.openSettings(app);
        View progress = settings.get().getProgressBar();
        settings.get().findViewById(R.id.ll_show_notifications).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The screen is destroyed before the list arrives, and the progress bar must still end up
        // GONE.
        settings.pause().stop().destroy();
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void signedOutSwitchExplainsAndTurnsBackOff() {
        ActivityController<PreferencesActivity> settings = SettingsTest.openSettings(app);
        Activity a = settings.get();
        SwitchCompat all = a.findViewById(R.id.swt_show_notifications);
        // The saved preference is true, yet with no profile the switch shows off.
        assertTrue(PreferenceHelper.getBoolean(PreferenceHelper.SHOW_NOTIFICATIONS));
        assertFalse(all.isChecked());

        a.findViewById(R.id.ll_show_notifications).performClick();
        assertEquals(app.getString(R.string.cannot_set_notifications), message());
        // The negative button closes the explanation and leaves the switch off; the preference is
        // written false only once the screen stops.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(all.isChecked());
        settings.pause().stop();
        assertFalse(PreferenceHelper.getBoolean(PreferenceHelper.SHOW_NOTIFICATIONS));
    }

    @Test
    public void noListShowsMessageOtherFailuresAlert() {
        signIn();
        // A null list for game 101 must show tv_no_notification and keep the switch off.
        GameServer.game(101).notifications = null;
        Activity a = SettingsTest.openSettings(app).get();
        SwitchCompat all = a.findViewById(R.id.swt_show_notifications);
        waitFor(() -> a.findViewById(R.id.tv_no_notification).getVisibility() == View.VISIBLE);
        assertFalse(all.isChecked());

        // A 500 on the next fetch must turn the switch back off and show the something_wrong
        // alert.
        GameServer.failStatus = 500;
        a.findViewById(R.id.ll_show_notifications).performClick();
        waitFor(() -> !all.isChecked());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.something_wrong), message());
    }
}
