/*
 * Charts the current user's per-day totals for the last 30 days and lets the screen be shared as
 * an image. onCreate takes the daily values from getDailyMinutes, uses their maximum to pick the
 * scale in setupLabels, and builds the chart from buildDataset and buildRenderer. Sharing depends
 * on shared state: shareChart saves a capture of the root view and stores its path in imagePath,
 * then opens the app list, and shareToApp reads imagePath for both its bitmap and its attached
 * file, so shareChart has to run before shareToApp.
 */
package com.valbelix.xueba.ui.profile;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.AppListAdapter;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.ShareInfo;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.BitmapUtils;
import com.valbelix.xueba.util.PicUtils;
import com.valbelix.xueba.util.ShareUtils;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.view.TitleView;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class RecordMonthActivity extends BaseBrightnessActivity {	
	/**
	 * Null until shareChart saves a capture.
	 */
	private String imagePath = null;
	float textSize;
	int textColor;

	protected TitleView titleView;

	protected LinearLayout chartContainer;
	protected AppListAdapter shareAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_record_month);
		
		titleView = (TitleView) findViewById(R.id.title);
		
		// Read once here and reused by setupRenderer for the chart text.
		textSize = getResources().getDimension(R.dimen.txt_chart);
		textColor = getResources().getColor(R.color.item_txt_color);
		chartContainer = (LinearLayout) findViewById(R.id.chart_show);
		
		// Starts at 0, so with no data every entry is 0 and setupLabels takes its smallest bucket.
		int maxMinutes = 0;
		int minutes[] = getDailyMinutes();
		for (int i = 0; i < minutes.length; i++) {
			if (maxMinutes < minutes[i]) {
				maxMinutes = minutes[i];
			}
		}
		// Built only after the maximum is known, since buildRenderer needs it for the scale.
		org.achartengine.b_2 chartView = org.achartengine.a_2.a(this, buildDataset(minutes),
				buildRenderer(maxMinutes));
		chartContainer.addView(chartView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	
		titleView.setOnRightClickListener(new RecordMonthRefreshListener(this));
		Analytics.onEvent(this, "view_record_month");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private org.achartengine.b.d_2 buildDataset(int[] minutes) {
		org.achartengine.b.d_2 dataset = new org.achartengine.b.d_2();
		org.achartengine.b.e series = new org.achartengine.b.e("学习时间");
		for (int i = 0; i < minutes.length; i++) {
			// Day i sits at x = 2 + i, so the 30 days occupy x 2 through 31.
			series.a(2 + i, minutes[i]);
		}
		dataset.a(series);
		return dataset;
	}

	public org.achartengine.c.d_2 buildRenderer(int maxMinutes) {
		org.achartengine.c.d_2 renderer = new org.achartengine.c.d_2();
		org.achartengine.c.e seriesRenderer = new org.achartengine.c.e();

		seriesRenderer.a(getResources().getColor(R.color.bg_color_red));
		seriesRenderer.c(ToastHelper.dipToPx(this, 2.0f));
		seriesRenderer.a(false);
		seriesRenderer.a(0.0f);
		seriesRenderer.b(3.0f);
		seriesRenderer.a(org.achartengine.a.e.CIRCLE);

		renderer.a(seriesRenderer);

		setupRenderer(renderer, maxMinutes);

		return renderer;
	}

	private void setupRenderer(org.achartengine.c.d_2 renderer, int maxMinutes) {
		renderer.a(0.0);
		renderer.b(33.0);
		renderer.a(Paint.Align.LEFT);
		renderer.b(true);
		renderer.c(0.0);
		renderer.p(0);
		renderer.r(0);
		renderer.e(false);
		renderer.c(true);
		renderer.d(textSize);
		renderer.b(textSize);
		renderer.w(textColor);
		renderer.g(false);
		renderer.a(0, textColor);
		renderer.c(textColor);
		renderer.a(textSize);
		renderer.d(false);
		renderer.d(0);
		renderer.a(true);
		renderer.s(Color.WHITE);
		renderer.a(false, false);
		renderer.b(false, false);
		renderer.a(new int[] { 0, 0, 0, 0 });
		renderer.f(false);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// x 2 is paired with the date 29 days back (day index 0), x 16 with 15 days back (index
		// 14) and x 31 with now (index 29), the same days getDailyMinutes puts at those positions.
		renderer.a(2.0,
				ToastHelper.formatTime("MM月dd日",
						calendar.getTimeInMillis() - 29L * 86400000L));
		renderer.a(16.0,
				ToastHelper.formatTime("MM月dd日",
						calendar.getTimeInMillis() - 86400000L * 15L));
		renderer.a(31.0,
				ToastHelper.formatTime("MM月dd日",
						calendar.getTimeInMillis()));

		setupLabels(renderer, maxMinutes);
	}

	/**
	 * Takes the first bucket whose bound maxMinutes does not exceed, passes that bucket's tick
	 * values with minute (分钟) or hour (小时) labels, then a value above the top tick to d. For
	 * example 45 fails <=40 and matches <=60, giving 15, 30, 45 and 60 minutes and 70.0; from the
	 * <=90 bucket up the labels are in hours, and anything over 1440 lands in the last branch.
	 */
	public void setupLabels(org.achartengine.c.d_2 renderer, int maxMinutes) {
		if (maxMinutes <= 15) {
			renderer.b(5.0, " 5分钟");
			renderer.b(10.0, " 10分钟");
			renderer.b(15.0, " 15分钟");
			renderer.d(17.0);
		} else if (maxMinutes <= 20) {
			renderer.b(5.0, " 5分钟");
			renderer.b(10.0, " 10分钟");
			renderer.b(15.0, " 15分钟");
			renderer.b(20.0, " 20分钟");
			renderer.d(23.0);
		} else if (maxMinutes <= 30) {
			renderer.b(10.0, " 10分钟");
			renderer.b(20.0, " 20分钟");
			renderer.b(30.0, " 30分钟");
			renderer.d(33.0);
		} else if (maxMinutes <= 40) {
			renderer.b(10.0, " 10分钟");
			renderer.b(20.0, " 20分钟");
			renderer.b(30.0, " 30分钟");
			renderer.b(40.0, " 40分钟");
			renderer.d(45.0);
		} else if (maxMinutes <= 60) {
			renderer.b(15.0, " 15分钟");
			renderer.b(30.0, " 30分钟");
			renderer.b(45.0, " 45分钟");
			renderer.b(60.0, " 60分钟");
			renderer.d(70.0);
		} else if (maxMinutes <= 90) {
			renderer.b(30.0, " 0.5小时");
			renderer.b(60.0, " 1小时");
			renderer.b(90.0, " 1.5小时");
			renderer.d(100.0);
		} else if (maxMinutes <= 120) {
			renderer.b(30.0, " 0.5小时");
			renderer.b(60.0, " 1小时");
			renderer.b(90.0, " 1.5小时");
			renderer.b(120.0, " 2小时");
			renderer.d(130.0);
		} else if (maxMinutes <= 180) {
			renderer.b(60.0, " 1小时");
			renderer.b(120.0, " 2小时");
			renderer.b(180.0, " 3小时");
			renderer.d(200.0);
		} else if (maxMinutes <= 240) {
			renderer.b(60.0, " 1小时");
			renderer.b(120.0, " 2小时");
			renderer.b(180.0, " 3小时");
			renderer.b(240.0, " 4小时");
			renderer.d(270.0);
		} else if (maxMinutes <= 300) {
			renderer.b(60.0, " 1小时");
			renderer.b(120.0, " 2小时");
			renderer.b(180.0, " 3小时");
			renderer.b(240.0, " 4小时");
			renderer.b(300.0, " 5小时");
			renderer.d(330.0);
		} else if (maxMinutes <= 360) {
			renderer.b(120.0, " 2小时");
			renderer.b(240.0, " 4小时");
			renderer.b(360.0, " 6小时");
			renderer.d(400.0);
		} else if (maxMinutes <= 480) {
			renderer.b(120.0, " 2小时");
			renderer.b(240.0, " 4小时");
			renderer.b(360.0, " 6小时");
			renderer.b(480.0, " 8小时");
			renderer.d(520.0);
		} else if (maxMinutes <= 600) {
			renderer.b(120.0, " 2小时");
			renderer.b(240.0, " 4小时");
			renderer.b(360.0, " 6小时");
			renderer.b(480.0, " 8小时");
			renderer.b(600.0, " 10小时");
			renderer.d(660.0);
		} else if (maxMinutes <= 720) {
			renderer.b(180.0, " 3小时");
			renderer.b(360.0, " 6小时");
			renderer.b(540.0, " 9小时");
			renderer.b(720.0, " 12小时");
			renderer.d(810.0);
		} else if (maxMinutes <= 960) {
			renderer.b(240.0, " 4小时");
			renderer.b(480.0, " 8小时");
			renderer.b(720.0, " 12小时");
			renderer.b(960.0, " 16小时");
			renderer.d(1080.0);
		} else if (maxMinutes <= 1080) {
			renderer.b(300.0, " 5小时");
			renderer.b(600.0, " 10小时");
			renderer.b(900.0, " 15小时");
			renderer.b(1200.0, " 20小时");
			renderer.d(1320.0);
		} else if (maxMinutes <= 1440) {
			renderer.b(360.0, " 6小时");
			renderer.b(720.0, " 12小时");
			renderer.b(1080.0, " 18小时");
			renderer.b(1440.0, " 24小时");
			renderer.d(1620.0);
		} else {
			renderer.b(600.0, " 10小时");
			renderer.b(1200.0, " 20小时");
			renderer.b(1800.0, " 30小时");
			renderer.d(2000.0);
		}
	}

	/**
	 * 前30天的日学习量
	 */
	public int[] getDailyMinutes() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Midnight today in epoch seconds moved back 29 days, so window i covers [startSec +
		// i*86400, startSec + (i+1)*86400) and i = 29 is today.
		int startSec = (int) (calendar.getTimeInMillis() / 1000) - 29 * 86400;
		int[] minutes = new int[30];
		User user = getCurrentUser();
		for (int i = 0; i < minutes.length; i++) {
			// Without a user or uid every day stays 0 and the DAO is never queried.
			if(user == null || user.uid == null) {
				minutes[i] = 0;
				continue;
			}
			// Integer division truncates: a count of 150 gives 2.
			minutes[i] = DaoProvider.getTaskDao(this).countBetween(
					user.uid,
					startSec + i * 86400,
					startSec + (i + 1) * 86400) / 60;
		}
		return minutes;
	}
	
	public void showShareDialog() {
		// Created on first use and reused by later dialogs.
		if (shareAdapter == null) {
			shareAdapter = new AppListAdapter(this, true, true);
		}
		
		AlertDialog dialog = new AlertDialog.Builder(this)
	    .setTitle(R.string.item_setting_share)
	    .setAdapter(shareAdapter, new RecordMonthItemClickListener(this))
	    .create();
		dialog.show();
	}
	
	public void shareToApp(Context context, AboutActivity.ShareTarget shareTarget) {
		try {
			// Without storage it returns quietly, with no toast.
			if(!FileUtils.isStorageAvailable(context)) {
				return;
			}
			
			// This package is given the decoded bitmap instead of an intent; the activity name
			// picks the boolean flag, and any other activity name sends nothing.
			if (shareTarget.packageName.equals("com.tencent.mm")) {
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				if (shareTarget.activityName.equals("com.tencent.mm.ui.tools.ShareImgUI")) {
					ShareUtils.shareImageToWeixin(context, bitmap, true);
				} else if (shareTarget.activityName.equals("com.tencent.mm.ui.tools.ShareToTimeLineUI")) {
					ShareUtils.shareImageToWeixin(context, bitmap, false);
				}
			} else {
				// Other targets get an ACTION_SEND intent addressed to the exact component,
				// carrying the text and the saved image file.
				int dayCount = PreferenceHelper.getInstance(this).getInt("day_count", 1);
				int todayStudyTime = AppUtils.countNextDayStudy(this);
				int totalStudyTime = PreferenceHelper.getInstance(this).getInt("user_total_time", 0);
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setComponent(new ComponentName(shareTarget.packageName, shareTarget.activityName));
				intent.setType("image/*");
				
				String shareContent = null;
				// A stored share record, when one exists, replaces the text built below.
				ShareInfo shareInfo = ShareUtils.getShareRecord(this, -1, 6);
				if(shareInfo == null) {
					// Below 60 from countNextDayStudy, the template without today's time is used;
					// otherwise today's time is formatted in. Either way the download link is
					// appended.
					if (todayStudyTime < 60) {
						shareContent = String.format(Locale.getDefault(),
								"#\u6211\u8981\u5f53\u5b66\u9738# \u5b66\u4e60\u8bb0\u5f55\uff1a\u4eca\u5929\u6ca1\u6709\u5b66\u4e60\uff0c\u575a\u6301\u5b66\u9738%d\u5929\uff0c\u7d2f\u8ba1\u5b66\u4e60%s\u3002", 
								dayCount, TimeUtil.formatMinutesChinese(totalStudyTime));
					} else {
						shareContent = String.format(Locale.getDefault(),
								"#\u6211\u8981\u5f53\u5b66\u9738# \u5b66\u4e60\u8bb0\u5f55\uff1a\u4eca\u5929\u5b66\u4e60%s\uff0c\u575a\u6301\u5b66\u9738%d\u5929\uff0c\u7d2f\u8ba1\u5b66\u4e60%s\u3002", 
								TimeUtil.formatMinutesChinese(todayStudyTime),
								dayCount, TimeUtil.formatMinutesChinese(totalStudyTime));
					}
					if(shareTarget.packageName.startsWith("com.sina")) {
						shareContent += "http://studyapp.example/public/download";
					} else {
						shareContent += "http://studyapp.example/public/download";
					}
				} else {
					shareContent = shareInfo.shareContent;
				}
				
				intent.putExtra(Intent.EXTRA_SUBJECT, shareContent);
				intent.putExtra(Intent.EXTRA_TITLE, "学习记录");
				intent.putExtra(Intent.EXTRA_TEXT, shareContent);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));     
				context.startActivity(intent);
			}
		} catch (Exception e) {
			// Any exception above, such as startActivity not finding the component, ends here with
			// a failure toast.
			ToastHelper.showToast(context, "分享失败");
			
		}
	}
		
	public void shareChart() {
		if(!FileUtils.isStorageAvailable(this)) {
			return;
		}
		
		// Captures the whole root view, not only the chart.
		Bitmap bitmap = PicUtils.captureView(findViewById(R.id.root));
		if (bitmap == null) {
			ToastHelper.showToast(this, "分享失败");
		} else {
			// With no cache directory nothing is saved and no dialog opens.
			File file = FileConfig.getImageCacheDir();
			if (file != null) {
				// Set before the save and the dialog so the later share step reads this file.
				imagePath = new File(file, "RecordMonth.jpg").getAbsolutePath();
				BitmapUtils.saveBitmapAsPng(bitmap, imagePath, 100);
				showShareDialog();
			}
		}
	}

}
