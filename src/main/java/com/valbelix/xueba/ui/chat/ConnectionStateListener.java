/*
 * Reacts to chat connection events once EaseMobHelper.initEaseMob registers it; only a disconnect
 * with error code -1014 acts, by logging out of the chat manager.
 */
package com.valbelix.xueba.ui.chat;

import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChatManager;
import com.valbelix.lib.util.Logger;

/**
 * 有关连接状态的监听
 */
final class ConnectionStateListener implements EMConnectionListener {

	@Override
	public void onDisconnected(int errorCode) {
		Logger.debug("onDisconnected error = " + errorCode);
		// -1014: 连接冲突
		if(errorCode == -1014) {
			Logger.debug("conflict");
			EMChatManager.getInstance().logout();
		}
	}

	@Override
	public void onConnected() {
	}
}
