/*
 * Checks push handling. deliver sends an intent for a system event to the service the manifest
 * declares for that action, runs it and waits until it stops itself. The message helper uses
 * deliver to post a push with a title, text, URL and avatar, and posted reads the notification
 * with id 1. The tests check the notification's content, the badge count, the game activity the
 * notification opens, that nothing is posted while the user is in the app, and token registration
 * on GameServer.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.webkit.WebView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.google.firebase.iid.FirebaseInstanceId;

import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.stubs.GameServer;

/** Job 16: a push message posts a notification and raises the badge; a token refresh registers the token. */
public class PushTest extends AppTestBase {

    /**
     * The URL sent in the push; the game's WebView must load it when the notification is opened.
     */
    private static final String URL = "http://127.0.0.1:8089/game/letters";

    /** Delivers the event to the service the manifest registers for it, as the system does. */
    private void deliver(String action, String... data) throws Exception {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        // Extras come as key, value pairs: ("url", URL) becomes putExtra("url", URL). An odd count
        // fails on data[i + 1].
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        // Resolves only services of this package for the action; without a matching manifest entry
        // the lookup returns null and the call fails.
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                .create().startCommand(0, 1).get();
        // The service stops itself when its work is done, so the checks that follow see the
        // finished result.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private void message(String url, String avatar) throws Exception {
        deliver("com.google.firebase.MESSAGING_EVENT", "ticker", "Новое письмо", "title", "Почта",
                "text", "Вам письмо", "url", url, "avatar", avatar);
    }

    private Notification posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void messageNotifiesOpensGameAtUrlAndRaisesBadge() throws Exception {
        BadgesTest.installLauncher(app);
        // Clears the stored last URL, so the URL the game opens with can only come from the push.
        GameUtil.updateLastUrl(null);
        PreferenceHelper.setNeedClear(false); // the user has played: no reset pending
        // A screen that is not interactive means the user is not looking at the app, so the push
        // is posted as a notification.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // The server has no such picture: the avatar comes back null.
        message(URL, "http://127.0.0.1:8089/api/avatar/7.png");

        Notification n = posted();
        assertEquals("Почта", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Вам письмо", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Новое письмо", n.tickerText.toString());
        assertNull(n.getLargeIcon());
        // One message raises the app's stored badge count and the launcher's badge to 1.
        assertEquals(1, GameUtil.getBadges(app));
        assertEquals(1, BadgesTest.launcherBadge(app));

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(GameUtil.getGameActivityType().getName(), open.getComponent().getClassName());
        // Starts the activity with the notification's own intent, as tapping the notification
        // would.
        Activity game = Robolectric.buildActivity(GameUtil.getGameActivityType().asSubclass(Activity.class), open).setup().get();
        assertEquals(URL, shadowOf((WebView) game.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void noNotificationWhileUserIsInAppAndEmptyUrlIsDropped() throws Exception {
        // Under the default state the user counts as being in the app: no notification, and the
        // badge stays 0.
        message(URL, null);
        assertNull(posted());
        assertEquals(0, GameUtil.getBadges(app));

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // A cached process counts as the app being in the background, so this push is posted.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // An empty URL is posted but not passed on: the open intent has no URL extra.
        message("", null);
        Notification n = posted();
        assertFalse(shadowOf(n.contentIntent).getSavedIntent().hasExtra(GameUtil.PARAM_URL));
        assertNotNull("app icon without avatar", n.getLargeIcon());
        assertEquals(1, GameUtil.getBadges(app));
    }

    @Test
    public void tokenRefreshRegistersTokenForSignedInUser() throws Exception {
        String refresh = "com.google.firebase.INSTANCE_ID_EVENT";
        // No profile is stored yet, so the refresh registers nothing.
        deliver(refresh);
        assertTrue(GameServer.tokens.isEmpty());

        GameUtil.Profile profile = new GameUtil.Profile();
        profile.uID = "7";
        GameUtil.setProfile(profile);
        // With the server down, registration fails and the profile keeps no push token.
        GameServer.stop();
        deliver(refresh);
        assertNull(GameUtil.getProfile().pushToken);

        GameServer.start();
        deliver(refresh);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The server stores the token under game 101 and the profile's uID 7, and the profile
        // keeps the same token.
        assertEquals(token, GameServer.tokens.get("101/7"));
        assertEquals(token, GameUtil.getProfile().pushToken);
    }
}
