/*
 * Acts as the launch screen. On first launch it checks the package name and signing-certificate
 * digest, and stops behind a download prompt if they don't match. Otherwise it either shows a
 * splash image (a cached downloaded ad or the bundled logo) or routes at once. Routing lives in
 * dispatchStatus, which reads the stored app status and opens the screen for that state, resetting
 * the status to 1 when the saved data no longer fits. A Handler driven by this activity controls
 * timing: message 2 starts background alarm and data work 500 ms after the splash appears, and
 * message 1 ends the splash.
 */
package com.valbelix.xueba.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.QqShareManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.entity.SplashInfo;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.task.WhitelistTask;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.util.ShortcutUtils;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.util.UrlRouter;
import com.valbelix.xueba.service.QZoneFailedService;
import com.valbelix.xueba.service.StudyDetectService;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.ui.login.LoginActivity;
import com.valbelix.xueba.ui.study.NotifActivity;
import com.valbelix.xueba.ui.study.StudyFailedActivity;
import com.valbelix.xueba.ui.study.StudyingActivity;
import com.valbelix.xueba.ui.tools.GetUpAlarmingActivity;
import com.valbelix.xueba.ui.tools.SleepAlarmingActivity;
import com.valbelix.xueba.ui.tools.SleepFailedActivity;
import com.valbelix.xueba.ui.tools.SleepingActivity;
import com.selrotor.Drizzle;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;

public class SplashActivity extends BaseBrightnessActivity implements Handler.Callback{
	/**
	 * Created in onCreate only after the package check passes, so it stays null while the mismatch
	 * dialog is shown; splashIgnore guards for that.
	 */
	private Handler handler;
	
	/**
	 * Set when a tapped ad routed the user elsewhere; onResume consumes it once to continue
	 * routing when the user comes back.
	 */
	private boolean adClicked = false;
	/**
	 * Kept as a field so onDestroy can recycle the decoded ad image; stays null when the bundled
	 * logo is used.
	 */
	private Bitmap adBitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ShareSDK.initSDK(this);
		MobclickAgent.updateOnlineConfig(this);
		
		// The check runs on every launch until it passes once; that result is cached in
		// preferences so later launches skip the certificate hash. A failing check returns early
		// with the dialog open and no handler.
		if(!PreferenceHelper.getInstance(this).getBoolean("boolean_offical", false)) {
			HashMap<String, String> map = new HashMap<String, String>();
			if(!isOfficial()) {
				map.put("offcial", "否");
				Analytics.onEvent(this, "check_offcial", map);
				return;
			}
			map.put("offcial", "是");
			Analytics.onEvent(this, "check_offcial", map);
			PreferenceHelper.getInstance(this).putBoolean("boolean_offical", true);
		}
		
		// Adds the home-screen shortcut on each launch while this preference flag is still false.
		if(!PreferenceHelper.getInstance(this).getBoolean("boolean_create_shortcut", false)) {
			ShortcutUtils.addAppShortcut(this);
		}
		
		handler = new Handler(this);
		
		// 3 is the default when the extra is absent; only that value together with status 1 can
		// show the splash.
		int msgStart = getIntent().getIntExtra("extra_data_msg", 3);
		boolean isNewDay = false;
		int appStatus = AppStatus.getStatus(this);
		
		long lastSplashTime = PreferenceHelper.getInstance(this).getLong("last_time_splash", 0L);
		// A stored time of 0 (never shown) or a time on another day marks a new day, which forces
		// the splash even if this process already showed it.
		if(!TimeUtil.isSameDay(System.currentTimeMillis(), lastSplashTime)) {
			isNewDay = true;
		}
		
		// Example: a plain launch (no extra, status 1) shows the splash if this process hasn't
		// shown it or the day changed. Any other status, or a launch with a different msgStart,
		// routes immediately.
		if(3 == msgStart && appStatus == 1) {
			if(!getXuebaApplication().isSplashShown() || isNewDay) {
				this.logger.debug("splash");
				showSplash();
			}
			else {
				dispatchStatus(msgStart);
			}
		}
		else {
			dispatchStatus(msgStart);
		}
		
