/*
 * Builds the profile tab: the user's avatar, name and description, a daily check-in button, an
 * experience bar for the current level, study-time totals and links to the record, ranking,
 * notification, settings, profile and sync screens. The view tree is built once and reused, and
 * the values are filled from SessionManager and PreferenceHelper. A check-in runs as CheckinTask.
 * On success it stores the day count and check-in time, saves the new experience to the profile
 * and calls updateCheckinView, which reads those stored values back. Red dots and a tips popup
 * come from boolean preferences and from unsent rank or study records. Opening a section clears
 * its preference flag.
 */
package com.valbelix.xueba.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valbelix.lib.CommonBaseFragment;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.ApiClient;
import com.valbelix.xueba.R;
import com.valbelix.xueba.XuebaApplication;
import com.valbelix.xueba.account.SessionManager;
import com.valbelix.xueba.db.AlarmDao;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.model.Experience;
import com.valbelix.xueba.model.UserProfile;
import com.valbelix.xueba.ui.profile.CheckinActivity;
import com.valbelix.xueba.ui.profile.ProfileActivity;
import com.valbelix.xueba.ui.profile.RankingListActivity;
import com.valbelix.xueba.ui.profile.RecordActivity;
import com.valbelix.xueba.ui.profile.SettingActivity;
import com.valbelix.xueba.view.XuebaProgressBar;

import java.util.HashMap;

import org.json.JSONObject;

public class FragmentMore extends CommonBaseFragment implements View.OnClickListener {
	protected Activity activity;

	protected PopupWindow tipsPopup;
	protected View rootView, checkinView;
	protected ImageView avatarView, recordNewIcon, ranklistNewIcon,
			notificationNewIcon;
	protected TextView usernameView, descriptionView, todayStudyView,
			yesterdayStudyView, levelView, checkinTextView;
	protected ProgressBar loadingBar;
	protected XuebaProgressBar expProgressBar;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions displayOptions;

	protected XuebaApplication app;

	protected CheckinTask checkinTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = this.getActivity();

		// The default avatar is shown while the image loads; the image is cached in memory and on
		// disk.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_avatar_default)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DebugLog.debug("========onCreateView==========");

		// Built only once; later calls return the same tree after detaching it from any old
		// parent, since Android refuses to add a view that still has one.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_more, null);

			app = (XuebaApplication) activity.getApplication();

			usernameView = (TextView) rootView.findViewById(R.id.profile_username);
			descriptionView = (TextView) rootView.findViewById(R.id.profile_description);
			avatarView = (ImageView) rootView.findViewById(R.id.profile_icon);
			// The tag holds the default avatar drawable id.
			avatarView.setTag(R.drawable.ic_avatar_default);
			todayStudyView = (TextView) rootView.findViewById(R.id.item_more_today_study_time);
			yesterdayStudyView = (TextView) rootView.findViewById(R.id.item_more_yesterday_study_time);
			levelView = (TextView) rootView.findViewById(R.id.item_more_level);
			checkinTextView = (TextView) rootView.findViewById(R.id.item_more_checkin_text);
			checkinView = rootView.findViewById(R.id.item_more_checkin);
			loadingBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
			expProgressBar = (XuebaProgressBar) rootView.findViewById(R.id.item_more_progressbar);
			recordNewIcon = (ImageView) rootView.findViewById(R.id.item_more_record_new);
			ranklistNewIcon = (ImageView) rootView.findViewById(R.id.item_more_ranklist_new);
			notificationNewIcon = (ImageView) rootView.findViewById(R.id.item_more_notification_new);

			checkinView.setOnClickListener(this);
			rootView.findViewById(R.id.profile_linear).setOnClickListener(this);
			rootView.findViewById(R.id.item_more_record).setOnClickListener(this);
			rootView.findViewById(R.id.item_more_ranklist).setOnClickListener(this);
			rootView.findViewById(R.id.item_more_setting).setOnClickListener(this);
			rootView.findViewById(R.id.item_more_notification).setOnClickListener(this);
			rootView.findViewById(R.id.item_more_sync).setOnClickListener(this);

