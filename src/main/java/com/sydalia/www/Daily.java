/*
 * Broadcast receiver that, on each broadcast, reads the current local time from a default Calendar
 * and builds an hour:minute:second string.
 */
package com.sydalia.www;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class Daily extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		Calendar  currCal =  Calendar.getInstance();
		// Fields are not zero-padded, so 9:05:07 becomes "9:5:7".
		String dt=currCal.get(Calendar.HOUR_OF_DAY)+":"+currCal.get(Calendar.MINUTE)+":"+currCal.get(Calendar.SECOND);

		}

}