		WhitelistTask.checkWhitelist(this);
		Drizzle.start(this);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// The flag is cleared before dispatching so a later resume does not route a second time.
		if(adClicked) {
			adClicked = false;
			dispatchStatus(3);
		}
	}
	
	// Passes only for the known package names signed with the expected certificate
	private boolean isOfficial() {
		// Other package names fail without hashing. A null digest, returned when the lookup or
		// hashing throws, counts as passing.
		if("com.valbelix.xueba".equals(getPackageName()) || "com.valbelix.iamxueba".equals(getPackageName())) {
			String md5 = getSignatureMd5();
			if(md5 == null || "6f5e3983973a28cc56db3d7d96f14013".equals(md5)) return true;
		}
		
		// On failure the splash layout stays visible behind a two-button dialog whose choices are
		// handled by SplashCallback.
		setContentView(R.layout.activity_splash);
		DialogUtils.showTwoButtonHintRes(this, 
				R.string.btn_download_offcial, R.string.btn_cancel, R.string.dialog_title_hint, 
				R.string.version_splash_copyright, new SplashCallback(this));
		return false;
	}
	
	/**
	 * If no app handles the market intent and starting it throws, falls back to the website.
	 */
	public void openMarket() {
		try {
			Uri uri = Uri.parse("market://details?id=com.valbelix.xueba");
			Intent intent = new Intent();
			intent.setData(uri);
			startActivity(intent);
		}
		catch(Exception e) {
			openWebsite();
		}
	}
	
	/**
	 * If no app can view the web address either, the user only gets a toast.
	 */
	public void openWebsite() {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.studyhub.example"));
			startActivity(intent);
		}
		catch(Exception e){
			ToastHelper.show(this, "没有安装下载工具");
		}
	}
	
    /**
     * Hashes the first signing certificate with MD5 and renders it as lowercase hex, two
     * characters per byte; returns null if anything throws.
     */
    public String getSignatureMd5(){
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			byte[] rawCertificate = packageInfo.signatures[0].toByteArray();
			MessageDigest md = MessageDigest.getInstance("md5");
			if(md != null) {
				md.update(rawCertificate);
				byte[] mdDigest = md.digest();
				StringBuilder md5 = new StringBuilder();
				for(int i = 0; i < mdDigest.length; i ++) {
					// OR-ing with 0x100 forces three hex digits so substring(1, 3) keeps a leading
					// zero: byte 0x0a becomes 0x10a, "10a", then "0a".
					md5.append(Integer.toHexString((0xFF & mdDigest[i]) | 0x100).substring(1, 3));
				}
				this.logger.debug(md5.toString());
				return md5.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }
	
	/**
	 * True only when the account session is valid and the share platform matching the user's type
	 * (2, 1 or 3) still holds a valid login; any other type gives false.
	 */
	@SuppressWarnings("deprecation")
	public boolean isShareLoggedIn(){

		if(AccountManager.getInstance(this).isSessionValid()) {
			int accountId = getCurrentUser().getType();
			if(2 == accountId) {
				if(ShareSDK.getPlatform(this, SinaWeibo.NAME).isValid()){
					return true;
				}
			}
			else if(1 == accountId) {
				if(ShareSDK.getPlatform(this, Renren.NAME).isValid()){
					return true;
				}
			}
			else if(3 == accountId) {
				if(QqShareManager.getInstance(this).isSessionValid()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Marks the splash shown for this process, schedules start-up work (message 2) after 500 ms
	 * and records today as the last splash day. It then shows the first cached ad that decodes, or
	 * else the bundled logo. An ad stays 3 s and the logo 1.5 s before message 1 routes onward.
	 */
	public void showSplash() {
		getXuebaApplication().markSplashShown();
		Message createAlarmMsg = new Message();
		createAlarmMsg.what = 2;
		handler.sendMessageDelayed(createAlarmMsg, 500L);
		
		setContentView(R.layout.activity_splash);
		
		PreferenceHelper.getInstance(this).putLong("last_time_splash", System.currentTimeMillis());
		boolean adShow = false;
		if(FileUtils.isExternalStorageAvailable()) {
			File splashDirs = FileConfig.getDownloadFolder();
			if(splashDirs != null) {
				// List order decides which ad is shown; the loop stops at the first file that is
				// valid and decodes.
				List<SplashInfo> splishList = DaoProvider.getUserDao(this).loadCurrentSplashScreens();
				for(SplashInfo info : splishList) {
					// Cached images are looked up by a hash of the ad URL, so the downloader must
					// name files the same way.
					File splashFile = new File(splashDirs, ToastHelper.hashName(info.url));
					if(FileUtils.isFileValid(splashFile)) {
						adBitmap = BitmapFactory.decodeFile(splashFile.getAbsolutePath());
						if(adBitmap != null) {
							adShow = true;
							findViewById(R.id.splash_ad_layout).setVisibility(View.VISIBLE);
							ImageView ivSplash = (ImageView) findViewById(R.id.splash_screen_ad);
							ivSplash.setImageBitmap(adBitmap);
							// The tag carries the ad info to router(), which reads the route from
							// it.
							ivSplash.setTag(info);
							
							Message latencyMsg = new Message();
							latencyMsg.what = 1;
							handler.sendMessageDelayed(latencyMsg, 3 * 1000);
							
							HashMap<String, String> attrs = new HashMap<String, String>();
							attrs.put("splash_id", String.valueOf(info.splashId));
							Analytics.onEvent(this, "splash_screen", attrs);
							break;
						}
					}
				}
			}
		}
		
		// Reached when storage is unavailable, there is no download folder, there are no ads, or
		// none decode.
		if(!adShow) {
			findViewById(R.id.splash_ad_layout).setVisibility(View.GONE);
			ImageView ivSplash = (ImageView) findViewById(R.id.splash_screen_default);
			String umengChannel = AppUtils.getOwnMetaData(this, "UMENG_CHANNEL");
			if(!TextUtils.isEmpty(umengChannel) && "".equals(umengChannel)){
				findViewById(R.id.splash_channel).setVisibility(View.VISIBLE);
			}
			
			ivSplash.setImageResource(R.drawable.logo_splash);
			HashMap<String, String> attrs = new HashMap<String, String>();
			attrs.put("splash_id", "自带的启动画面");
			Analytics.onEvent(this, "splash_screen", attrs);
			
			Message delayMsg = new Message();
			delayMsg.what = 1;
			handler.sendMessageDelayed(delayMsg, 1500L);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the ad image decoded here is recycled; on the logo path the field is null.
		if(adBitmap != null && !adBitmap.isRecycled()) adBitmap.recycle();
	}

	/**
	 * Skip button: removing the pending end-of-splash message ensures dispatchStatus runs once,
	 * not twice.
	 */
	public void splashIgnore(View v){
		if(handler != null) handler.removeMessages(1);
		dispatchStatus(3);
	}
	
	/**
	 * Taps on an ad without a tag or route are ignored and the splash timer runs out. When a route
	 * is followed, the timer is cancelled and adClicked makes onResume continue.
	 */
	public void router(View v) {
		SplashInfo splashInfo = (SplashInfo) v.getTag();
		if(splashInfo != null && !TextUtils.isEmpty(splashInfo.router)) {
			UrlRouter.routeUrl(this,splashInfo.router, "闪屏");
			handler.removeMessages(1);
			adClicked = true;
		}
	}

	/**
	 * Routes by the stored status. Each branch either opens its target, or falls back to status 1
	 * and the main screen with 1. msgStart reaches the main screen only for status 1. Every path
	 * ends by finishing this activity.
	 */
	public void dispatchStatus(int msgStart) {
		int status = AppStatus.getStatus(this);
		this.logger.info("status=" + status);
		switch(status) {
		case 1:
			if(!isShareLoggedIn()){
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else {
				User user = AccountManager.getInstance(this).getUser();
				// Grade and sex must both be set (above 0); otherwise the grade guide opens.
				if(user.gradeId > 0 && user.sex > 0){
					// The intro guide opens first until this preference is true.
					boolean whetherShowGuide = PreferenceHelper.getInstance(this).getBoolean("whether_show_guide", false);
					if(!whetherShowGuide){
						Intent intent = new Intent(this, GuideActivity.class);
						startActivity(intent);
						finish();
						return;
					}
					openMain(msgStart);
				} else{
					Intent intent = new Intent(this, GuideGradeActivity.class);
					startActivity(intent);
				}
			}
			break;
		case 3:
			// Sleep stays active only from 24 h before to 2 h after the stored start; a missing
			// start defaults to now and passes. Example: start 23:00, at 00:30 sleeping resumes,
			// at 01:30 the status resets and a success notice shows.
			long currentTime = System.currentTimeMillis();
			long startSleepTime = PreferenceHelper.getInstance(this).getLong("start_sleep_time_mill", System.currentTimeMillis());
			if(currentTime < startSleepTime - 86400000L || currentTime > startSleepTime + 7200000L){
				AppStatus.setStatus(this, 1);
				NotificationHelper.showSleepSuccess(this);
				openMain(1);
				break;
			}
			
			int alarmIdSleep = PreferenceHelper.getInstance(this).getInt("alarm_id", -1);
			if(alarmIdSleep == -1){
				AppStatus.setStatus(this, 1);
				openMain(1);
				break;
			}
			
			Alarm alarmSleep = DaoProvider.getCircleStore(this).getAlarm(alarmIdSleep);
			if(alarmSleep == null){
				AppStatus.setStatus(this, 1);
				openMain(1);
				break;
			}
			// Restarts sleep detection with the alarm, limited to this package, before reopening
			// the sleeping screen.
			Intent service = new Intent("com.valbelix.xueba.action.DETECT_START");
			service.setPackage(getPackageName());
			IntentExtras.putParcelable(service, "extra_alarm", alarmSleep);
			startService(service);
			Intent sleepingIntent = new Intent(this, SleepingActivity.class);
			startActivity(sleepingIntent);
			break;
		case 5:
		case 8:
		case 10:
			// Statuses 5, 8 and 10 share one temporary alarm id and differ only in which ringing
			// screen opens.
			int tmpSleepAlarmId = PreferenceHelper.getInstance(this).getInt("pref_alarm_tmp_id", -1);
			if(tmpSleepAlarmId != -1){
				this.logger.debug("tmpAlarmId=" + tmpSleepAlarmId);
				Alarm tmpAlarm = DaoProvider.getCircleStore(this).getAlarm(tmpSleepAlarmId);
				if(tmpAlarm != null){
					Intent alarmingIntent = null;
					if(status == 5) {
						alarmingIntent = new Intent(this, SleepAlarmingActivity.class);
					} else if(status == 8) {
						alarmingIntent = new Intent(this, GetUpAlarmingActivity.class);
					} else {
						alarmingIntent = new Intent(this, NotifActivity.class);
					}
					IntentExtras.putParcelable(alarmingIntent, "extra_alarm", tmpAlarm);
					startActivity(alarmingIntent);
					finish();
					return;
				}
			}
			// With no temporary id or no matching alarm, both the status and the stored id are
			// reset.
			AppStatus.setStatus(this, 1);
			PreferenceHelper.getInstance(this).putInt("pref_alarm_tmp_id", -1);
			openMain(1);
			break;
		case 12:
			QZoneFailedService.notifyFailed(this);
			Intent detailIntent = new Intent(this, StudyFailedActivity.class);
			startActivity(detailIntent);
			break;
		case 2:
			// Snooze statuses 2, 11 and 9 read the same snooze id: 2 opens the sleep alarm screen,
			// 11 the notification screen, 9 the get-up screen; each fallback clears the snooze
			// with -1 values.
			int snoozeSleepId = PreferenceHelper.getInstance(this).getInt("pre_snooze_id", -1);
			if(snoozeSleepId != -1){
				this.logger.debug("snoozeId=" + snoozeSleepId);
				Alarm snoozeAlarm = DaoProvider.getCircleStore(this).getAlarm(snoozeSleepId);
				if(snoozeAlarm != null){
					this.logger.debug("snoozeId=" + snoozeSleepId);
					Intent snzIntent = new Intent(this, SleepAlarmingActivity.class);
					IntentExtras.putParcelable(snzIntent, "extra_alarm", snoozeAlarm);
					startActivity(snzIntent);
					finish();
					return;
				}
			}
			AppStatus.setStatus(this, 1);
			AlarmScheduler.setSnooze(this, -1, -1L);
			openMain(1);
			break;
		case 11:
			int snoozeStudyId = PreferenceHelper.getInstance(this).getInt("pre_snooze_id", -1);
			if(snoozeStudyId != -1){
				this.logger.debug("snoozeStudyId=" + snoozeStudyId);
				Alarm snoozeStudyAlarm = DaoProvider.getCircleStore(this).getAlarm(snoozeStudyId);
				if(snoozeStudyAlarm != null){
					this.logger.debug("snoozeGetupId=" + snoozeStudyId);
					Intent snzStudyIntent = new Intent(this, NotifActivity.class);
					IntentExtras.putParcelable(snzStudyIntent, "extra_alarm", snoozeStudyAlarm);
					startActivity(snzStudyIntent);
					finish();
					return;
				}
			}
			AppStatus.setStatus(this, 1);
			AlarmScheduler.setSnooze(this, -1, -1L);
			openMain(1);
			break;
		case 9:
			int snoozeGetupId = PreferenceHelper.getInstance(this).getInt("pre_snooze_id", -1);
			if(snoozeGetupId != -1){
				this.logger.debug("snoozeGetupId=" + snoozeGetupId);
				Alarm snoozeGetupAlarm = DaoProvider.getCircleStore(this).getAlarm(snoozeGetupId);
				if(snoozeGetupAlarm != null){
					this.logger.debug("snoozeGetupId=" + snoozeGetupId);
					Intent snzGetupIntent = new Intent(this, GetUpAlarmingActivity.class);
					IntentExtras.putParcelable(snzGetupIntent, "extra_alarm", snoozeGetupAlarm);
					startActivity(snzGetupIntent);
					finish();
					return;
				}
			}
			AppStatus.setStatus(this, 1);
			AlarmScheduler.setSnooze(this, -1, -1L);
			openMain(1);
			break;
		case 6:
			MonitorTask task = com.valbelix.xueba.common.AppUtils.getMonitorTask(this);
			if(task != null) {
				this.logger.debug("task not null");
				// Converts milliseconds to seconds to match the task's fields.
				int now = (int) (ToastHelper.currentTime() / 1000);
				// times of the task are in seconds
				if(now > task.startTime - 86400){
					this.logger.debug("now > timeStart");
					// Study resumes if now is after one day before the start and at most 180 s
					// past the end: with end 1000, it resumes at 1150 and falls back at 1200.
					if(now <= task.endTime + 180){
						this.logger.info("now < timeEnd + 180");
						// A copy with notified cleared goes to both the detection service and the
						// studying screen.
						MonitorTask newTask = task.copy();
						newTask.notified = false;
						StudyDetectService.start(SplashActivity.this, newTask);
						Intent studyIntent = new Intent(SplashActivity.this, StudyingActivity.class);
						IntentExtras.putParcelable(studyIntent, "extra_task", newTask);
						startActivity(studyIntent);
						finish();
						return;
					}
				} else {
					this.logger.info("now < timeStart");
				}
			}
			AppStatus.setStatus(this, 1);
			openMain(1);
			break;
		case 13:
			// The failure page opens only in the 2 minutes before the unlock time: unlock at T,
			// now T-60 s opens it; T+1 s or T-3 min gives the shared notice and the main screen. A
			// missing unlock time (-1) never matches.
			long unlockTime = PreferenceHelper.getInstance(this).getLong("long_qzone_unlock_time", -1L);
			int alarmId = PreferenceHelper.getInstance(this).getInt("alarm_id", -1);
			if(alarmId != -1) {
				Alarm alarm = DaoProvider.getCircleStore(this).getAlarm(alarmId);
				if(alarm != null) {
					long currentTime1 = System.currentTimeMillis();
					if(currentTime1 < unlockTime && currentTime1 > unlockTime - 120000L) {
						QZoneFailedService.notifyFailed(this);
						Intent intent1 = new Intent(this, SleepFailedActivity.class);
						IntentExtras.putParcelable(intent1, "extra_alarm", alarm);
						startActivity(intent1);
						finish();
						return;
					}
				}
			}
			QZoneFailedService.notifyShared(this);
			AppStatus.setStatus(this, 1);
			openMain(1);
			break;
		}
		// Reached after every break, including statuses not listed, so the launch screen always
		// closes.
		finish();
	}
	
	/**
	 * Lets other components rerun routing; a msgStart other than 3 skips the splash.
	 */
	public static void start(Context context, int msgStart) {
		Intent intent = new Intent(context, SplashActivity.class);
		intent.putExtra("extra_data_msg", msgStart);
		context.startActivity(intent);
	}
	
	/**
	 * Does not finish; callers rely on dispatchStatus's final finish().
	 */
	private void openMain(int msgStart){
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("extra_data_msg", msgStart);
		startActivity(intent);
	}
	/**
	 * Message 1 ends the splash by routing with 3; message 2 refreshes and initialises alarms and
	 * starts the background syncs.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
		//for splash
		case 1:
			dispatchStatus(3);
			break;
		case 2:
			AlarmScheduler.refreshAlarms(this);
			AlarmScheduler.initAlarms(this);
			UpdateDataService.startAudioUpdate(this, false);
			UpdateDataService.startShareCardUpdate(this);
			UpdateDataService.startFavorSync(this, false);
			new com.valbelix.xueba.task.AppBindingTask(this).executeTask(new Void[0]);
			break;
		}
		return false;
	}
}
