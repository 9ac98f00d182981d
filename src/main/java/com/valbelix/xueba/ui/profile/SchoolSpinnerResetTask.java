/*
 * When run, scrolls the school list back to its first row, reaching the list through the load
 * task's activity.
 */
package com.valbelix.xueba.ui.profile;

class SchoolSpinnerResetTask implements Runnable {
	final SelectSchoolActivity.SchoolLoadTask task;
	
	SchoolSpinnerResetTask(SelectSchoolActivity.SchoolLoadTask task){
		this.task = task;
	}
	
	@Override
	public void run() {
		task.activity.listView.setSelection(0);
	}

}
