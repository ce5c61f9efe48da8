/*
 * Presses back on a launched MainActivity and checks the confirm dialog both ways. To observe the
 * app's exit without ending the test JVM, it installs a SecurityManager whose checkExit records
 * the status and throws.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 15: back on the launcher asks first; no stays, yes goes home and ends the app. */
public class ExitTest extends AppTestBase {

    @Test
    public void backAsksNoStaysYesGoesHomeAndExits() {
        Activity main = PlayTest.launched(app);
        // Back must open a dialog showing the sure_to_exit text.
        AlertDialog ask = back(main);
        // The negative answer only closes the dialog: the activity keeps running and nothing is
        // started.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());

        back(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the anonymous SecurityManager write the exit status that the
        // test then reads.
        int[] exit = {-1};
        // checkPermission is left empty so everything apart from exit is allowed while this
        // manager is installed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                // Throwing stops System.exit from ending the JVM, and the exception surfaces from
                // the looper run below.
                throw new SecurityException("exit");
            }
        });
        try {
            // The exit runs on the main looper, so idling it triggers checkExit, and the
            // SecurityException is expected here.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException expected) {
        } finally {
            // The manager is removed in finally so later tests run without it.
            System.setSecurityManager(null);
        }
        // The app exits with status 0, after finishing and starting the home screen.
        assertEquals(0, exit[0]);
        assertTrue(main.isFinishing());
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    private AlertDialog back(Activity main) {
        // A full press, down then up, is sent, as a real back key would be.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(app.getString(R.string.sure_to_exit), PlayTest.message());
        return ask;
    }
}
