/*
 * Receives the alarm broadcast and starts DailyAlarmWorkService, which does the network checks and
 * posts any notification.
 */
package com.sydalia.www.Classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DailyAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, DailyAlarmWorkService.class);
        context.startService(i);
    }
}
