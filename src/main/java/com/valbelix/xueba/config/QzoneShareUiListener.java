/*
 * Adapts the Tencent SDK callbacks of a Qzone share to a ShareListener and logs the error detail
 * before onError2. The SDK response is dropped, so onComplete2 always receives null, and with a
 * null listener the callbacks do nothing beyond that logging.
 */
package com.valbelix.xueba.config;

import com.valbelix.lib.util.Logger;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

class QzoneShareUiListener implements IUiListener {

	final QqShareManager owner;
	final QqShareManager.ShareListener listener;

	QzoneShareUiListener(QqShareManager owner, QqShareManager.ShareListener listener) {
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
		if (null != uiError) {
			Logger.logError(uiError.errorDetail);
		}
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
