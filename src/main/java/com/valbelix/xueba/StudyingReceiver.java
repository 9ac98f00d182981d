/*
 * Receives each RECEIVER_STUDY tick and runs AppMonitor.checkStudyMode, ignoring the intent's
 * contents.
 */
package com.valbelix.xueba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valbelix.xueba.util.AppMonitor;

public class StudyingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		/*按学习模式检测*/
		AppMonitor.checkStudyMode(context);
	}

}
