/*
 * Confirming the dialog opens the feedback screen, with a greeting message set before it starts;
 * cancelling does nothing.
 */
package com.valbelix.xueba.ui;

import com.valbelix.xueba.util.DialogUtils;
import com.umeng.fb.FeedbackAgent;

class MainFeedbackCallback implements DialogUtils.ConfirmListener {
	private final MainActivity activity;
	
	MainFeedbackCallback(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onConfirm() {
		FeedbackAgent agent = new FeedbackAgent(activity);
	    agent.setWelcomeInfo("童鞋你好，我是程序员哥哥，欢迎你留言反馈意见和建议~");
	    agent.startFeedbackActivity();
	}

	@Override
	public void onCancel() {
		// no-op
	}
	
}
