/*
 * Shows the list of countdown lessons under a title bar with a back listener. A LessonListAdapter
 * built around this activity backs the list; it is refreshed on every resume and released on
 * destroy. A long press offers 删除 for real lessons. Deleting removes the row from the database,
 * clears the top_lesson pin if it pointed at that lesson, and cancels the alarm and notification
 * keyed by the lesson id plus 3000. formatDays and formatToday return labels whose number or word
 * is enlarged and highlighted.
 */
package com.valbelix.xueba.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.CountDownReceiver;
import com.valbelix.xueba.R;
import com.valbelix.xueba.db.DatabaseHelper;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.entity.Lesson;
import com.valbelix.xueba.view.TitleView;

/**
 * Activity倒计时列表
 *
 */
public class CountDownActivity extends BaseActivity {

	TitleView titleView;
	
	ListView lessonList;
	
	LessonListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_countdown);
		
		// 标题栏
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setBackListener(new CountDownTitleListener(this));
		
		// 列表
		lessonList = (ListView) findViewById(R.id.list);
		adapter = new LessonListAdapter(this, this);
		lessonList.setAdapter(adapter);
		lessonList.setOnItemClickListener(new LessonItemClickListener(this));
		registerForContextMenu(lessonList);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		adapter.release();
		adapter = null;
		lessonList = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up lessons that were added, edited or deleted while this
		// screen was hidden.
		adapter.refresh();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Menu positions count header rows, so subtracting the header count gives the adapter
		// index; with one header, list row 3 maps to lesson 2.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position - lessonList.getHeaderViewsCount();
		Lesson lesson = adapter.getLesson(position);
		// A null lesson or an id of -1 adds no menu item, so that row offers nothing to delete.
		if(lesson != null && lesson.id != -1) {
			menu.add(0, 1, 0, "删除");
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position - lessonList.getHeaderViewsCount();
		Lesson lesson = adapter.getLesson(position);
		if(lesson == null) {
			return super.onContextItemSelected(item);
		}
		switch(item.getItemId()) {
		case 1:
			DatabaseHelper.getInstance(this).deleteLesson(lesson);
			
			// 0 in top_lesson means no lesson is pinned, so deleting the pinned lesson resets the
			// pin to none.
			if(PreferenceHelper.getInstance(this).getLong("top_lesson", 0) == lesson.id)
				PreferenceHelper.getInstance(this).putLong("top_lesson", 0);
			
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// The request code and the CountDownReceiver intent must match the ones used when the
			// alarm was set; lesson 5 maps to 3005. FLAG_NO_CREATE returns null when no such
			// PendingIntent exists, so only an existing alarm is cancelled.
			PendingIntent pIntent = PendingIntent.getBroadcast(this, (int) lesson.id + 3000, 
					new Intent(this, CountDownReceiver.class), PendingIntent.FLAG_NO_CREATE);
			if(pIntent != null) {
				alarmManager.cancel(pIntent);
				pIntent.cancel();
			}
			
			// The notification uses the same id-plus-3000 number as the alarm.
			NotificationHelper.cancelNotification(this, (int) lesson.id + 3000);
			
			adapter.refresh();
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Uses the absolute value, so past and future counts read the same: -12 becomes "12天", with
	 * only the "12" enlarged to tv_textsize_30 and coloured text_highlight.
	 */
	public final SpannableStringBuilder formatDays(long days) {
		String value = String.valueOf(Math.abs(days));
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(value).append("天");
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_highlight));
		builder.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelOffset(R.dimen.tv_textsize_30)), 0, value.length(), SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
		builder.setSpan(colorSpan, 0, value.length(), SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
		return builder;
	}
	
	public final SpannableStringBuilder formatToday() {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append("今天");
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_highlight));
		// The span end of 2 covers both characters of 今天.
		builder.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelOffset(R.dimen.tv_textsize_30)), 0, 2, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
		builder.setSpan(colorSpan, 0, 2, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
		return builder;
	}

}
