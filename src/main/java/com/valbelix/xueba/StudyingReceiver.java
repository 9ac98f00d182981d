package com.valbelix.xueba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valbelix.xueba.app.SessionConfig;
import com.valbelix.xueba.util.SleepModeController;

public class StudyingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		/*按学习模式检测*/
		SleepModeController.detectStudy(context, SessionConfig.studyMode);
	}

}
