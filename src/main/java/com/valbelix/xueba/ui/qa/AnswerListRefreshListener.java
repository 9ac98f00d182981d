/*
 * Turns a pull-to-refresh gesture on the list into a call to the activity's loadAnswers, whichever
 * view raised it.
 */
package com.valbelix.xueba.ui.qa;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class AnswerListRefreshListener implements PullToRefreshBase.OnRefreshListener{

	final AnswerListActivity activity;
	
	AnswerListRefreshListener(AnswerListActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		activity.loadAnswers();
	}

}
