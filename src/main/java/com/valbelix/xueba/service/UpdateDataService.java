/*
 * Runs background sync jobs on request. Each static start method checks connectivity, login or
 * freshness in the caller, then starts this service with an action that onStartCommand maps to a
 * do method. Most do methods skip when their task is still running; otherwise they clear their
 * done flag and start the task with a callback built from this service. Eleven done flags, all
 * true at rest, are the shared state. stopIfAllDone stops the service only when every flag is true
 * again, and early exits call it so a request with nothing to do can still end the service.
 */
package com.valbelix.xueba.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.db.SessionDao;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.task.ForumSyncTask;
import com.valbelix.xueba.task.AudioSyncTask;
import com.valbelix.xueba.task.CheckInTask;
import com.valbelix.xueba.task.ExpLoadTask;
import com.valbelix.xueba.task.FavoriteSyncTask;
import com.valbelix.xueba.task.ShareCardTask;
import com.valbelix.xueba.task.StudyDataSyncTask;
import com.valbelix.xueba.task.ExpSyncTask;
import com.valbelix.xueba.task.UserInfoTask;
import com.valbelix.xueba.task.UserListTask;
import com.valbelix.xueba.task.UserUpdateTask;
import com.valbelix.xueba.util.TimeUtil;

public class UpdateDataService extends BaseService {
	/**
	 * Task references are kept so a later request can see whether the previous task is still
	 * running.
	 */
	private AudioSyncTask audioTask;
	private StudyDataSyncTask dailyTask;
	private UserUpdateTask userInfoTask;
	private ShareCardTask shareCardTask;
	private CheckInTask useDaysTask;
	private ForumSyncTask msgCountTask;
	private ExpLoadTask expTask;
	private UserListTask easemobTask;
	private FavoriteSyncTask favorTask;
	private UserInfoTask refreshTask;
	
	/**
	 * A flag is true when no job of its kind is outstanding; starting at true lets the first
	 * stopIfAllDone succeed.
	 */
	boolean userInfoDone = true;
	boolean audioDone = true;
	boolean dailyDone = true;
	boolean recordDone = true;
	boolean shareCardDone = true;
	boolean useDaysDone = true;
	boolean msgCountDone = true;
	boolean expDone = true;
	boolean easemobDone = true;
	boolean favorDone = true;
	boolean refreshDone = true;
	
	public static void startUserInfoUpdate(Context context) {
		// Starts only when the user_update flag is set; the flag defaults to false.
		if(NetworkUtils.isConnected(context) && PreferenceHelper.getInstance(context).getBoolean("user_update", false)) {
			Intent intent = new Intent("com.valbelix.xueba.action.UPDATE_USERINFO");
			intent.setPackage(context.getPackageName());
			context.startService(intent);
		}
	}
	
	public static void startAudioUpdate(Context context, boolean isNow) {
		// isNow skips the network-type check; otherwise only network type 1 qualifies.
		// 3*24*60*60*1000 is 259,200,000 ms (three days), which still fits in int. The -1 default
		// makes the gap huge, so a first run always passes.
		if(NetworkUtils.isConnected(context) && (isNow || NetworkUtils.getNetworkType(context) == 1)) {
			long lastUpdate = PreferenceHelper.getInstance(context).getLong("audio_update_time", -1);
			if(ToastHelper.now() - lastUpdate > 3*24*60*60*1000) {
				Intent i = new Intent("com.valbelix.xueba.action.UPDATE_ADUIO");
				i.setPackage(context.getPackageName());
				context.startService(i);
			}
		}
	}
	
	/**
	 * 启动每日学习数据的更新
	 * @param context
	 */
	public static void startDailyUpdate(Context context) {
		if(!NetworkUtils.isConnected(context)) {
			return;
		}
		
		if(!AccountManager.getInstance(context).isSessionValid()) {
			return;
		}

		long lastUpdate = PreferenceHelper.getInstance(context).getLong("cache_study_average_last_update", -1);
		// -1 means never updated; otherwise a refresh already done today is skipped.
		if(lastUpdate != -1 && TimeUtil.isSameDay(ToastHelper.now(), lastUpdate)) {
			return;
		}

		Intent intent = new Intent("com.valbelix.xueba.action.UPDATE_DAILY");
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}
	
