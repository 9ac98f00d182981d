/*
 * Uploads pending user info, study records and sleep records, and fetches the audio list. Each
 * task starts from an action sent by a static request method that first checks the network. Three
 * flags and two counters track work: each task sets its flag false or its counter to the row count
 * when it begins. stopIfIdle stops the service only when all three flags are true and both
 * counters are zero or below. syncAudio builds an AudioSyncTask from the cached 'cache_audio'
 * JSON.
 */
package com.valbelix.xueba;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.valbelix.xueba.app.SessionConfig;
import com.valbelix.xueba.db.DatabaseHelper;
import com.valbelix.xueba.db.SleepRecordColumns;
import com.valbelix.xueba.database.DbSchema.StudyRecordColumns;
import com.valbelix.xueba.entity.SleepRecord;
import com.valbelix.xueba.entity.StudyRecord;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.PreferenceHelper;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDataService extends Service {

	/*用于任务队列*/
	boolean userInfoPending = true;
	boolean musicPending = true;
	boolean audioPending = true;
	/**
	 * Set to the number of unsent rows found. stopIfIdle keeps the service running while either
	 * counter is above zero.
	 */
	int pendingStudyRecords = 0;
	int pendingSleepRecords = 0;
	
	/*上传个人信息*/
	private void uploadUserInfo() {
		/*需要同步用户信息时，上传数据到服务器 */
		userInfoPending = false;
		// Uploads only when the 'user_update' preference is true and a SharePlatform profile
		// exists. Otherwise the flag is restored to true and the service may stop.
		if(PreferenceHelper.getInstance(this).getBoolean("user_update", false) && SessionConfig.SharePlatform != null) {
			ApiClient apiClient = new ApiClient(this);
			String nickName = SessionConfig.SharePlatform.nickname;
			// Concatenating with "" always yields a non-empty string, so sex, age, city_id and
			// uni_id always pass the checks below. Only nickname is tested for emptiness, and
			// signature only for null.
			String sex = SessionConfig.SharePlatform.sex + "";
			String age = SessionConfig.SharePlatform.age + "";
			String cityId = SessionConfig.SharePlatform.cityId +"";
			String uniId = SessionConfig.SharePlatform.uniId +"";
			String signature = SessionConfig.SharePlatform.signature;
			UserUpdateCallback callback = new UserUpdateCallback(this);
			
			Bundle bundle = new Bundle();
			// The session token is always sent under key "t".
			bundle.putString("t", SessionConfig.token);
			if(!TextUtils.isEmpty(nickName)){
				bundle.putString("nickname", nickName);
			}
			if(!TextUtils.isEmpty(sex)){
				bundle.putString("sex", sex);
			}
			if(!TextUtils.isEmpty(age)){
				bundle.putString("age", age);
			}
			if(!TextUtils.isEmpty(cityId)){
				bundle.putString("city_id", cityId);
			}
			if(!TextUtils.isEmpty(uniId)){
				bundle.putString("uni_id", uniId);
			}
			if(signature != null){
				bundle.putString("signature", signature);
			}
			apiClient.http.post("https://api.studyapp.example/v1/user/update", bundle, callback);
		}else {
			userInfoPending = true;
			stopIfIdle();
		}
	}
	public static void requestUserInfoUpdate(Context context){
		// Nothing is started when there is no connection.
		if(NetworkUtils.isConnected(context)){
			context.startService(new Intent("com.valbelix.xueba.action.UPDATE_USERINFO"));
		}
	}
	/*上传睡眠记录到服务器*/
	private void uploadSleepRecords(){
		// Selects rows whose send_status is 0, passed as a bound argument.
		Cursor c = DatabaseHelper.getInstance(this).rawQuery("SELECT "+TextUtils.join(",", SleepRecordColumns.columns)+" FROM sleep_record WHERE send_status = ?", 
				new String[]{String.valueOf(0)});
		List<SleepRecord> list = new ArrayList<SleepRecord>();
		if(c != null){
			if(c.getCount()>0 && c.moveToFirst()){
				do{
					SleepRecord record = new SleepRecord(c);
					list.add(record);
				}while(c.moveToNext());
			}
			// The cursor is closed after every row has been copied into the list.
			c.close();
		}
		/*待请求数据条数*/
		pendingSleepRecords = list.size();
		// The counter includes every row, but only records whose id is not -1 are uploaded.
		for(SleepRecord record : list){
			/*遍历数据列表，开始同步数据..*/
			if(record.id != -1){
				new ApiClient(this).uploadSleepRecord(record, new SleepRecordUploadResult(this, record));
			}
		}
	}
	
	/*上传学习记录到服务器*/
	private void uploadStudyRecords(){
		Cursor c = DatabaseHelper.getInstance(this).rawQuery("SELECT "+TextUtils.join(",", StudyRecordColumns.columns)+" FROM study_record WHERE send_status = ?", 
				new String[]{String.valueOf(0)});
		List<StudyRecord> list = new ArrayList<StudyRecord>();
		if(c != null){
			if(c.getCount()>0 && c.moveToFirst()){
				do{
					StudyRecord record = new StudyRecord(c);
					list.add(record);
				}while(c.moveToNext());
			}
			c.close();
		}
		// Counts every unsent row, including those skipped below for id -1.
		pendingStudyRecords = list.size();
		for(StudyRecord record : list){
			if(record.id != -1){
				new ApiClient(this).uploadStudyRecord(record, new SleepRecordUploadCallback(this, record));
			}
		}
	}
	public static void requestSchemeUpdate(Context context){
		if(NetworkUtils.isConnected(context)){
			context.startService(new Intent("com.valbelix.xueba.action.UPDATE_SCHEMING"));
		}
	}
	
	/*音乐同步任务*/
	AudioSyncTask audioSync;
	
	/*根据缓存的音乐列表开始同步音乐*/
	final void syncAudio() {
		// A sync that is still running is not started a second time.
		if(audioSync != null && audioSync.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}
		String cache = PreferenceHelper.getInstance(this).getString("cache_audio");
		if(!TextUtils.isEmpty(cache)) {
			try {
				JSONArray jsonArray = new JSONObject(cache).getJSONArray("data");
				int length = jsonArray.length();
				List<AudioInfo> list = new ArrayList<AudioInfo>(length);
				for(int i = 0; i < length; i++) {
					// Entries without a url are left out of the sync list.
					AudioInfo audio = new AudioInfo(this, jsonArray.getJSONObject(i));
					if(audio.url != null) {
						list.add(audio);
					}
				}
				if(list.size() >= 0) {
					audioPending = false;
					audioSync = new AudioSyncTask(this, this, list);
					audioSync.execute();
				}
			} catch (JSONException e) {
				// On a JSON error no task starts, and the method still restores musicPending and
				// checks for idle.
				e.printStackTrace();
			}
		}
		// Reached on every path, including an empty cache.
		musicPending = true;
		stopIfIdle();
	}
	
	/*更新音乐列表*/
	private void updateVoiceList() {
		// Cleared before the request, so stopIfIdle keeps the service alive until musicPending is
		// set true again, as syncAudio does.
		musicPending = false;
		
		ApiClient apiClient = new ApiClient(this);
		AudioListCallback callback = new AudioListCallback(this);
		apiClient.http.get("https://api.studyapp.example/v1/study/audios", null, callback);
	}
	public static void requestMusicUpdate(Context context){
		// Requires both a connection and network type 1.
		if(NetworkUtils.isConnected(context)&&NetworkUtils.getNetworkType(context)==1){
			context.startService(new Intent("com.valbelix.xueba.action.UPDATE_MUSIC"));
		}
	}
	
	final void stopIfIdle() {
		// All five values must be in their idle state at the same time for the service to stop.
		if(userInfoPending && audioPending && pendingStudyRecords <= 0 && pendingSleepRecords <= 0 && musicPending) {
			stopSelf();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.valbelix.xueba.action.UPDATE_USERINFO".equals(action)){
				uploadUserInfo();
			}else if("com.valbelix.xueba.action.UPDATE_SCHEMING".equals(action)){
				// Runs all three uploads one after another. The record counters are set
				// synchronously, before any request completes.
				uploadUserInfo();
				uploadStudyRecords();
				uploadSleepRecords();
			}else if("com.valbelix.xueba.action.UPDATE_MUSIC".equals(action)){
				updateVoiceList();
			}
		}
		// Returns the base class's default start mode.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so this returns null.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