			refreshNotificationDots();
			updateCheckinView();
			updateStudyTimes();
			bindProfile();
			levelView.post(new Runnable() {
				public void run() {
				}
			});
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	/**
	 * A null profile leaves the views unchanged, and so does a null description, which keeps
	 * whatever text was already shown.
	 */
	protected void bindProfile() {
		UserProfile profile = SessionManager.getUser(activity);
		if (profile != null) {
			imageLoader.displayImage(profile.avatar, avatarView, displayOptions);
			usernameView.setText(profile.nickname);
			if (profile.description != null) {
				descriptionView.setText(profile.description);
			}
			if (profile.gender == 1) {
				Drawable drawable = getResources().getDrawable(R.drawable.ic_sex_hanzhi);
				// setCompoundDrawables draws nothing for a drawable without bounds, so they are
				// set to its natural size first.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				usernameView.setCompoundDrawables(null, null, drawable, null);
			} else if (profile.gender == 2) {
				Drawable drawable = getResources().getDrawable(R.drawable.ic_sex_meizhi);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				usernameView.setCompoundDrawables(null, null, drawable, null);
			} else {
				// Any gender other than 1 or 2 removes the icon, so a stale one from an earlier
				// bind does not stay.
				usernameView.setCompoundDrawables(null, null, null, null);
			}
		}
	}