	public static void startShareCardUpdate(Context context) {
		if(!NetworkUtils.isConnected(context)) {
			return;
		}

		long lastUpdate = PreferenceHelper.getInstance(context).getLong("long_share_card_update_time", -1);
		// Math.abs treats a clock set backwards like elapsed time, so the card refreshes only when
		// the stored time is at least three days away in either direction; the -1 default is
		// always far enough.
		if(Math.abs(System.currentTimeMillis() - lastUpdate) < 3*24*60*60*1000) {
			return;
		}
		
		Intent intent = new Intent("com.valbelix.xueba.action.UPDATE_SHARE_CARD");
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}
	
	/**
	 * 启动记录更新
	 * @param context
	 */
	public static void startRecordUpdate(Context context) {
		if(!NetworkUtils.isConnected(context)) {
			return;
		}
		
		User user = AccountManager.getInstance(context).getUser();
		
		if (user == null || user.uid == null) {
			return;
		}
		
		// Starts only when the task store holds records still waiting for this user.
		if(!DaoProvider.getTaskDao(context).hasPendingRecords(user.uid)) {
			return;
		}
		
		Intent intent = new Intent("com.valbelix.xueba.action.UPDATE_RECORD");
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}
	
	public static void startUseDaysUpdate(Context context) {
		if(!NetworkUtils.isConnected(context)) {
			return;
		}
		
		if(!AccountManager.getInstance(context).isSessionValid()) {
			return;
		}
		
		long lastUpdate = PreferenceHelper.getInstance(context).getLong("last_check_time", 0);
		if(TimeUtil.isSameDay(lastUpdate, ToastHelper.now())) {
			return;
		}
		
		Intent intent = new Intent("com.valbelix.xueba.action.UPDATE_USE_DAYS");
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}
	
	public static void startMsgCountUpdate(Context context) {
		if(!NetworkUtils.isConnected(context)) {
			return;
		}
		
		if(!AccountManager.getInstance(context).isSessionValid()) {
			return;
		}
		
		Intent intent = new Intent("com.valbelix.xueba.action.UPDATE_MSG_COUNT");
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}
	
	public static void startExpUpdate(Context context) {
		if(!NetworkUtils.isConnected(context)) {
			return;
		}
		
		if(!AccountManager.getInstance(context).isSessionValid()) {
			return;
		}
		
		Intent intent = new Intent("com.valbelix.xueba.action.UPDATE_EXP");
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}
	
	public static void startEasemobUserUpdate(Context context) {
		if(!NetworkUtils.isConnected(context)) {
			return;
		}
		
		if(!AccountManager.getInstance(context).isSessionValid()) {
			return;
		}
		
		User user = AccountManager.getInstance(context).getUser();
		// A null id list means nothing is pending; getUser is read after the session check has
		// passed.
		if(SessionDao.getInstance(context).getPendingEasemobIds(user.uid) == null) {
			return;
		}
		
		Intent intent = new Intent("com.valbelix.xueba.action.UPDATE_EASEMOB_USER");
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}
	
	public static void startFavorSync(Context context, boolean isNow) {
		if(!NetworkUtils.isConnected(context)) {
			return;
		}
		
		if(!AccountManager.getInstance(context).isSessionValid()) {
			return;
		}
		
		User user = AccountManager.getInstance(context).getUser();
		// The key includes the uid, so each account keeps its own last sync time. The 24-hour gap
		// is 86,400,000 ms, and isNow or a listing store that needs refresh overrides it.
		long lastUpdate = PreferenceHelper.getInstance(context).getLong("favor_sync_time" + user.uid, 0);
		if(isNow || Math.abs(System.currentTimeMillis() - lastUpdate) > 24*60*60*1000 || DaoProvider.getListingStore(context).needsRefresh(Long.parseLong(user.uid))) {
			Intent intent = new Intent("com.valbelix.xueba.action.SYNC_FAVOR");
			intent.setPackage(context.getPackageName());
			context.startService(intent);
		}
	}
	
