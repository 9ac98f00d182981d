/*
 * Device-admin receiver whose onDisabled override does nothing; all other callbacks keep the
 * DeviceAdminReceiver behaviour.
 */
package com.valbelix.xueba.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class PolicyReceiver extends DeviceAdminReceiver{
	@Override
	public void onDisabled(Context context, Intent intent) {
	}
}
