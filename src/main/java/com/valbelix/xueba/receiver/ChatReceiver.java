/*
 * Handles Easemob new, offline and ack broadcasts, only while the account session is valid. A new
 * or offline message from the sender of the open chat is left untouched. Any other message aborts
 * the ordered broadcast and, when unread messages exist, records the sender and notifies or parks
 * the id. It then sends REFRESH_CHAT. An ack cancels scheduled work for the id and marks the
 * cached message acked. Any exception, such as from a null action or sender, is caught and
 * printed.
 */
package com.valbelix.xueba.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.db.SessionDao;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.ui.chat.ChatActivity;
import com.valbelix.xueba.ui.chat.EaseMobHelper;
import com.valbelix.xueba.util.NotificationHelper;

/**
 * 环信IM推送
 * 先拦截下来，然后再判断应显示notification还是刷新activity
 * 
 */
public class ChatReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.logVerbose("ChatBroadcastReceiver:" + intent.getAction());

    	if(!AccountManager.getInstance(context).isSessionValid()){
        	return;
        }
    	
    	try {
	    	String action = intent.getAction();
	    	String uid = intent.getStringExtra("from");
	    	String msgId = intent.getStringExtra("msgid");
	    	
	    	if(action.equals("easemob.newmsg.valbelix.xuebacom.valbelix.xueba")
	    			|| action.equals("easemob.offlinemsg.valbelix.xuebacom.valbelix.xueba")
	    			|| action.equals("easemob.newmsg.valbelix.xueba")
	    			|| action.equals("easemob.offlinemsg.valbelix.xueba")){
	    		EMMessage message = EMChatManager.getInstance().getMessage(msgId);
		    	//如果我的聊天界面在前台则在ChatActivity中接收
		    	if(ChatActivity.instance != null && uid.equals(ChatActivity.instance.getEasemobId())){
		    		return;
		    	}
		    	
		    	abortBroadcast();
		    	
		    	 int messageCount = EMChatManager.getInstance().getUnreadMsgsCount();
		        // Session and notification work runs only while the unread count is positive, but
		        // the refresh broadcast below is sent either way.
		        if(messageCount > 0){
		        	User user = AccountManager.getInstance(context).getUser();
		        	if(!SessionDao.getInstance(context).exists(user.uid, uid)){
		        		SessionDao.getInstance(context).upsertUser(user.uid, uid, null);
		        		UpdateDataService.startEasemobUserUpdate(context);
		        	}
		        	
		        	// While the status is 6, no notification is shown and only the latest message
		        	// id is kept, each one overwriting the last. Other statuses clear the stored
		        	// id.
		        	if(AppStatus.getStatus(context) == 6){
			        	PreferenceHelper.getInstance(context).putString("push_message_chat", msgId);
		        	}else{
		        		PreferenceHelper.getInstance(context).putString("push_message_chat", null);
		        		NotificationHelper.showNoteMessage(context, message);
		        	}
		        }
		        
		    	// Only live new messages are acked as read, not offline ones. A failed ack is
		    	// ignored, so the refresh still goes out.
		    	if(action.equals("easemob.newmsg.valbelix.xuebacom.valbelix.xueba")
		    			|| action.equals("easemob.newmsg.valbelix.xueba")){
		    		try {
		    			EMChatManager.getInstance().ackMessageRead(uid, msgId);
		    			Logger.log("message ack.");
		    		} catch (Exception ignore) {
		    		}
		    	}	    		    		    	
		    	
		    	Intent refreshIntent = new Intent("com.valbelix.xueba.action.br.REFRESH_CHAT");
		    	LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent);
		    } else if(action.equals("easemob.ackmsg.valbelix.xuebacom.valbelix.xueba")
		    		|| action.equals("easemob.ackmsg.valbelix.xueba")){
		    	EaseMobHelper.cancelScheduled(msgId);
		    	
		    	EMConversation conversation = EMChatManager.getInstance().getConversation(uid);
		    	if(conversation != null){
		    		EMMessage message = conversation.getMessage(msgId);
		    		if(message != null){
		    			message.isAcked = true;
		    		}
		    	}
		    }
    	} catch (Exception e){
    		e.printStackTrace();
    	}
	}
	
}