	public static void startUserInfoRefresh(Context context) {
		if(!NetworkUtils.isConnected(context)) {
			return;
		}
		
		if(!AccountManager.getInstance(context).isSessionValid()) {
			return;
		}
		
		Intent intent = new Intent("com.valbelix.xueba.action.REFRESH_USERINFO");
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}
	
	/**
	 * 设置一个定时的任务
	 * @param context
	 * @param action
	 * @param time
	 */
	public static void scheduleAction(Context context, String action, long time) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		// Request code 0 with FLAG_CANCEL_CURRENT keeps one pending alarm per action, so
		// scheduling the same action again replaces it. RTC does not wake the device, so a due
		// alarm fires once the device is next awake.
		PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, time, pi);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.info("==========onStartCommand==========");
		if(intent != null) {
			String action = intent.getAction();
			logger.info(action);
			
			if("com.valbelix.xueba.action.UPDATE_USERINFO".equals(action)) {
				doUserInfoUpdate();
			} else if("com.valbelix.xueba.action.UPDATE_ADUIO".equals(action)) {
				doAudioUpdate();
			} else if("com.valbelix.xueba.action.UPDATE_DAILY".equals(action)) {
				doDailyUpdate();
			} else if("com.valbelix.xueba.action.UPDATE_RECORD".equals(action)) {
				doUploadRecord();
			} else if("com.valbelix.xueba.action.UPDATE_SHARE_CARD".equals(action)) {
				doShareCardUpdate();
			} else if("com.valbelix.xueba.action.UPDATE_USE_DAYS".equals(action)) {
				doUseDays();
			} else if("com.valbelix.xueba.action.UPDATE_MSG_COUNT".equals(action)) {
				doMsgCount();
			} else if("com.valbelix.xueba.action.UPDATE_EXP".equals(action)) {
				doExp();
			} else if("com.valbelix.xueba.action.UPDATE_EASEMOB_USER".equals(action)) {
				doEasemobUser();
			} else if("com.valbelix.xueba.action.SYNC_FAVOR".equals(action)) {
				doFavorSync();
			} else if("com.valbelix.xueba.action.REFRESH_USERINFO".equals(action)) {
				doUserInfoRefresh();
			}
		}
		// Unknown actions fall through without starting a job or calling stopIfAllDone.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A single outstanding job keeps the service alive; only when all eleven flags are true does
	 * it stop.
	 */
	final void stopIfAllDone(){
		if(userInfoDone 
			&& audioDone 
			&& dailyDone
			&& shareCardDone
			&& recordDone 
			&& useDaysDone 
			&& msgCountDone
			&& expDone
			&& easemobDone
			&& favorDone
			&& refreshDone) {
			stopSelf();
		}
	}
	
	

	private void doDailyUpdate() {
		// A running task already cleared its flag when it started, so returning here leaves
		// completion to that run.
		if(dailyTask != null && dailyTask.isRunning()) {
			return;
		}
		
		User user = AccountManager.getInstance(this).getUser();
		// Without a user id nothing starts, but stopIfAllDone still runs so this request does not
		// keep the service alive.
		if(user == null || user.uid == null) {
			stopIfAllDone();
			return;
		}
		dailyDone = false;
		dailyTask = new StudyDataSyncTask(this, user);
		dailyTask.setCallback(new ConfigLoadCallback(this));
		dailyTask.execute();
	}
	
	/**
	 * 更新用户信息
	 */
	private void doUserInfoUpdate() {
		if(userInfoTask != null && userInfoTask.isRunning()) {
			return;
		}
		
		PreferenceHelper helper = PreferenceHelper.getInstance(this);
		boolean isNeedUpdate = helper.getBoolean("user_update", false);
		User user = AccountManager.getInstance(this).getUser();

		// Rechecks user_update because it may have changed since startUserInfoUpdate looked.
		if(!isNeedUpdate || user == null || user.uid == null) {
			stopIfAllDone();
			return;
		}
		userInfoDone = false;
		userInfoTask = new UserUpdateTask(this, user);
		userInfoTask.setCallback(new UserRefreshCallback(this));
		userInfoTask.execute();
	}
	
	private void doUploadRecord() {
		logger.info("==========uploadStudyRecord=========");
		
		User user = AccountManager.getInstance(this).getUser();
		if (user == null || user.uid == null) {
			stopIfAllDone();
			return;
		}
		
		// There is no running-task check here, so each UPDATE_RECORD starts a new ExpSyncTask.
		recordDone = false;
		ExpSyncTask task=new ExpSyncTask(this);
		task.setCallback(new ExpFlagCallback(this));
		task.execute();
	}
	
	private void doAudioUpdate() {
		if(audioTask != null && audioTask.isRunning()) {
			return;
		}
		audioDone = false;
		audioTask = new AudioSyncTask(this);
		audioTask.setCallback(new CoinFlagCallback(this));
		audioTask.execute();
	}
	/**
	 * 更新分享卡片
	 */
	private void doShareCardUpdate() {
		if(shareCardTask != null && shareCardTask.isRunning()) {
			return;
		}
		shareCardDone = false;
		shareCardTask = new ShareCardTask(this);
		shareCardTask.setCallback(new NoticeFlagCallback(this));
		shareCardTask.execute();
	}
	/**
	 * 更新使用天数
	 */
	private void doUseDays() {
		if(useDaysTask != null && useDaysTask.isRunning()) {
			return;
		}
		useDaysDone = false;
		useDaysTask = new CheckInTask(this);
		useDaysTask.setCallback(new MessageFlagCallback(this));
		useDaysTask.execute();
	}
	
	private void doMsgCount() {
		if(msgCountTask != null && msgCountTask.isRunning()) {
			return;
		}
		msgCountDone = false;
		msgCountTask = new ForumSyncTask(this, 1);
		msgCountTask.setCallback(new MsgCountCallback(this));
		msgCountTask.execute();
	}
	
	private void doExp() {
		if(expTask != null && expTask.isRunning()) {
			return;
		}
		expDone = false;
		expTask = new ExpLoadTask(this);
		expTask.setCallback(new ExpLoadCallback(this));
		expTask.execute();
	}
	
	private void doEasemobUser() {
		User user = AccountManager.getInstance(this).getUser();
		if(user == null) {
			stopIfAllDone();
			return;
		}
		
		if(easemobTask != null && easemobTask.isRunning()) {
			return;
		}
		
		// The flag is cleared before the lookup and set back to true when no ids are pending,
		// leaving the state as if no job had started.
		easemobDone = false;
		String[] userIds = SessionDao.getInstance(this).getPendingEasemobIds(user.uid);
		if(userIds == null) {
			easemobDone = true;
			stopIfAllDone();
			return;
		}
		easemobTask = new UserListTask(this, userIds, true);
		easemobTask.setCallback(new ChatRefreshCallback(this));
		easemobTask.execute();
	}
	
	private void doFavorSync() {
		// Checks only that a user exists, not that it has a uid.
		User u = AccountManager.getInstance(this).getUser();
		if(u == null) {
			stopIfAllDone();
			return;
		}
		
		if(favorTask != null && favorTask.isRunning()) {
			return;
		}
		
		favorDone = false;
		favorTask = new FavoriteSyncTask(this);
		favorTask.setCallback(new FavorRefreshCallback(this));
		favorTask.execute();
	}
	
	private void doUserInfoRefresh() {
		if(refreshTask != null && refreshTask.isRunning()) {
			return;
		}
		
		refreshDone = false;
		refreshTask = new UserInfoTask(this, true, true);
		refreshTask.setCallback(new UserInfoCallback(this));
		refreshTask.execute();
	}
}
