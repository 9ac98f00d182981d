/*
 * Handles the server's reply to a payment request for the owning activity. Before the request it
 * shows a progress dialog that cannot be cancelled and is kept on the activity. When the result
 * arrives it dismisses that dialog. On success with pay type 2, the returned charge string goes to
 * a separate payment activity, which is started for a result with request code 1. Any other pay
 * type reports success, notifies the activity and closes it.
 */
package com.valbelix.xueba.ui;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.DialogUtils;

class AlipayPaymentListener implements ApiRequest.ResultCallback {
	private final AlipayActivity activity;
	
	AlipayPaymentListener(AlipayActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Object result) {
		onResult((ApiResult) result);
	}
	
	@Override
	public void onPreExecute() {
		// The dialog is built once and stored on the activity, so later requests reuse it.
		if(activity.progressDialog == null) {
			activity.progressDialog = new ProgressDialog(activity);
			activity.progressDialog.setMessage("正在请求支付信息...");
			activity.progressDialog.setCancelable(false);
		}
		DialogUtils.showDialog(activity.progressDialog);
	}

	public void onResult(ApiResult apiResult) {
		// The dialog is dismissed first whatever the outcome; a result type other than 0 or 1 ends
		// here with no toast.
		DialogUtils.dismissDialog(activity.progressDialog);
		// 0表示成功，1表示失败
		if(apiResult.type == 0) {
			// 支付方式2需要跳转到Ping++支付页面
			if(activity.payType == 2) {
				Intent intent = new Intent();
				String packageName = activity.getPackageName();
				ComponentName componentName = new ComponentName(packageName, "com.pingplusplus.android.PaymentActivity");
				intent.setComponent(componentName);
		        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", (String) apiResult.data);
		        activity.startActivityForResult(intent, 1);
			} else {
				ToastHelper.showTextToast(activity, "购买成功");
				activity.onPaySuccess();
				activity.finish();
			}
		} else if(apiResult.type == 1) {
			ToastHelper.showTextToast(activity, "购买失败");
		}
	}
	
}
