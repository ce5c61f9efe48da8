/*
 * Started by DragonBootReceiver or any other startService call; each start builds the notification
 * and posts it, then stops that start request.
 */
package ru.lorvator.coreapp.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.ui.MainActivity;

/**
 * Started service that posts one fixed notification on each start command, then stops; it is not
 * bindable.
 */
public class DragonService extends Service {

    private final String TAG = "DragonService";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        showNotification();
        // The notification stays posted after the service stops.
        stopSelf(startId);
        // stopSelf(startId) stops only if no newer start has arrived since; the return value is
        // the base Service default, so restart behaviour after a process kill follows that
        // default.
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showNotification() {
        // The vibrate pattern alternates off and on durations in milliseconds, starting with a
        // wait: 100 off, 300 on, 300 off, 300 on.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.app_icon)
                .setTicker("Text1")
                .setContentTitle("Text2 text2 text 2")
                .setContentText("Text3 text 3 text3")
                .setVibrate(new long[]{100, 300, 300, 300})
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
                .getNotification();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is also the id CoreFirebaseMessagingService posts under, so the two notifications
        // replace each other.
        notificationManager.notify(1, notification);

    }

}
