/*
 * Receives callbacks from the Tencent XG push SDK. Most callbacks only log. The register callback
 * sets the push tag from ToastHelper.getTag. Text messages are parsed as JSON into a NoticeMessage
 * and dispatched if their type is supported, with type 0 also gated on PushConfig.type3Enabled.
 * dispatchMessage either shows the notice at once or, while AppStatus is 6 and the type is neither
 * 11 nor 12, stores the raw JSON under "push_message".
 */
package com.valbelix.xueba.receiver;

import android.content.Context;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.config.PushHelper;
import com.valbelix.xueba.entity.PushConfig;
import com.valbelix.xueba.entity.NoticeMessage;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.util.NotificationHelper;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONObject;

public class XuebaPushReceiver extends XGPushBaseReceiver {

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		Logger.info("XuebaPushReceiver", "onDeleteTagResult:" + tagName);
	}

	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult result) {
		Logger.info("XuebaPushReceiver", "onNotifactionClickedResult:" + result.toString());
		
	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult result) {
		Logger.info("XuebaPushReceiver", "onNotifactionShowedResult:" + result.toString());
		
	}

	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result) {
		Logger.info("XuebaPushReceiver", "onRegisterResult:" + result.toString());
		// Runs whatever errorCode holds, so the tag is set even when registration reports an
		// error.
		PushHelper.setPushTag(context, ToastHelper.getTag(context));
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		Logger.info("XuebaPushReceiver", "onSetTagResult:" + tagName);
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		String messageContent = message.getContent();
		// A null payload is ignored; malformed JSON or a failing NoticeMessage constructor is
		// caught and printed, and the message is dropped.
		if(messageContent != null) {
			try {
				Logger.debug("XuebaPushReceiver", "onTextMessage:" + messageContent);
				JSONObject jsonObject = new JSONObject(messageContent);
				NoticeMessage noticeMessage = new NoticeMessage(jsonObject);
				if(noticeMessage.isTypeSupported()){
					// Type 0 messages obey the type3Enabled switch; every other supported type is
					// dispatched without it.
					if(noticeMessage.type == 0) {
						if(PushConfig.getInstance(context).type3Enabled) {
							dispatchMessage(context, noticeMessage, jsonObject);
						}
					} else {
						dispatchMessage(context, noticeMessage, jsonObject);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		Logger.debug("XuebaPushReceiver", "onUnregisterResult");
	}
	

	private void dispatchMessage(Context context, NoticeMessage noticeMessage, JSONObject jsonObject){
		// Types 11 and 12 skip storage and are shown at once, even during status 6.
		if(AppStatus.getStatus(context) == 6
				&& noticeMessage.type != 11
				&& noticeMessage.type != 12){
			// 处于学习模式，将消息记录在设置文件中
			PreferenceHelper settings = PreferenceHelper.getInstance(context);
			// Only one message is kept, so a later push during status 6 overwrites the stored one.
			settings.putString("push_message", jsonObject.toString());
		} else {
			// 直接展示消息
			NotificationHelper.showPushMessage(context, noticeMessage);
		}
	}

	

}
