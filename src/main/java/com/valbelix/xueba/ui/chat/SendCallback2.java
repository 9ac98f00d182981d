/*
 * Links ImageSendTask's upload result to the row it was started from. Success hands the message
 * and the holder captured at bind time to sendImageMessage. Failure hides the cover and shows the
 * retry icon with a network toast. Progress updates are posted to the UI thread.
 */
package com.valbelix.xueba.ui.chat;

import android.view.View;

import com.easemob.EMCallBack;
import com.easemob.chat.EMMessage;
import com.valbelix.lib.util.ToastHelper;

class SendCallback2 implements EMCallBack {
	final ChatAdapter adapter;
	final EMMessage message;
	final ChatAdapter.ViewHolder holder;

	SendCallback2(ChatAdapter adapter, EMMessage message,
			ChatAdapter.ViewHolder holder) {
		this.adapter = adapter;
		this.message = message;
		this.holder = holder;
	}

	@Override
	public void onSuccess() {
		adapter.sendImageMessage(message, holder);
	}

	@Override
	public void onError(int code, String error) {
		holder.coverView.setVisibility(View.GONE);
		holder.failedIcon.setVisibility(View.VISIBLE);
		ToastHelper.showToast(adapter.activity, "发送失败，请检查网络连接");
	}

	@Override
	public void onProgress(int progress, String status) {
		adapter.activity.runOnUiThread(new ProgressUpdater(this, progress));
	}
}
