/*
 * Turns a pull-to-refresh on the question detail list into a call to the activity's loadAnswers.
 */
package com.valbelix.xueba.ui.qa;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class QuestionDetailRefreshListener implements PullToRefreshBase.OnRefreshListener{

	final QuestionDetailActivity activity;
	
	QuestionDetailRefreshListener(QuestionDetailActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		activity.loadAnswers();
	}

}
