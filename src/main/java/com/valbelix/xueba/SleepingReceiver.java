/*
 * Receives the repeating sleep tick and passes its 'alarm_mode' extra to AppMonitor.checkSleep,
 * using mode 1 when the extra is absent.
 */
package com.valbelix.xueba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valbelix.xueba.util.AppMonitor;

public class SleepingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		/*按闹钟模式检测睡眠状态*/
		if(intent != null) {
			int mode = intent.getIntExtra("alarm_mode", 1);
			AppMonitor.checkSleep(context, mode);
		}
	}

}
