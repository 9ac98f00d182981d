/*
 * When run, puts the fragment's pull-to-refresh list into its refreshing state.
 */
package com.valbelix.xueba.ui.qa;

class MessageQuestionRefreshRunnable implements Runnable {

	final FragmentMessageQuestionList fragment;
	
	MessageQuestionRefreshRunnable(FragmentMessageQuestionList fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void run() {
		fragment.pullToRefreshList.setRefreshing(true);
	}

}
