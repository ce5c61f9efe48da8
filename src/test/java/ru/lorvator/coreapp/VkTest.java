package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.VKSdk;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.lorvator.coreapp.ui.VkFriendsActivity;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.stubs.StartApp;

/** Job 13: VK sign-in through the SDK's own login activity, dialog, groups, friends, sign-out. */
public class VkTest extends AppTestBase {

    @After
    public void signOut() {
        VKSdk.logout();
    }

    @Test
    public void signInAfterConfirmingProgressLossJoinsPendingGroup() {
        GameUtil.setProfile(new GameUtil.Profile());
        Activity main = launch();
        Dialog vk = openDialog(main);
        assertEquals(View.GONE, vk.findViewById(R.id.vk_friends).getVisibility());

        vk.findViewById(R.id.vk_games_group).performClick();
        confirm("Прогресс без регистрации будет утерян! Вы хотите изменить пользователя?");
        vkAuth(main, "access_token=tok&expires_in=0&user_id=42");

        assertTrue(ShadowToast.showedToast("ВК :: Логин"));
        assertTrue(PreferenceHelper.isVkLogin());
        assertNull(PreferenceHelper.getProfile());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_vk_logout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_vk_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_ok_login).getVisibility());
        assertEquals(View.VISIBLE, vk.findViewById(R.id.vk_friends).getVisibility());
        assertEquals(View.GONE, vk.findViewById(R.id.vk_login).getVisibility());
        // The pending group join asks VK, which can't be reached here.
        waitFor(() -> ShadowToast.showedToast("Ошибка. Попробуйте позже"));
    }

    @Test
    public void cancelledSignInStaysSignedOut() {
        Activity main = launch();
        openDialog(main).findViewById(R.id.vk_login).performClick();
        vkAuth(main, "error=access_denied&error_reason=user_denied");

        assertTrue(ShadowToast.showedToast("ВК :: Отмена"));
        assertFalse(PreferenceHelper.isVkLogin());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_vk_login).getVisibility());
    }

    @Test
    public void signedInDialogOpensFriendsAndSignsOut() {
        Activity main = launch();
        Dialog vk = openDialog(main);
        vk.findViewById(R.id.vk_login).performClick();
        vkAuth(main, "access_token=tok&expires_in=0&user_id=42");
        // The user's name and photo can't be fetched offline: the app asks to sign in again.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        confirm("Невозможно подключиться к ВКонтакте, введите авторизационные данные заново!");

        vk.findViewById(R.id.vk_friends).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity friends = Robolectric.buildActivity(VkFriendsActivity.class, intent).setup().get();
        TabLayout tabs = friends.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Все", tabs.getTabAt(0).getText().toString());
        assertEquals("Играющие", tabs.getTabAt(1).getText().toString());
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));

        vk.findViewById(R.id.vk_game_group).performClick();
        waitFor(() -> ShadowToast.showedToast("Ошибка. Попробуйте позже"));

        PreferenceHelper.setNeedClear(false);
        vk.findViewById(R.id.vk_logout).performClick();
        confirm("Вы уверены, что хотите выйти из профиля ВК?");
        assertFalse(PreferenceHelper.isVkLogin());
        assertTrue(PreferenceHelper.getNeedClear());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_vk_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_vk_logout).getVisibility());
        assertEquals(View.VISIBLE, vk.findViewById(R.id.vk_login).getVisibility());
    }

    private Activity launch() {
        Activity main = StartApp.launch(app);
        waitFor(() -> main.findViewById(R.id.btn_game).getVisibility() == View.VISIBLE);
        return main;
    }

    private static Dialog openDialog(Activity main) {
        main.findViewById(R.id.btn_vk_login).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void confirm(String message) {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the SDK's login activity the app started; its auth page redirects with the given result. */
    private static void vkAuth(Activity main, String result) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10485, started.requestCode);
        Activity login = Robolectric.buildActivity(VKServiceActivity.class, started.intent).setup().get();
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://oauth.vk.com/blank.html#" + result);
        waitFor(login::isFinishing);
        shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
