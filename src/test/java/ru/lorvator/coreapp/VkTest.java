/*
 * Checks VK sign-in and the VK friends screen. The main screen opens the VK dialog from its login
 * button, and vkAuth runs the SDK's login activity, pushes its page to a redirect that carries a
 * token for user 42, and hands the result back to the main screen. SocialApi holds the accepted
 * tokens and records every apps.sendRequest, and the tests read both. The tests cover group joins,
 * sign-out, the friends tabs and their invites, lists that survive recreation while the server
 * does not answer, and a session refused on resume. VK is signed out after each test.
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
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.VKSdk;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.lorvator.coreapp.ui.VkFriendsActivity;
import ru.lorvator.coreapp.ui.fragments.VkFriendsFragment;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.stubs.GameServer;
import ru.lorvator.stubs.SocialApi;
import ru.lorvator.stubs.StartApp;

/** Job 13: VK sign-in through the SDK's own login activity, against the stand-in VK API. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VkTest extends AppTestBase {

    /**
     * Text of the alert shown when VK refuses the saved session.
     */
    private static final String RELOGIN = "Невозможно подключиться к ВКонтакте, введите авторизационные данные заново!";

    @After
    public void signOut() {
        // Drops the VK token the SDK saved, so each test starts signed out.
        VKSdk.logout();
    }

    @Test
    public void signInShowsUserJoinsGroupsAndSignsOut() {
        // An existing profile makes the app warn before the VK sign-in replaces it; after sign-in
        // no profile is stored.
        GameUtil.setProfile(new GameUtil.Profile());
        Activity main = launch();
        Dialog vk = openDialog(main);
        // The friends row stays hidden until the user is signed in.
        assertEquals(View.GONE, vk.findViewById(R.id.vk_friends).getVisibility());

        // Not yet in the games group: after sign-in the pending join adds the user.
        vk.findViewById(R.id.vk_games_group).performClick();
        // The warning about losing progress must be accepted before the SDK's login starts.
        confirm("Прогресс без регистрации будет утерян! Вы хотите изменить пользователя?");
        vkAuth(main);
        assertTrue(ShadowToast.showedToast("ВК :: Логин"));
        assertTrue(PreferenceHelper.isVkLogin());
        assertNull(PreferenceHelper.getProfile());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_vk_logout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_vk_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_ok_login).getVisibility());
        assertEquals(View.GONE, vk.findViewById(R.id.vk_login).getVisibility());
        TextView name = vk.findViewById(R.id.tv_user_name);
        waitFor(() -> name.getVisibility() == View.VISIBLE);
        assertEquals("Иван Петров", name.getText().toString());
        // The user's photo loads asynchronously and is shown as a round image.
        waitForRoundPhoto(vk.findViewById(R.id.iv_user_image));
        visitGroup(main, "Вы успешно присоединились к группе ВКонтакте! Посетить ее?", "https://vk.com/club100000100");

        vk.findViewById(R.id.vk_games_group).performClick();
        // Already a member now, so the alert only offers a visit; the game group has its own
        // address.
        visitGroup(main, "Вы уже состоите в группе игр ВКонтакте! Посетить ее?", "https://vk.com/club100000100");
        vk.findViewById(R.id.vk_game_group).performClick();
        visitGroup(main, "Вы уже состоите в группе игры ВКонтакте! Посетить ее?", "https://vk.com/club100000101");

        // Starts from false, so the check after sign-out shows that sign-out set the flag.
        PreferenceHelper.setNeedClear(false);
        vk.findViewById(R.id.vk_logout).performClick();
        confirm("Вы уверены, что хотите выйти из профиля ВК?");
        assertFalse(PreferenceHelper.isVkLogin());
        assertTrue(PreferenceHelper.getNeedClear());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_vk_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_vk_logout).getVisibility());
        assertEquals(View.VISIBLE, vk.findViewById(R.id.vk_login).getVisibility());
    }

    @Test
    public void friendsScreenListsBothTabsAndSendsInvitesAndRequests() {
        Activity main = launch();
        Dialog vk = openDialog(main);
        // No profile is stored here, so login starts at once without the warning.
        vk.findViewById(R.id.vk_login).performClick();
        vkAuth(main);
        // The session check on resume passes: no alert.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        vk.findViewById(R.id.vk_friends).performClick();
        // Builds the friends screen from the intent the main screen started.
        AppCompatActivity friends = Robolectric.buildActivity(VkFriendsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TabLayout tabs = friends.findViewById(R.id.tab_layout);
        assertEquals("Все", tabs.getTabAt(0).getText().toString());
        assertEquals("Играющие", tabs.getTabAt(1).getText().toString());
        ListView all = list(friends, false);
        ListView playing = list(friends, true);
        // The "all" tab offers invites and the "playing" tab offers reminders, each row with a
        // name and a photo.
        assertRows(all, "Пригласить", "Анна Смирнова", "Пётр Сидоров", "Мария Козлова");
        assertRows(playing, "Напомнить", "Пётр Сидоров", "Мария Козлова");

        // Row 0 of "all" sends an invite to friend 7, and row 1 of "playing" sends a request to
        // friend 9.
        send(all, 0, 7, "invite");
        send(playing, 1, 9, "request");
        // Looks through every dialog shown during the test: the re-login alert must never appear.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof AlertDialog && RELOGIN.equals(message(d))));
    }

    @Test
    public void friendsTabsKeepTheirListsWhenRecreatedAndCloseTheirWaitDialogs() throws Exception {
        // A VK host that takes the requests and does not answer yet.
        int port = GameServer.start();
        // Stopping the server frees its port, so the socket below can take it.
        GameServer.stop();
        // The socket listens but never accepts, so the app's requests connect and then wait.
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            ActivityController<VkFriendsActivity> friends = Robolectric.buildActivity(VkFriendsActivity.class).setup();
            // A wait dialog shows while the friends load.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            friends.recreate();
            // After recreation the playing tab's list is found again under its own id.
            assertEquals(R.id.list, list(friends.get(), true).getId());
            friends.pause().stop().destroy();
            // Destroying the screen closes every wait dialog it opened.
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        }
    }

    @Test
    public void refusedSessionOnResumeAsksToSignInAgain() {
        Activity main = launch();
        openDialog(main).findViewById(R.id.vk_login).performClick();
        vkAuth(main);
        // The user's name shows only after the session check passes, so sign-in is complete before
        // the tokens are cleared.
        waitFor(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_user_name)).length() > 0);

        // With no tokens accepted, the next session check on resume is refused.
        SocialApi.vk.tokens.clear();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        confirm(RELOGIN);
        assertFalse(PreferenceHelper.isVkLogin());
        // Accepting the alert signs out and sets the clear flag.
        assertTrue(PreferenceHelper.getNeedClear());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_vk_login).getVisibility());
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.vk_login).getVisibility());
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

    private static String message(Dialog alert) {
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    private static void confirm(String message) {
        // The latest dialog must be an alert, or the cast fails.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, message(alert));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main thread before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the group alert, visits the group. */
    private static void visitGroup(Activity main, String message, String url) {
        // The group answer arrives asynchronously, so this waits until an alert is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        confirm(message);
        assertEquals(url, shadowOf(main).getNextStartedActivity().getDataString());
    }

    private static ListView list(AppCompatActivity friends, boolean playing) {
        for (Fragment f : friends.getSupportFragmentManager().getFragments()) {
            // Every fragment must be a VkFriendsFragment, and the tab is chosen by its
            // is_apps_friends flag.
            if (((VkFriendsFragment) f).is_apps_friends == playing) return f.getView().findViewById(R.id.list);
        }
        // Reached when neither tab has the wanted flag.
        throw new AssertionError("no tab");
    }

    private static void assertRows(ListView list, String button, String... names) {
        // Waits until the list shows exactly as many rows as names.
        waitFor(() -> list.getChildCount() == names.length);
        for (int i = 0; i < names.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.tv_user_name)).getText().toString());
            assertEquals(button, ((Button) row.findViewById(R.id.btn_share)).getText().toString());
            waitForRoundPhoto(row.findViewById(R.id.iv_user_image));
        }
    }

    /** The row's button sends an apps.sendRequest of the type to the friend, with the random name the app adds. */
    private static void send(ListView list, int row, int friend, String type) {
        View view = list.getChildAt(row);
        // Counted before the click, so the wait sees only the new toast and the request is read at
        // the first new index.
        int toasts = ShadowToast.shownToastCount();
        int requests = SocialApi.vkRequests.size();
        view.findViewById(R.id.btn_share).performClick();
        // The button is swapped for the sent label right on click, before any answer.
        assertEquals(View.GONE, view.findViewById(R.id.btn_share).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_sended).getVisibility());
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Отправлено", ShadowToast.getTextOfLatestToast());
        Map<String, String> sent = SocialApi.vkRequests.get(requests);
        assertEquals(String.valueOf(friend), sent.get("user_id"));
        assertEquals(type, sent.get("type"));
        // The key joins the type with the signed-in user 42: "invite" gives "vk_invite=42".
        assertEquals("vk_" + type + "=42", sent.get("key"));
        // The name is a number of one to four digits.
        assertTrue(sent.get("name").matches("\\d{1,4}"));
    }

    /** Runs the SDK's login activity the app started; its auth page redirects with user 42's token. */
    private static void vkAuth(Activity main) {
        // The app started the SDK's login for a result, which is later delivered back with this
        // request code.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10485, started.requestCode);
        Activity login = Robolectric.buildActivity(VKServiceActivity.class, started.intent).setup().get();
        // The SDK shows its login page in a dialog, so the WebView is found in that dialog's view
        // tree.
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The redirect carries the token and user 42 in the fragment, and the SDK's client
        // finishes the login from it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://oauth.vk.com/blank.html#access_token=tok&expires_in=0&user_id=42");
        waitFor(login::isFinishing);
        // Hands the login result to the main screen, as the system would after the activity
        // finishes.
        shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    private static WebView webView(View view) {
        // Depth-first search: returns the view itself if it is a WebView, otherwise searches its
        // children in order, and returns null if none is found.
        if (view instanceof WebView) return (WebView) view;
        // For a view that is not a ViewGroup the loop never runs and the search returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
