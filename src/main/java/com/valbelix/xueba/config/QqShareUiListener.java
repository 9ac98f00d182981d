/*
 * Adapts the Tencent SDK callbacks of a QQ share to a ShareListener and forwards complete, error
 * and cancel when a listener is set; the SDK response and error details are not passed on, and
 * onComplete2 always receives null.
 */
package com.valbelix.xueba.config;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

class QqShareUiListener implements IUiListener {

	final QqShareManager owner;
	final QqShareManager.ShareListener listener;

	QqShareUiListener(QqShareManager owner, QqShareManager.ShareListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void onComplete(Object response) {
		if (null != listener) {
			listener.onComplete2(null);
		}
	}

	@Override
	public void onError(UiError uiError) {
		if (null != listener) {
			listener.onError2();
		}
	}

	@Override
	public void onCancel() {
		if (null != listener) {
			listener.onCancel2();
		}
	}
}
