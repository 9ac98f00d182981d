/*
 * Cancels the pending alert alarm under the AppUtils.enabled flag shared with AlarmReceiver. It
 * then re-sends the same Alarm as a package-scoped ALARM_ALERT broadcast.
 */
package com.valbelix.xueba.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.IntentExtras;

public class AlarmWakeUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log("AlarmWakeUpReceiver", "==========onReceive===========");
		Alarm alarm = (Alarm) IntentExtras.getParcelable(intent, "extra_alarm", Alarm.CREATOR);
		
		// This null check runs before the flag check, so a missing alarm triggers a reschedule
		// even while the flag is set.
		if (alarm == null) {
			AlarmScheduler.refreshAlarms(context);
			return;
		} 
		
		if(AppUtils.enabled){
			return;
		}
		
		AppUtils.enabled = true;
		AlarmScheduler.cancelAlertAlarm(context);
		AppUtils.enabled = false;
		
		Intent alertIntent = new Intent("com.valbelix.xueba.action.br.ALARM_ALERT");
		alertIntent.setPackage(context.getPackageName());
		IntentExtras.putParcelable(alertIntent, "extra_alarm", alarm);
		context.sendBroadcast(alertIntent);
	}

}
