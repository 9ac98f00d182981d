package com.valbelix.xueba.config;

import android.content.Context;

import com.tencent.android.tpush.XGPushManager;

/**
 * Registration with the XG push service. Messages arrive at receiver.XuebaPushReceiver, which
 * sets the device's tag once registration has answered.
 */
public class PushHelper {

	public static void registerPush(Context context) {
		XGPushManager.registerPush(context.getApplicationContext());
	}

	public static void unregisterPush(Context context) {
		XGPushManager.unregisterPush(context.getApplicationContext());
	}

	public static void setPushTag(Context context, String tag) {
		XGPushManager.setTag(context.getApplicationContext(), tag);
	}
}
