/*
 * Tests OK sign-in on the launcher through the OK SDK. The login button starts OkAuthActivity for
 * a result, and okAuth builds that activity and sends its client a redirect carrying the result.
 * It then hands the result back to the launcher. A granted token is saved, the user is fetched,
 * and the OK dialog shows the name and a round photo and offers invites and sign-out. signOut
 * clears both the app's saved token and the SDK's tokens after each test, so sign-in state does
 * not carry over.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.OkAccessToken;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.stubs.StartApp;
import ru.ok.android.sdk.OkAppInviteActivity;
import ru.ok.android.sdk.OkAuthActivity;
import ru.ok.android.sdk.Odnoklassniki;

/** Job 14: OK sign-in through the SDK's own OAuth activity, against the stand-in OK API. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OkTest extends AppTestBase {

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms. The L makes DAY a long, so 400 * DAY = 34,560,000,000 does
     * not overflow int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @After
    public void signOut() {
        PreferenceHelper.saveOkAccessToken(null);
        Odnoklassniki.getInstance().clearTokens();
    }

    @Test
    public void signInFetchesUserShowsDialogInvitesAndSignsOut() {
        // An empty profile is set so that the check below shows OK sign-in clears it.
        GameUtil.setProfile(new GameUtil.Profile());
        Activity main = launch();
        main.findViewById(R.id.btn_ok_login).performClick();
        // A LONG_ACCESS_TOKEN lives 30 days.
        okAuth(main, "access_token=tok&session_secret_key=secret&expires_in=2592000");
        // 2592000 s = 30 * 24 * 3600, stored as given in expiresIn.
        OkAccessToken token = PreferenceHelper.getOkAccessToken();
        assertEquals("tok", token.accessToken);
        assertEquals("secret", token.sessionSecretKey);
        assertEquals(2592000, token.expiresIn);
        assertTrue(PreferenceHelper.isOkLogin());
        assertNull(PreferenceHelper.getProfile());

        // The current user comes from the OK API (the SDK answers 10 ms later).
        waitFor(() -> {
            // Each poll moves the main looper 10 ms ahead, so the SDK's delayed answer fires and
            // the login toast appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return ShadowToast.showedToast("ОД :: Логин");
        });
        token = PreferenceHelper.getOkAccessToken();
        assertEquals("575", token.userId);
        assertEquals("Ольга Иванова", token.name);
        // When signed in, both login buttons are hidden and only logout is shown.
        assertEquals(View.GONE, main.findViewById(R.id.btn_ok_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_vk_login).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_ok_logout).getVisibility());
        Dialog ok = ShadowDialog.getLatestDialog();
        TextView name = ok.findViewById(R.id.tv_user_name);
        // The name appears only after loading, when the progress bar is gone.
        waitFor(() -> name.getVisibility() == View.VISIBLE);
        assertEquals("Ольга Иванова", name.getText().toString());
        assertEquals(View.GONE, ok.findViewById(R.id.pb_user).getVisibility());
        waitForRoundPhoto(ok.findViewById(R.id.iv_user_image));

        ok.findViewById(R.id.ok_friends).performClick();
        // Inviting friends starts the SDK's invite activity.
        assertEquals(OkAppInviteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ok.findViewById(R.id.ok_logout).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Вы уверены, что хотите выйти из профиля ОК?", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Confirming sign-out clears the saved token, closes the OK dialog and restores the login
        // button.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PreferenceHelper.getOkAccessToken());
        assertFalse(ok.isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_ok_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_ok_logout).getVisibility());
    }

    @Test
    public void refusedSignInSavesNoToken() {
        Activity main = launch();
        main.findViewById(R.id.btn_ok_login).performClick();
        // An error in the redirect shows its code as a toast and saves nothing.
        okAuth(main, "error=access_denied");
        assertTrue(ShadowToast.showedToast("access_denied"));
        assertNull(PreferenceHelper.getOkAccessToken());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_ok_login).getVisibility());
    }

    @Test
    public void tokenExpiryDecidesWhetherSignedIn() {
        long now = System.currentTimeMillis();
        // expiresIn 0 or -1 never expires, even 400 days later. 60 s made 120,000 ms ago has
        // passed 60,000 ms, so it expires. 30 days made one day ago is still valid.
        assertFalse(token(0, now - 400 * DAY).isExpired());
        assertFalse(token(-1, now - 400 * DAY).isExpired());
        assertTrue(token(60, now - 120_000).isExpired());
        assertFalse(token(30 * 24 * 3600, now - DAY).isExpired());

        // An expired saved token is not treated as a login, so the launcher still offers sign-in.
        PreferenceHelper.saveOkAccessToken(token(60, now - 120_000));
        assertFalse(PreferenceHelper.isOkLogin());
        Activity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_ok_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_ok_logout).getVisibility());
    }

    private Activity launch() {
        Activity main = StartApp.launch(app);
        waitFor(() -> main.findViewById(R.id.btn_game).getVisibility() == View.VISIBLE);
        return main;
    }

    private static OkAccessToken token(int expiresIn, long created) {
        OkAccessToken token = new OkAccessToken();
        token.accessToken = "tok";
        token.sessionSecretKey = "secret";
        token.expiresIn = expiresIn;
        token.created = created;
        return token;
    }

    /** Runs the SDK's OAuth activity the app started; its page redirects with the given result. */
    private static void okAuth(Activity main, String result) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // 22890 is the request code the app starts the SDK's auth activity with.
        assertEquals(22890, started.requestCode);
        Activity login = Robolectric.buildActivity(OkAuthActivity.class, started.intent).setup().get();
        WebView page = login.findViewById(ru.ok.android.sdk.R.id.web_view);
        // The result follows "#" as the fragment of the okauth redirect the SDK's client
        // intercepts; this replaces a real page load.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "okauth://ok1234567890#" + result);
        assertTrue(login.isFinishing());
        // Delivers the auth activity's result code and intent to the launcher as onActivityResult
        // would.
        shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }
}
