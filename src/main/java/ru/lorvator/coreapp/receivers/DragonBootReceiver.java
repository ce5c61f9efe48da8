/*
 * Starts DragonService whenever a broadcast it is registered for arrives, ignoring the intent's
 * action and extras.
 */
package ru.lorvator.coreapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.lorvator.coreapp.services.DragonService;

public class DragonBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, DragonService.class));
    }

}
