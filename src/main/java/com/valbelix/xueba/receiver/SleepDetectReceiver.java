/*
 * On each broadcast, when no call is ringing or active, passes the intent's "alarm_mode" extra
 * (default 1) to AppMonitor.checkSleep; without a telephony service it runs the check as if the
 * line were idle.
 */
package com.valbelix.xueba.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.valbelix.xueba.util.AppMonitor;

public class SleepDetectReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm == null || tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			if(intent == null) return;
			int alarmMode = intent.getIntExtra("alarm_mode", 1);
			AppMonitor.checkSleep(context, alarmMode);
		}
	}

}
