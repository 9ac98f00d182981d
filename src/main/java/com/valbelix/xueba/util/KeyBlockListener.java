/*
 * Dialog key listener that returns true for every key event, so it consumes each one before the
 * dialog's default handling.
 */
package com.valbelix.xueba.util;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class KeyBlockListener implements DialogInterface.OnKeyListener {
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// 拦截所有按键，禁止按下返回键关闭对话框
		return true;
	}
}