	public void updateCheckinView() {
		// Also runs from a delayed Runnable and from the task callback, when the fragment may no
		// longer be attached; getResources needs an attached fragment.
		if (isAdded()) {
			// The button shows the finished state only if the stored check-in time falls on the
			// current day; with the default of 0 it always shows the active button.
			if (TimeUtil.isSameDay(PreferenceHelper.getInstance(activity).getLong("long_last_check_in_time", 0L), System.currentTimeMillis())) {
				checkinView.setBackgroundResource(0);
				checkinTextView.setText(R.string.monitor_checkin_finished);
				checkinTextView.setTextColor(getResources().getColor(R.color.item_right_txt_color));
			} else {
				checkinView.setBackgroundResource(R.drawable.ic_rank_check);
				checkinTextView.setText(R.string.monitor_checkin);
				checkinTextView.setTextColor(getResources().getColor(R.color.white));
			}
			
			final UserProfile profile = SessionManager.getUser(activity);
			if (profile != null && profile.experience != null) {
				// The bar covers only the current level. For example, minExp 100, maxExp 300 and
				// currentExp 180 give max 200 and progress 80.
				int expMax = profile.experience.maxExp - profile.experience.minExp;
				int expProgress = profile.experience.currentExp - profile.experience.minExp;
				
				int currentProgress = expProgressBar.getProgress();
				int currentMax = expProgressBar.getMax();
				
				// The bar and level text change only when the values differ, so a repeated call
				// does not restart the animation.
				if (currentMax != expMax || currentProgress != expProgress) {
					levelView.setText(profile.experience.level + "级");
					
					expProgressBar.setMax(expMax);
					// A new range means a new level, so the bar restarts from 0 and animates up
					// instead of from the old level's position.
					if (currentMax != expMax) {
						expProgressBar.setProgress(0);
					}
					
					expProgressBar.setProgressAnimated(expProgress);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The popup and check-in state are refreshed 300 ms after resuming, on the progress bar's
		// message queue.
		expProgressBar.postDelayed(new Runnable() {
			@Override
			public void run() {
				showTipsPopup();
				
				updateCheckinView();
			}
		}, 300L);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissed so the popup does not stay on screen while the fragment is paused.
		if (tipsPopup != null && tipsPopup.isShowing()) {
			tipsPopup.dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request code 1 comes from openProfile, so the profile views are rebound after the
		// profile screen returns.
		case 1:
			bindProfile();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_more_record:
			openRecords();
			break;
		case R.id.item_more_checkin:
			checkIn();
			break;
		case R.id.item_more_ranklist:
			openRanklist();
			break;
		case R.id.item_more_notification:
			openNotifications();
			break;
		case R.id.item_more_setting:
			openSettings();
			break;
		case R.id.item_more_sync:
			sync();
			break;
		case R.id.profile_linear:
			openProfile();
			break;
		}
	}
	
	private void sync() {
		startActivity(new Intent(activity, CheckinActivity.class));;
		
		// Clearing this flag means showTipsPopup shows the general tip no longer, only the
		// unsent-records tip.
		PreferenceHelper.getInstance(activity).putBoolean("boolean_show_tips", false);
	}

	private void checkIn() {
		DebugLog.debug("checkin");

		// Starts no second task while one is running, and none if a check-in is already stored for
		// today.
		if (checkinTask == null || !checkinTask.isRunning()) {
			if (!TimeUtil.isSameDay(PreferenceHelper.getInstance(activity).getLong("long_last_check_in_time", 0L), System.currentTimeMillis())) {
				checkinTask = new CheckinTask(activity);
				checkinTask.execute();
			}
		}
	}

	/**
	 * Inner class, so it updates the fragment's views directly in its pre- and post-execute
	 * callbacks.
	 */
	class CheckinTask extends ApiRequest {
		Context context;
		ApiClient api;

		@Override
		protected void onPostExecute(Object result) {
			// Casts the background result and passes it to the JSONObject overload.
			onPostExecute((JSONObject) result);
		}

		@Override
		protected Object doInBackground() {
			return requestCheckin();
		}

		public CheckinTask(Context context) {
			this.context = context;
			api = new ApiClient(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner takes the place of the check-in text until onPostExecute swaps them
			// back.
			loadingBar.setVisibility(View.VISIBLE);
			checkinTextView.setVisibility(View.GONE);
		}

		/**
		 * Returns null both for a missing response and for any exception, and onPostExecute treats
		 * both as a failed check-in.
		 */
		protected JSONObject requestCheckin() {
			try {
				HttpResponse response = api.checkIn();

				if (response == null) {
					return null;
				} else {
					return response.toJSONObject();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			loadingBar.setVisibility(View.GONE);
			checkinTextView.setVisibility(View.VISIBLE);

			UserProfile profile = SessionManager.getUser(context);
			
			HashMap<String, String> params = new HashMap<String, String>();
			
			try {
				// Only a response with code 0 reaches the success path and its early return; a
				// null result, a missing or non-zero code, or a JSON error falls through to the
				// failure toast and event below.
				if (result != null && result.has("code")) {
					if (result.getInt("code") == 0) {
						JSONObject data = result.getJSONObject("data");

						int days = data.getInt("sign_in_days");
						PreferenceHelper.getInstance(context).putInt("int_check_in_days", days);
						// Storing the current time makes updateCheckinView and checkIn treat today
						// as done.
						PreferenceHelper.getInstance(context).putLong("long_last_check_in_time", System.currentTimeMillis());
						
						JSONObject expObj = data.getJSONObject("exp");
						Experience exp = new Experience(expObj);
						if (profile != null) {
							profile.experience = exp;
							profile.save(context);
						}
						
						int inc = expObj.getInt("inc");
						int expCode = expObj.getInt("code");
						
						// An expCode of 0 shows the day count and gained experience, and 3 shows
						// the finished text. Any other code shows no toast but is still logged
						// with the success status.
						if (expCode == 0) {
							ToastHelper.showToast(activity, String.format("连续签到%d天，经验+%d", days, inc));
							
							params.put("连续天数（签到成功）", String.valueOf(days));
							params.put("状态", "签到成功");
						} else if (expCode == 3) {
							ToastHelper.showToast(activity, getString(R.string.monitor_checkin_finished));
							
							params.put("状态", "已签到");
						}
						
						if (!params.containsKey("状态")) {
							params.put("状态", "签到成功");
						}
						Analytics.onEvent(activity, "check_in", params);
						// Called after the preferences and profile are saved, so it shows the
						// finished state and the new experience values.
						updateCheckinView();
						
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			ToastHelper.showToast(activity, "签到失败");
			
			params.put("状态", "失败");
			Analytics.onEvent(activity, "check_in", params);
		}
	}

	private void updateStudyTimes() {
		// Values are seconds; zero or below shows the no-record text instead of a duration.
		int time = AppUtils.countNextDayStudy(activity);
		if (time <= 0) {
			todayStudyView.setText("没有记录");
		} else {
			todayStudyView.setText(TimeUtil.formatSecondsDuration(time));
		}

		time = AppUtils.countPreviousDayStudy(activity);
		if (time <= 0) {
			yesterdayStudyView.setText("没有记录");
		} else {
			yesterdayStudyView.setText(TimeUtil.formatSecondsDuration(time));
		}
	}

	public void openSettings() {
		Intent intent = new Intent(activity, SettingActivity.class);
		startActivity(intent);
	}

	public void openProfile() {
		Intent intent = new Intent(activity, ProfileActivity.class);
		startActivityForResult(intent, 1);
	}

	public void openRanklist() {
		Intent intent = new Intent(activity, RankingListActivity.class);
		startActivity(intent);

		// Opening each section clears its preference flag and hides its dot, so
		// refreshNotificationDots keeps it hidden next time.
		PreferenceHelper.getInstance(activity).putBoolean("ranklist_notif_new", false);
		ranklistNewIcon.setVisibility(View.GONE);
	}

	public void openRecords() {
		Intent intent = new Intent(activity, RecordActivity.class);
		startActivity(intent);

		PreferenceHelper.getInstance(activity).putBoolean("record_notif_new", false);
		recordNewIcon.setVisibility(View.GONE);
	}

	public void openNotifications() {
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("extra_url", ApiClient.buildUrl(activity, "http://m.studyapp.example/page/notification"));
		intent.putExtra("extra_title", getString(R.string.title_notification));
		startActivity(intent);

		PreferenceHelper.getInstance(activity).putBoolean("msg_new_notification", false);
		notificationNewIcon.setVisibility(View.GONE);
	}

	/**
	 * Each dot mirrors its own boolean preference, which defaults to false (hidden).
	 */
	public void refreshNotificationDots() {
		if (PreferenceHelper.getInstance(activity).getBoolean("record_notif_new", false)) {
			recordNewIcon.setVisibility(View.VISIBLE);
		} else {
			recordNewIcon.setVisibility(View.GONE);
		}

		if (PreferenceHelper.getInstance(activity).getBoolean("ranklist_notif_new", false)) {
			ranklistNewIcon.setVisibility(View.VISIBLE);
		} else {
			ranklistNewIcon.setVisibility(View.GONE);
		}

		if (PreferenceHelper.getInstance(activity).getBoolean("msg_new_notification", false)) {
			notificationNewIcon.setVisibility(View.VISIBLE);
		} else {
			notificationNewIcon.setVisibility(View.GONE);
		}
	}
	
	public void showTipsPopup() {
		if (!isAdded()) {
			return;
		}
		
		// Defaults to true, so the general tip appears until sync clears the flag.
		boolean show = PreferenceHelper.getInstance(activity).getBoolean("boolean_show_tips", true);
		
		boolean rankFalg = false;
		boolean recordFlag = false;
		final UserProfile profile = SessionManager.getUser(activity);
		// Unsent rank and study records are checked only for a signed-in user with a uid;
		// otherwise both flags stay false.
		if (profile != null && profile.uid != null) {
			rankFalg = AlarmDao.rankRecords(activity).hasUnsent(profile.uid);
			recordFlag = AlarmDao.studyRecords(activity).hasUnsent(profile.uid);
		}
		
		if (show || rankFalg || recordFlag) {
			View contentView = LayoutInflater.from(activity).inflate(R.layout.popwindow_tips, null);
			final TextView tipsText = (TextView) contentView.findViewById(R.id.item_action_text);
			
			// The general tip wins when both apply; the unsent-records text shows only after the
			// tip flag is cleared.
			if (show) {
				tipsText.setText(R.string.item_rank_tips);
			} else {
				tipsText.setText(R.string.item_rank_record_unsend);
			}
			
			// Any popup already showing is closed first, so repeated resumes leave only one on
			// screen.
			if (tipsPopup != null && tipsPopup.isShowing()) {
				tipsPopup.dismiss();
			}
			tipsPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ToastHelper.dip2px(activity, 48.0F), true);
			tipsPopup.setContentView(contentView);
			// Touches are not delivered to the popup content. The empty background drawable goes
			// with setOutsideTouchable, so a touch outside can close the window.
			tipsPopup.setTouchable(false);
			tipsPopup.setOutsideTouchable(true);
			tipsPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
			
			// Anchored below the level text, 48 dp tall.
			tipsPopup.showAsDropDown(levelView);
		}
	}
}
