/*
 * Checks the rating prompt by launching the main screen again and again through PlayTest.launched.
 * The first four launches must show neither the prompt nor the rate button, and the fifth shows
 * the prompt. The rate button also shows on the fifth launch unless the user is signed in. prompt
 * finds the prompt among dialogs by its text. After yes or no, a further launch must show neither
 * the prompt nor the button.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.lorvator.coreapp.util.PreferenceHelper;

/** Job 11: the rating prompt on the fifth launch; yes opens the store, no stops it. */
public class RateTest extends AppTestBase {

    @Test
    public void promptOnFifthLaunchAndYesOpensStore() {
        // Four launches without a prompt, then the fifth launch, which is returned.
        Activity main = launchFiveTimes(false);
        AlertDialog prompt = prompt();
        assertNotNull(prompt);
        // Not signed in, so the rate button shows next to the prompt and opens the same store
        // page.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_rate).getVisibility());
        main.findViewById(R.id.btn_rate).performClick();
        assertStore(main);

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's click posted to the main thread before its effects are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertStore(main);
        // A sixth launch shows no prompt after yes.
        assertRateOff();
    }

    @Test
    public void signedInHidesButtonAndNoStopsPrompt() {
        Activity main = launchFiveTimes(true);
        AlertDialog prompt = prompt();
        assertNotNull(prompt);
        // When signed in, the prompt still shows but the rate button stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.btn_rate).getVisibility());

        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.thanks), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Signing out again means the button check in the next launch depends only on the answer
        // "no", not on the sign-in.
        PreferenceHelper.saveOkAccessToken(null);
        assertRateOff();
    }

    private Activity launchFiveTimes(boolean signedIn) {
        // i runs from 1 to 4: four launches, each asserted to show no prompt.
        for (int i = 1; i < 5; i++) {
            assertRateOff();
        }
        if (signedIn) {
            PlayTest.signInOk();
        }
        return PlayTest.launched(app);
    }

    private void assertRateOff() {
        Activity main = PlayTest.launched(app);
        assertNull(prompt());
        assertEquals(View.GONE, main.findViewById(R.id.btn_rate).getVisibility());
    }

    private AlertDialog prompt() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is a showing alert whose text is the rating message.
        return d instanceof AlertDialog && d.isShowing()
                && app.getString(R.string.rate_message).equals(PlayTest.message()) ? (AlertDialog) d : null;
    }

    /**
     * Consumes the next started intent, so each click must start exactly one store view.
     */
    private void assertStore(Activity main) {
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.store_url), store.getDataString());
    }
}
