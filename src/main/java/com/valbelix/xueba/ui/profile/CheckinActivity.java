/*
 * Runs the check-in screen, whose sync action starts up to two ExpSyncTask runs for the logged-in
 * user, one for each kind of pending data. Each task gets its own callback holding this activity.
 * The idle and success flags are the state shared with those callbacks, and finishSyncIfDone shows
 * a single result toast only once both idle flags are true.
 */
package com.valbelix.xueba.ui.profile;

import android.os.Bundle;
import android.view.View;

import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.task.ExpSyncTask;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.WebViewActivity;

public class CheckinActivity extends BaseBrightnessActivity {
	protected ExpSyncTask recordSyncTask;
	protected ExpSyncTask scoreSyncTask;
	
	/**
	 * Both start true so a task that never ran cannot hold up finishSyncIfDone; if only the record
	 * task runs, the result toast appears as soon as recordSyncIdle turns true again.
	 */
	boolean recordSyncIdle = true;
	boolean scoreSyncIdle = true;
	
	boolean recordSyncSucceeded = true;
	boolean scoreSyncSucceeded = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_checkin);
	}
	
	/**
	 * 积分规则
	 */
	public void shuoming(View view) {
		WebViewActivity.startUrl(this, BaseApi.buildUrl(this, "/page/exp"));
	}
	
	/**
	 * 与服务器同步积分
	 */
	public void sync(View v) {
		User user = AccountManager.getInstance(this).getUser();
		// Without a logged-in user or uid the sync does nothing and shows no message.
		if (user == null || user.uid == null)
			return;
		
		if (!NetworkUtils.isNetworkAvailable(this)) {
			ToastHelper.showToast(this, R.string.http_error_nonetwork);
			return;
		}
		
		//这里检查待提交的记录
		boolean isScoreSyncing = DaoProvider.getNoticeDao(this).hasPendingScore(user.uid);
		boolean isRecordSyncing = DaoProvider.getTaskDao(this).hasPendingRecords(user.uid);
		// The branches differ only in which tasks start: both when both kinds are pending, one
		// when one kind is, and the record task when neither is.
		if (isScoreSyncing && isRecordSyncing) {
			ToastHelper.showToast(this, R.string.item_rank_record_syncing);
			startRecordSync();
			startScoreSync();
		} else if (isScoreSyncing) {
			ToastHelper.showToast(this, R.string.item_rank_record_syncing);
			startScoreSync();
		} else if (isRecordSyncing) {
			ToastHelper.showToast(this, R.string.item_rank_record_syncing);
			startRecordSync();
		} else {
			ToastHelper.showToast(this, R.string.item_rank_record_syncing);
			startRecordSync();
		}
		
	}
	
	/**
	 * 执行打卡记录提交任务
	 */
	public void startRecordSync() {
		recordSyncTask = new ExpSyncTask(this);
		recordSyncTask.setCallback(new CheckinResultCallback(this));
		// Cleared before execute so finishSyncIfDone treats this task as running until the flag is
		// set again.
		recordSyncIdle = false;
		recordSyncTask.execute();
	}
	
	/**
	 * 执行积分查询任务
	 */
	public void startScoreSync() {
		scoreSyncTask = new ExpSyncTask(this);
		scoreSyncTask.setCallback(new CheckinSyncCallback(this));
		scoreSyncIdle = false;
		scoreSyncTask.execute();
	}
	
	/**
	 * 如果条件都空闲，则提交完成
	 */
	public void finishSyncIfDone() {
		//如果条件都空闲，则提交完成
		if (recordSyncIdle && scoreSyncIdle) {
			// Success is reported only when both flags are true; a single failed task gives the
			// error toast.
			if (scoreSyncSucceeded && recordSyncSucceeded) {
				ToastHelper.showToast(this, R.string.item_rank_record_sync_success);
			} else {
				ToastHelper.showToast(this, R.string.item_rank_record_sync_error);
			}
		}
	}
}
