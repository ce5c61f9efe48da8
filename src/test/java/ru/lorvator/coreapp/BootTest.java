/*
 * Sends BOOT_COMPLETED, checks that DragonService was the service started, then runs that service
 * and checks that its notification opens MainActivity.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.lorvator.coreapp.services.DragonService;
import ru.lorvator.coreapp.ui.MainActivity;

/** Job 17: after boot the receiver starts DragonService, which posts its notification. */
public class BootTest extends AppTestBase {

    @Test
    public void bootStartsServiceThatNotifies() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the boot receiver before the started
        // services are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DragonService.class.getName(), started.getComponent().getClassName());

        // The service is created and given a start command with id 1, and the notification is then
        // looked up under id 1.
        Robolectric.buildService(DragonService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // The saved intent behind the notification's content tap is what the user would open.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
