/*
 * Shows the user's study record: summary figures, a bar chart of study minutes for the last seven
 * days, and a chart of study states for the current Sunday-to-Saturday week, all built in onCreate
 * from preferences and the task DAO. The two charts share one axis-tier routine that picks tick
 * labels from the largest value. Sharing runs in a fixed order: startShareImageTask shows a
 * progress dialog and runs ShareImageTask, which captures the scroll view under a header image and
 * saves it to sharePicPath. When the image is saved, the app chooser dialog opens, and shareTo
 * then sends that file together with text built from the cached counters.
 */
package com.valbelix.xueba.ui.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.AppListAdapter;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.config.StudyUtils;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.ShareInfo;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.BitmapUtils;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.PicUtils;
import com.valbelix.xueba.util.ShareUtils;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.view.TitleView;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

public class RecordActivity extends BaseBrightnessActivity {
	protected ScrollView scrollView;
	protected TextView totalDaysText, todayStudyTimeText, todayBeatText,
			totalStudyTimeText, chartDateText;
	/**
	 * Filled by updateStatistics and read again by shareTo, so the share text matches the figures
	 * on screen.
	 */
	int dayCount, todayStudySeconds, totalStudySeconds;
	protected TitleView titleView;
	
	// 分享
	protected AppListAdapter shareAdapter;
	/**
	 * Created in startShareImageTask and dismissed by the task in onShareImageReady.
	 */
	protected ProgressDialog progressDialog;
	/**
	 * Assigned only by createShareImage, so shareTo needs a successful image task first.
	 */
	private String sharePicPath = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView so that the theme attributes in the layout
		// resolve against it.
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_record);
		
		// 统计部分
		totalDaysText = (TextView) findViewById(R.id.total_study_days);
		todayStudyTimeText = (TextView) findViewById(R.id.today_study_time);
		todayBeatText = (TextView) findViewById(R.id.today_time_beat);
		totalStudyTimeText = (TextView) findViewById(R.id.total_study_time);
		chartDateText = (TextView) findViewById(R.id.chart_study_date);
		// 报表部分
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setOnRightClickListener(new RecordRefreshListener(this));
		// 按天统计
		LinearLayout chartLayout = (LinearLayout) findViewById(R.id.chart_show);
		// The same minute array feeds both the dataset and the renderer, so the bar values and the
		// axis tier agree.
		int[] weekMinutes = getWeekStudyMinutes();
		org.achartengine.b_2 chartView = org.achartengine.a_2.a(this, buildTimeDataset(weekMinutes),
				buildTimeRenderer(this, weekMinutes), org.achartengine.a.b_2.a_2.DEFAULT);
		// The height is a fixed ratio of the screen width; with 1080 px, 1080*618/1000 = 667 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				ToastHelper.getScreenWidth(this)*618/1000);
		params.leftMargin = -1;
		chartLayout.addView(chartView, params);
		// 统计数据更新
		updateStatistics();
		// The hint stays visible until recordMonth clears this preference, which defaults to true.
		if (PreferenceHelper.getInstance(this).getBoolean("record_detail_hint",
				true)) {
			findViewById(R.id.record_detail_hint).setVisibility(
					View.VISIBLE);
		}
		LinearLayout studyStateLayout = (LinearLayout) findViewById(R.id.chart_study_state);
		User user = getCurrentUser();
		// With Sunday as the first day, setting DAY_OF_WEEK to SUNDAY and zeroing the time gives
		// midnight at the start of the current week.
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		int startDate = (int) (calendar.getTimeInMillis() / 1000);
		// 一周的秒数
		int endDate = startDate + 604800;
		// The end label uses endDate minus 100 seconds, which falls on Saturday, so the range
		// reads Sunday~Saturday. Seconds are widened to long before multiplying by 1000 so the
		// product cannot overflow int.
		chartDateText.setText(String.format("本周学习状态（%s~%s）", 
				ToastHelper.formatTime("MM.dd", ((long) startDate) * 1000),
				ToastHelper.formatTime("MM.dd", ((long) (endDate - 100)) * 1000)));
		// Without a user or uid, an empty array is used and the chart is drawn with no points.
		int[] secondList = (user == null || user.uid == null) ? new int[0]
				: DaoProvider.getTaskDao(this).getStudyStates(
				user.uid, (long) startDate, (long) endDate);
		org.achartengine.b_2 chartView2 = org.achartengine.a_2.a(this, buildStateDataset(secondList),
				buildStateRenderer(this, secondList),
				org.achartengine.a.b_2.a_2.DEFAULT);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				ToastHelper.getScreenWidth(this)*570/1000);
		params2.leftMargin = -1;		
		// Inserted at child index 2 so the chart sits at that fixed position among the layout's
		// existing children.
		studyStateLayout.addView(chartView2, 2, params2);
		
		// 统一设置主题属性
		applyThemeAttributes();
		Analytics.onEvent(this, "view_record");
	}

	/**
	 * Clears the detail hint once, both the preference and the view, before opening the monthly
	 * record.
	 */
	public void recordMonth(View view) {
		if (PreferenceHelper.getInstance(this).getBoolean("record_detail_hint",
				true)) {
			PreferenceHelper.getInstance(this).putBoolean("record_detail_hint",
					false);
			findViewById(R.id.record_detail_hint).setVisibility(View.GONE);
		}
		startActivity(new Intent(this, RecordMonthActivity.class));
	}

	/**
	 * Study time under 60 seconds shows as no record. The rank lookup gets whole minutes, so 150
	 * seconds is passed as 2.
	 */
	private void updateStatistics() {
		dayCount = PreferenceHelper.getInstance(this).getInt("day_count",
				1);
		totalDaysText.setText(dayCount + "天");
		todayStudySeconds = AppUtils.countNextDayStudy(this);
		if (todayStudySeconds < 60) {
			todayStudyTimeText.setText("没有记录");
		} else {
			todayStudyTimeText.setText(TimeUtil.formatSecondsDuration(todayStudySeconds));
		}
		todayBeatText.setText(StudyUtils.getStudyRank(this,
				todayStudySeconds / 60) + "%的学霸");
		totalStudySeconds = PreferenceHelper.getInstance(this).getInt(
				"user_total_time", 0);
		if (totalStudySeconds < 60) {
			totalStudyTimeText.setText("没有记录");
		} else {
			totalStudyTimeText.setText(TimeUtil.formatSecondsDuration(totalStudySeconds));
		}
	}

	/**
	 * One series named for study time, with one point per array slot; slot 0 is six days ago and
	 * slot 6 is today.
	 */
	private org.achartengine.b.d_2 buildTimeDataset(int[] weekMinutes) {
		org.achartengine.b.d_2 dataset = new org.achartengine.b.d_2();
		org.achartengine.b.a_2 series = new org.achartengine.b.a_2("学习时间");
		for (int i = 0; i < weekMinutes.length; i++) {
			series.a(weekMinutes[i]);
		}
		dataset.a(series.a());
		return dataset;
	}

	/**
	 * Sets up a single red series style, then hands the renderer to applyWeekTimeStyle for layout
	 * and labels.
	 */
	public static org.achartengine.c.d_2 buildTimeRenderer(Context context,
			int[] weekMinutes) {
		org.achartengine.c.d_2 renderer = new org.achartengine.c.d_2();
		org.achartengine.c.c_2 r = new org.achartengine.c.c_2();
		r = new org.achartengine.c.c_2();
		r.a(context.getResources().getColor(R.color.bg_color_red));
		r.a(false);
		r.a(0.0F);
		renderer.a(r);
		return applyWeekTimeStyle(context, renderer, weekMinutes);
	}

	/**
	 * Text and background colors follow night mode; the other calls fix the chart's shared
	 * appearance.
	 */
	private static org.achartengine.c.d_2 applyWeekTimeStyle(
			Context context, org.achartengine.c.d_2 renderer, int[] weekMinutes) {
		int textColor;
		float textSize = context.getResources().getDimension(
				R.dimen.txt_chart);
		if (ThemeManager.getInstance(context).isNightMode()) {
			textColor = context.getResources().getColor(
					R.color.item_txt_color_night);
			renderer.s(context.getResources()
					.getColor(R.color.item_bg_color_default_night));
		} else {
			textColor = context.getResources().getColor(
					R.color.item_txt_color);
			renderer.s(Color.WHITE);
		}
		renderer.a(-0.5);
		renderer.b(8.0);
		renderer.e(0.5);
		renderer.c(0.0);
		renderer.d(10.0);
		renderer.p(0);
		renderer.d(false);
		renderer.d(0);
		renderer.r(0);
		renderer.e(false);
		renderer.c(true);
		renderer.w(textColor);
		renderer.a(0, textColor);
		renderer.a(Paint.Align.LEFT);
		renderer.c(textColor);
		renderer.a(textSize);
		renderer.a(false, false);
		renderer.b(false, false);
		renderer.a(false);
		renderer.b(0);
		int spaceWidth = (int) context.getResources().getDimension(
				R.dimen.margin_chart);
		renderer.a(new int[] {0, 0, spaceWidth, 0});
		renderer.f(false);
		// Y轴
		int maxTime = 0;
		for (int time : weekMinutes)
			maxTime = time > maxTime ? time : maxTime;
		applyMinuteAxisLabels(renderer, maxTime);
		// X轴
		long nowTime = TimeUtil.todayStartMillis()
				- 6 * 24 * 60 * 60 * 1000l + 10;
		// X index i gets the day-of-month and weekday for nowTime plus (i-1) days, so index 7
		// labels today.
		for (int i = 1; i <= 7; i++) {
			int index = i;
			long showTime = (index - 1) * 24 * 60 * 60 * 1000l
					+ nowTime;
			String lab = ToastHelper.formatTime("dd日\n", showTime)
					+ ToastHelper.getWeekDay(showTime);
			renderer.a(index, lab);
		}
		return renderer;
	}

	/**
	 * Bucket i covers [begin + i*86400, begin + (i+1)*86400), where begin is midnight six days
	 * before today.
	 */
	public int[] getWeekStudyMinutes() {
		int now = (int) (TimeUtil.todayStartMillis() / 1000);
		// 起始时间是六天前
		int begin = now - 6 * 24 * 60 * 60;
		int oneDay = 24 * 60 * 60;
		int[] weekTimes = new int[7];
		User user = getCurrentUser();
		for (int i = 0; i < weekTimes.length; i++) {
			if (user == null || user.uid == null) {
				weekTimes[i] = 0;
			} else {
				// Seconds are truncated to whole minutes; 150 seconds becomes 2. Each day makes a
				// separate DAO call.
				weekTimes[i] = DaoProvider.getTaskDao(this).countBetween(
						user.uid, i * oneDay + begin,
						(i + 1) * oneDay + begin) / 60;
			}
		}
		return weekTimes;
	}

	// 生成学习报表数据
	public org.achartengine.b.d_2 buildStateDataset(
			int[] secondList) {
		// Mirrors buildTimeDataset, with one point per entry of secondList in order.
		org.achartengine.b.d_2 dataset = new org.achartengine.b.d_2();
		org.achartengine.b.a_2 series = new org.achartengine.b.a_2("学习状态");
		for (int i = 0; i < secondList.length; i++) {
			series.a(secondList[i]);
		}
		dataset.a(series.a());
		return dataset;
	}

	// 生成表控件
	public static org.achartengine.c.d_2 buildStateRenderer(Context context, int[] secondList) {
		// Same series style as buildTimeRenderer; applyStudyStateStyle then sets the layout.
		org.achartengine.c.d_2 renderer = new org.achartengine.c.d_2();
		org.achartengine.c.c_2 r;
		r = new org.achartengine.c.c_2();
		r.a(context.getResources().getColor(R.color.bg_color_red));
		r.a(false);
		r.a(0.0F);
		renderer.a(r);
		return applyStudyStateStyle(context, renderer, secondList);
	}

	/**
	 * Same color and layout calls as applyWeekTimeStyle, except for 4.5 in place of 8.0 and a
	 * negated spacing value; no X labels are set here.
	 */
	private static org.achartengine.c.d_2 applyStudyStateStyle(Context context,
			org.achartengine.c.d_2 renderer, int[] secondList) {
		int textColor;
		float textSize = context.getResources().getDimension(
				R.dimen.txt_chart);
		if (ThemeManager.getInstance(context).isNightMode()) {
			textColor = context.getResources().getColor(
					R.color.item_txt_color_night);
			renderer.s(context.getResources()
					.getColor(R.color.item_bg_color_default_night));
		} else {
			textColor = context.getResources().getColor(
					R.color.item_txt_color);
			renderer.s(Color.WHITE);
		}
		renderer.a(-0.5);
		renderer.b(4.5);
		renderer.e(0.5);
		renderer.c(0.0);
		renderer.d(10.0);
		renderer.p(0);
		renderer.d(false);
		renderer.d(0);
		renderer.r(0);
		renderer.e(false);
		renderer.c(true);
		renderer.w(textColor);
		renderer.a(0, textColor);
		renderer.a(Paint.Align.LEFT);
		renderer.c(textColor);
		renderer.a(textSize);
		renderer.a(false, false);
		renderer.b(false, false);
		renderer.a(false);
		renderer.b(0);
		int spaceWidth = (int) context.getResources().getDimension(
				R.dimen.margin_chart);
		renderer.a(new int[] {0, 0, -spaceWidth, 0});
		renderer.f(false);

		// The largest list entry is passed as maxMinute to select the tick tier.
		int maxTime = 0;
		for (int time : secondList)
			maxTime = time > maxTime ? time : maxTime;
		applyMinuteAxisLabels(renderer, maxTime);
		return renderer;
	}
	
	/**
	 * Tiers are tested in ascending order, and the first bound at or above maxMinute wins. Each
	 * tier labels three to five ticks and passes the top tick plus a margin to the renderer. For
	 * example, 75 fails the 60 test and passes the 90 test, so it gets labels at 30, 60 and 90 and
	 * the value 100.0.
	 */
	private static void applyMinuteAxisLabels(org.achartengine.c.d_2 renderer,
			int maxMinute) {
		// Zero or negative values also land here, giving ticks at 5, 10 and 15.
		if (maxMinute <= 15) {
			renderer.b(5, " 5分钟");
			renderer.b(10, " 10分钟");
			renderer.b(15, " 15分钟");
			renderer.d(15.0 + 2);
		} else if (maxMinute <= 20) {
			renderer.b(5, " 5分钟");
			renderer.b(10, " 10分钟");
			renderer.b(15, " 15分钟");
			renderer.b(20, " 20分钟");
			renderer.d(20.0 + 3);
		} else if (maxMinute <= 30) {
			renderer.b(10, " 10分钟");
			renderer.b(20, " 20分钟");
			renderer.b(30, " 30分钟");
			renderer.d(30.0 + 3);
		} else if (maxMinute <= 40) {
			renderer.b(10, " 10分钟");
			renderer.b(20, " 20分钟");
			renderer.b(30, " 30分钟");
			renderer.b(40, " 40分钟");
			renderer.d(40.0 + 5);
		} else if (maxMinute <= 60) {
			renderer.b(15, " 15分钟");
			renderer.b(30, " 30分钟");
			renderer.b(45, " 45分钟");
			renderer.b(60, " 60分钟");
			renderer.d(60.0 + 10);
		} else if (maxMinute <= 90) {
			renderer.b(30, " 0.5小时");
			renderer.b(60, " 1小时");
			renderer.b(90, " 1.5小时");
			renderer.d(90.0 + 10);
		} else if (maxMinute <= 120) {
			renderer.b(30, " 0.5小时");
			renderer.b(60, " 1小时");
			renderer.b(90, " 1.5小时");
			renderer.b(120, " 2小时");
			renderer.d(120.0 + 10);
		} else if (maxMinute <= 180) {
			renderer.b(60, " 1小时");
			renderer.b(120, " 2小时");
			renderer.b(180, " 3小时");
			renderer.d(180.0 + 20);
		} else if (maxMinute <= 240) {
			renderer.b(60, " 1小时");
			renderer.b(120, " 2小时");
			renderer.b(180, " 3小时");
			renderer.b(240, " 4小时");
			renderer.d(240.0 + 30);
		} else if (maxMinute <= 300) {
			renderer.b(60, " 1小时");
			renderer.b(120, " 2小时");
			renderer.b(180, " 3小时");
			renderer.b(240, " 4小时");
			renderer.b(300, " 5小时");
			renderer.d(300.0 + 30);
		} else if (maxMinute <= 360) {
			renderer.b(120, " 2小时");
			renderer.b(240, " 4小时");
			renderer.b(360, " 6小时");
			renderer.d(360.0 + 40);
		} else if (maxMinute <= 480) {
			renderer.b(120, " 2小时");
			renderer.b(240, " 4小时");
			renderer.b(360, " 6小时");
			renderer.b(480, " 8小时");
			renderer.d(480.0 + 40);
		} else if (maxMinute <= 600) {
			renderer.b(120, " 2小时");
			renderer.b(240, " 4小时");
			renderer.b(360, " 6小时");
			renderer.b(480, " 8小时");
			renderer.b(600, " 10小时");
			renderer.d(600.0 + 60);
		} else if (maxMinute <= 720) {
			renderer.b(180, " 3小时");
			renderer.b(360, " 6小时");
			renderer.b(540, " 9小时");
			renderer.b(720, " 12小时");
			renderer.d(720.0 + 90);
		} else if (maxMinute <= 960) {
			renderer.b(240, " 4小时");
			renderer.b(480, " 8小时");
			renderer.b(720, " 12小时");
			renderer.b(960, " 16小时");
			renderer.d(960.0 + 120);
		} else if (maxMinute <= 1080) {
			renderer.b(300, " 5小时");
			renderer.b(600, " 10小时");
			renderer.b(900, " 15小时");
			renderer.b(1200, " 20小时");
			renderer.d(1200.0 + 120);
		} else if (maxMinute <= 1440) {
			renderer.b(360, " 6小时");
			renderer.b(720, " 12小时");
			renderer.b(1080, " 18小时");
			renderer.b(1440, " 24小时");
			renderer.d(1440.0 + 180);
		} else if (maxMinute <= 1800) {
			renderer.b(600, " 10小时");
			renderer.b(1200, " 20小时");
			renderer.b(1800, " 30小时");
			renderer.d(1800.0 + 200);
		} else if (maxMinute <= 2400) {
			renderer.b(600, " 10小时");
			renderer.b(1200, " 20小时");
			renderer.b(1800, " 30小时");
			renderer.b(2400, " 40小时");
			renderer.d(2400.0 + 300);
		} else if (maxMinute <= 3000) {
			renderer.b(600, " 10小时");
			renderer.b(1200, " 20小时");
			renderer.b(1800, " 30小时");
			renderer.b(2400, " 40小时");
			renderer.b(3000, " 50小时");
			renderer.d(3000.0 + 300);
		} else if (maxMinute <= 3600) {
			renderer.b(1200, " 20小时");
			renderer.b(2400, " 40小时");
			renderer.b(3600, " 60小时");
			renderer.d(3600.0 + 400);
		} else if (maxMinute <= 4800) {
			renderer.b(1200, " 20小时");
			renderer.b(2400, " 40小时");
			renderer.b(3600, " 60小时");
			renderer.b(4800, " 80小时");
			renderer.d(4800.0 + 600);
		} else if (maxMinute <= 5400) {
			renderer.b(1800, " 30小时");
			renderer.b(3600, " 60小时");
			renderer.b(5400, " 90小时");
			renderer.d(5400.0 + 600);
		} else if (maxMinute <= 7200) {
			renderer.b(1800, " 30小时");
			renderer.b(3600, " 60小时");
			renderer.b(5400, " 90小时");
			renderer.b(7200, " 120小时");
			renderer.d(7200.0 + 800);
		} else {
			renderer.b(3000, " 50小时");
			renderer.b(6000, " 100小时");
			renderer.b(9000, " 150小时");
			renderer.d(9000.0 + 1000);
		}
	}
	
	/**
	 * The adapter is built once and reused whenever the dialog reopens; item clicks go to
	 * RecordItemClickListener.
	 */
	public void showShareDialog() {
		if (shareAdapter == null) {
			shareAdapter = new AppListAdapter(this, true, true);
		}
		new AlertDialog.Builder(this).setTitle(R.string.item_setting_share)
				.setAdapter(shareAdapter, new RecordItemClickListener(this)).create().show();
	}
	
	/**
	 * Does nothing when external storage is unavailable. Any exception, such as a missing image,
	 * shows a share-failed toast.
	 */
	public void shareTo(Context context, AboutActivity.ShareTarget shareTarget) {
		try {
			if (FileUtils.isSdCardAvailable(context)) {
				// For this one package, the saved image is decoded and passed to ShareUtils, with
				// the boolean chosen by activity name. Other activities in that package send
				// nothing.
				if (shareTarget.packageName
						.equals("com.tencent.mm")) {
					Bitmap bitmap = BitmapFactory
							.decodeFile(sharePicPath);
					if (shareTarget.activityName
							.equals("com.tencent.mm.ui.tools.ShareImgUI")) {
						ShareUtils.shareImageToWeixin(context, bitmap,
								true);
					} else if (shareTarget.activityName
							.equals("com.tencent.mm.ui.tools.ShareToTimeLineUI")) {
						ShareUtils.shareImageToWeixin(context, bitmap,
								false);
					}
				} else {
					// An explicit component targets the chosen app directly, with no system
					// chooser.
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setComponent(new ComponentName(
							shareTarget.packageName,
							shareTarget.activityName));
					shareIntent.setType("image/*");
					String text= "";
					// A stored share record, if present, supplies the text. Otherwise the text is
					// built from the cached counters, with a different sentence when today's study
					// is under 60 seconds.
					ShareInfo shareInfo = ShareUtils.getShareRecord(this, -1,
							6);
					if (shareInfo == null) {
						if (todayStudySeconds < 60) {
							text = String.format(Locale.getDefault(), "#我要当学霸# 学习记录：今天没有学习，坚持学霸%d天，累计学习%s。",
									dayCount, TimeUtil.formatSecondsDuration(totalStudySeconds));
						} else {
							text = String.format(Locale.getDefault(), "#我要当学霸# 学习记录：今天学习%s，坚持学霸%d天，累计学习%s。",
									TimeUtil.formatSecondsDuration(todayStudySeconds), dayCount,
									TimeUtil.formatSecondsDuration(totalStudySeconds));
						}
						if (shareTarget.packageName.startsWith("com.sina")) {
							text += "http://studyapp.example/public/download";
						} else {
							text += "http://studyapp.example/public/download";
						}
					} else {
						text = shareInfo.shareContent;
					}
					
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, text);
					shareIntent.putExtra(Intent.EXTRA_TITLE, "学习记录");
					shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					// The image is attached as a file Uri built from sharePicPath.
					shareIntent.putExtra(Intent.EXTRA_STREAM,
							Uri.fromFile(new File(sharePicPath)));
					context.startActivity(shareIntent);
				}
			}
		} catch (Exception e) {
			ToastHelper.showToast(context, "分享失败");
		}
	}
	
	/**
	 * Nothing happens without external storage, because the image must be written to a file.
	 */
	public void startShareImageTask() {
		if (FileUtils.isSdCardAvailable(this)) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("正在加载...");
			progressDialog.setCancelable(true);
			DialogUtils.showDialog(progressDialog);
			new ShareImageTask(this).execute();
		}
	}
	
	/**
	 * An inner class, so it reads the activity's scrollView and resources and writes the
	 * activity's sharePicPath.
	 */
	class ShareImageTask extends ApiRequest {
		private Context context;

		public ShareImageTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground() {
			return createShareImage();
		}

		@Override
		protected void onPostExecute(Object result) {
			// The cast relies on doInBackground always returning the Boolean from
			// createShareImage.
			onShareImageReady((Boolean) result);
		}

		/**
		 * Returns false on a failed capture, an undecodable header, a missing cache directory or
		 * any exception. Returns true only after the image is written.
		 */
		protected Boolean createShareImage() {
			Bitmap contentBitmap;
			try {
				// The capture background matches the theme so the shared image has no transparent
				// areas.
				if (ThemeManager.getInstance(context).isNightMode()) {
					contentBitmap = PicUtils.captureScrollView(scrollView,
							getResources().getColor(R.color.bg_color_night));
				} else {
					contentBitmap = PicUtils.captureScrollView(scrollView,
							getResources().getColor(R.color.bg_color));
				}
				if (contentBitmap == null) {
					return false;
				}
				
				// The stream is closed in finally, even when decoding throws.
				InputStream headStream = getAssets().open("share_head.jpg");
				Bitmap bitmapHead;
				try {
					bitmapHead = BitmapFactory.decodeStream(headStream);
				} finally {
					headStream.close();
				}
				if (bitmapHead == null) {
					return false;
				}
				// 头图缩放到屏幕宽度
				float scaleWidth = (float) ToastHelper.getScreenWidth(context)
						/ bitmapHead.getWidth();
				// Uniform scaling to screen width keeps the aspect ratio; a 720 px header on a
				// 1080 px screen scales by 1.5 in both directions.
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleWidth);
				Bitmap bitmapHeadCompressed = Bitmap.createBitmap(bitmapHead, 0,
						0, bitmapHead.getWidth(), bitmapHead.getHeight(),
						matrix, true);
				// The scaled header goes above the captured content in one bitmap.
				Bitmap shareBitmap = PicUtils.concatBitmaps(bitmapHeadCompressed,
						contentBitmap);

				File shareDir = FileConfig.getImageCacheDir();
				if (shareDir == null) {
					return false;
				} else {
					// Uses a fixed file name, so each share overwrites the previous image.
					sharePicPath = new File(shareDir, "XuebaRecord.jpg")
							.getAbsolutePath();
					BitmapUtils.saveBitmapAsPng(shareBitmap, sharePicPath, 100);
					// The bitmaps are recycled only after the save, because saveBitmapAsPng still
					// reads shareBitmap.
					bitmapHeadCompressed.recycle();
					bitmapHead.recycle();
					contentBitmap.recycle();
					shareBitmap.recycle();
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		/**
		 * Runs on the result: dismisses the progress dialog, then opens the chooser or shows a
		 * failure toast.
		 */
		protected void onShareImageReady(Boolean result) {
			super.onPostExecute(result);
			DialogUtils.dismissDialog(progressDialog);
			if (result) {
				showShareDialog();
			} else {
				ToastHelper.showToast(context, "分享失败");
			}
			// The vertical scroll bar is re-enabled on both success and failure.
			scrollView.setVerticalScrollBarEnabled(true);
		}
	}
	
	/**
	 * 多种主题：背景色，统计栏与统计项的背景图，标题栏，分界线，字体颜色
	 */
	private void applyThemeAttributes() {
		// Each entry binds a view id to a theme attribute, and the built result is kept in
		// themeApplier.
		themeApplier = new ThemeBuilder(this)
				.backgroundColor(R.id.root, R.attr.page_background_color)
				.backgroundColor(R.id.title, R.attr.title_background_color)
				.backgroundColor(R.id.daily_study_time, R.attr.item_background_drawable)
				.backgroundColor(R.id.chart_study_state, R.attr.item_background_drawable)
				.textColor(R.id.tv_daily_study_time, R.attr.item_text_color)
				.backgroundColor(R.id.divide2, R.attr.dividing_line_color)
				.textColor(R.id.chart_study_date, R.attr.item_text_color)
				.backgroundColor(R.id.divide3,R.attr.dividing_line_color)
				.backgroundColor(R.id.top_item, R.attr.item_background_drawable)
				.textColor(R.id.daily_study , R.attr.item_text_color)
				.backgroundColor(R.id.divide1, R.attr.dividing_line_color)
				.textColor(R.id.beat , R.attr.item_text_color)
				.backgroundColor(R.id.bottom_item, R.attr.item_background_drawable)
				.textColor(R.id.tv_total_days , R.attr.item_text_color)
				.backgroundColor(R.id.divide4, R.attr.dividing_line_color)
				.textColor(R.id.tv_total_times, R.attr.item_text_color)
				.build();
	}
}
