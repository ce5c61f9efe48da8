/*
 * Turns an incoming data message into a system notification that opens the game activity, unless
 * the user is looking at the app right now. It reads the keys ticker, title, text, url and avatar
 * from the data map. Every post uses id 1, so a new message replaces the previous one. The badge
 * counter is incremented after each post.
 */
package ru.lorvator.coreapp.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.util.GameUtil;

public class CoreFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Skips only when both the screen is on and the app is in the foreground; a screen that is
        // off, or a backgrounded app, still gets a notification.
        if (GameUtil.isDeviceScreenOn(this) && GameUtil.isAppForeground(this)) {
            return;
        }

        if (message.getData() == null) {
            return;
        }

        String ticker = message.getData().get("ticker");
        String title = message.getData().get("title");
        String body = message.getData().get("text");
        String launchUrl = message.getData().get("url");

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(body)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{100})
                .setLights(Color.GREEN, 100, 100)
                .setAutoCancel(true);

        // Before Lollipop, the app drawable serves as both icons; on newer versions, a white small
        // icon gets a black accent colour. The large icon set here is overwritten further down.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon));
            notificationBuilder.setSmallIcon(R.drawable.notification_icon);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_email_white_24dp);
            notificationBuilder.setColor(getResources().getColor(R.color.black));
        }

        Intent intent = new Intent(this, GameUtil.getGameActivityType());

        // An absent or empty URL leaves the extra off, so the activity opens without a link.
        if (launchUrl != null && !"".equals(launchUrl)) {
            intent.putExtra(GameUtil.PARAM_URL, launchUrl);
        }

        // Fixed request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent, so
        // only the latest URL extra is delivered.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        notificationBuilder.setContentIntent(resultPendingIntent);

        String avatar = message.getData().get("avatar");
        if (avatar != null) {
            notificationBuilder.setLargeIcon(GameUtil.getBitmapFromURL(avatar));
        } else {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
        }

        Notification notification = notificationBuilder.getNotification();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);

        GameUtil.incBadges(this);
    }

}
