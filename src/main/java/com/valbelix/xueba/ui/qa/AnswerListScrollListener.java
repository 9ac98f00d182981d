/*
 * Reacts to list scroll states. When scrolling stops near the end it loads more answers, and when
 * a touch scroll starts it hides the keyboard and the emotion picker.
 */
package com.valbelix.xueba.ui.qa;

import android.widget.AbsListView;

import com.valbelix.xueba.util.TextInputHelper;

class AnswerListScrollListener implements AbsListView.OnScrollListener{

	final AnswerListActivity activity;
	
	AnswerListScrollListener(AnswerListActivity activity){
		this.activity = activity;
	}
	
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == SCROLL_STATE_IDLE){
			// Worked example: first visible 10 plus 5 children gives 15, and with 16 adapter items
			// 15 >= 16 - 1, so more answers load. The minus one makes the load start one row
			// before the last.
			if ((activity.listView.getFirstVisiblePosition() + activity.listView.getChildCount() >= activity.listView.getAdapter()
					.getCount() - 1)) {
				activity.loadMoreAnswers();
			}
		}else if(scrollState == SCROLL_STATE_TOUCH_SCROLL){
			TextInputHelper.hideKeyboard(activity, activity.replyContent);
			activity.emotionPicker.hide();
		}
	}

	/**
	 * Per-frame scroll callbacks are unused; only state changes drive this listener.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

}
