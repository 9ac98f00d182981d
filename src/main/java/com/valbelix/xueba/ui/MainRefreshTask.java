/*
 * Runnable wrapper, so that showing the main activity's binding dialog can be scheduled and run
 * later.
 */
package com.valbelix.xueba.ui;

class MainRefreshTask implements Runnable {
	private final MainActivity activity;
	
	MainRefreshTask(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.showBindingDialog();
	}
	
}
