/*
 * Runs a two-page guide before studying. Page 1 shows FragmentStudyMode and page 2 shows
 * FragmentWhiteList, and currentPage decides what back, left and right do. On page 2 the right
 * button starts the session type given by TomatoSelection.getLastSelection and stores
 * "boolean_show_study_setting" as true. Each start method does the same steps: it builds a
 * MonitorTask with times in epoch seconds, sets status 6, starts StudyDetectService and stops
 * MonitorService. It then opens StudyingActivity with the task, broadcasts STUDY_START, logs an
 * analytics event and finishes.
 */
package com.valbelix.xueba.ui.study;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.entity.StudyMode;
import com.valbelix.xueba.entity.TomatoSelection;
import com.valbelix.xueba.service.MonitorService;
import com.valbelix.xueba.service.StudyDetectService;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.view.TitleView;

import java.util.HashMap;

public class StudyGuideActivity extends BaseFragmentActivity {
	protected TitleView titleView;
	/**
	 * 1 is the mode page and 2 the whitelist page; only showModeFragment and showWhiteListFragment
	 * change it.
	 */
	protected int currentPage = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_guide);
		
		titleView = (TitleView) findViewById(R.id.title);
		
		titleView.setOnLeftClickListener(new StudyGuideClickListener(this));
		titleView.setOnRightClickListener(new StudyGuideFragmentClickListener(this));
		
		showModeFragment();
	}
	
	@Override
	public void onBackPressed() {
		// On page 2, back returns to the mode page instead of closing the guide.
		if(currentPage == 1) {
			finish();
		}else {
			showModeFragment();
		}
	}
	
	public void onLeftClick() {
		if(currentPage == 1) {
			finish();
		}else {
			showModeFragment();
		}
	}
	
	public void onRightClick() {
		if(currentPage == 1) {
			showWhiteListFragment();
		}else {
			// 0 starts startTomatoStudy, 1 starts startQuickStudy, and any other value starts
			// startFreeStudy.
			int lastSelection = TomatoSelection.getLastSelection(this);
			if(lastSelection == 0) {
				startTomatoStudy();
			}else if(lastSelection == 1) {
				startQuickStudy();
			}else {
				startFreeStudy();
			}
			// 关闭引导
			PreferenceHelper.getInstance(this).putBoolean("boolean_show_study_setting", true);
		}
	}
	
	public void showModeFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentStudyMode fragmentStudyMode = new FragmentStudyMode();
		// Tells the fragment it is shown inside the guide.
		fragmentStudyMode.studyGuideEnabled = true;
		fm.beginTransaction().replace(R.id.content, fragmentStudyMode).commit();
		
		titleView.rightButton.setVisibility(View.INVISIBLE);
		
		currentPage = 1;
	}
	
	public void showWhiteListFragment() {
		// With mode -1 the guide stays on page 1 and only shows a toast.
		if(StudyMode.getStudyMode(this) == -1) {
			ToastHelper.show(this, R.string.mode_study_none);
		}else {
			FragmentManager fm = getSupportFragmentManager();
			FragmentWhiteList fragmentWhiteList = new FragmentWhiteList();
			fragmentWhiteList.guideEnabled = true;
			fm.beginTransaction().replace(R.id.content, fragmentWhiteList).commit();
			
			titleView.rightButton.setVisibility(View.VISIBLE);
			titleView.rightButton.setImageResource(R.drawable.ic_menu_add);
			
			currentPage = 2;
		}
	}
	
	public void startQuickStudy() {
		// Current time in whole seconds, narrowed to int for the task fields.
		int curTime = (int) (ToastHelper.currentTimeMillis()/1000);
		log.debug(curTime);
		MonitorTask task = new MonitorTask();
		task.startTime = curTime;
		// Defaults to 25*60 = 1500 seconds, so with no saved value endTime is startTime + 1500.
		task.timeOffset = PreferenceHelper.getInstance(this).getInt("tomato_study_time", 25*60);
		task.endTime = task.startTime + task.timeOffset;
		task.tomatoNumber = 1;
		task.type = 2;
		task.finished = false;
		
		AppStatus.setStatus(this, 6);
		StudyDetectService.start(this, task);
		MonitorService.requestStop(this);
		
		Intent intent = new Intent(this, StudyingActivity.class);
		IntentExtras.putParcelable(intent, "extra_task", task);
		startActivity(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.valbelix.xueba.action.br.STUDY_START"));
		
		// 统计用户使用的学习方法
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", "番茄学习法");
		Analytics.onEvent(this, "study", map);
		
		finish();
	}
	
	public void startTomatoStudy() {
		// Expects two integers joined by a colon; the default "1:0" gives (1*60+0)*60 = 3600
		// seconds. A value without a colon or with non-numeric parts makes the parsing below
		// throw.
		String timeStudy = PreferenceHelper.getInstance(this).getString("study_set_time", "1:0");
		String[] times = timeStudy.split(":");
		int hour = Integer.valueOf(times[0]);
		int minute = Integer.valueOf(times[1]);
		
		int curTime = (int) (ToastHelper.currentTimeMillis()/1000);
		MonitorTask task = new MonitorTask();
		task.startTime = curTime;
		task.timeOffset = (hour * 60 + minute) * 60;
		task.endTime = task.startTime + task.timeOffset;
		task.type = 1;
		task.finished = false;
		
		AppStatus.setStatus(this, 6);
		StudyDetectService.start(this, task);
		// 关闭检测服务
		MonitorService.requestStop(this);

		Intent intent = new Intent(this, StudyingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		IntentExtras.putParcelable(intent, "extra_task", task);
		startActivity(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.valbelix.xueba.action.br.STUDY_START"));
		
		// 统计用户使用的学习方法
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", "正常的学习");
		Analytics.onEvent(this, "study", map);
		
		finish();
	}
	
	public void startFreeStudy() {
		int curTime = (int) (ToastHelper.currentTimeMillis()/1000);
		MonitorTask task = new MonitorTask();
		task.startTime = curTime;
		// 28800 seconds is an 8-hour window; notified starts as true.
		task.endTime = task.startTime + 28800;
		task.type = 4;
		task.finished = false;
		task.notified = true;
		
		AppStatus.setStatus(this, 6);
		StudyDetectService.start(this, task);
		// 关闭检测服务
		MonitorService.requestStop(this);
		
		Intent intent = new Intent(this, StudyingActivity.class);
		IntentExtras.putParcelable(intent, "extra_task", task);
		startActivity(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.valbelix.xueba.action.br.STUDY_START"));
		
		// 统计用户使用的学习方法
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", "自由学习");
		Analytics.onEvent(this, "study", map);
		
		finish();
	}
}
