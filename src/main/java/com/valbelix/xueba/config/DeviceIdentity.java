/*
 * Supplies a per-install device id and caches it in a static field after the first lookup. The
 * lookup tries the "device_sign_v1" preference, then the UUID file, and finally a hashed random
 * UUID, which is written to that file. Whichever value wins is saved back to the preference.
 */
package com.valbelix.xueba.config;

import android.content.Context;
import android.text.TextUtils;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.util.AppUtils;

import java.util.UUID;

public class DeviceIdentity {
	private static String deviceSign = null;

	public static String getDeviceSign(Context context) {
		if (deviceSign == null) {
			deviceSign = PreferenceHelper.getInstance(context).getString("device_sign_v1", null);
			if (deviceSign == null) {
				String uuidStr = AppUtils.readFileToString(FileConfig.getUuidFile());
				// Empty file content counts as missing and leads to a fresh UUID.
				if (!TextUtils.isEmpty(uuidStr)) {
					deviceSign = uuidStr;
				}
				if (deviceSign == null) {
					String uuid = "uuid_" + UUID.randomUUID().toString();
					deviceSign = ToastHelper.hash(uuid);
					Logger.debug(uuid);
					Logger.debug(deviceSign);
					AppUtils.writeStringToFile(deviceSign, FileConfig
							.getUuidFile().getAbsolutePath());
				}
				PreferenceHelper.getInstance(context).putString("device_sign_v1", deviceSign);
			}
		}
		return deviceSign;
	}
}
