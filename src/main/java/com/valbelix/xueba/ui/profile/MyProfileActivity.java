/*
 * Shows the signed-in user's profile and lets each field be edited. Tapping a row opens a
 * text-input, grade, school or avatar picker, each with its own request code. onActivityResult
 * writes the returned value onto the user object, saves it locally and sets the "user_update"
 * preference flag. onResume redraws every view from that object, so edits made in a child screen
 * appear when this screen returns. Picked avatar images come back through PickImageManager and are
 * uploaded by UploadAvatarTask, which redraws on success; a fresh user-info fetch starts in
 * onCreate, and a user-info update service starts on destroy.
 */
package com.valbelix.xueba.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.OptionListAdapter;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.PickImageManager;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.Education;
import com.valbelix.xueba.entity.Grade;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.task.UserInfoTask;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.ImagePagerActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.TextInputHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyProfileActivity extends BaseBrightnessActivity implements
		View.OnClickListener {
	private ImageView avatarView;
	private TextView usernameView;
	private TextView xuebaIdView;
	private TextView descriptionView;
	TextView sexView;
	private TextView ageView;
	private TextView gradeView;
	private TextView universityView;
	private TextView useDaysView;

	/**
	 * Current account, read in onCreate; every click and result handler reads or changes this
	 * object, and a null here finishes the activity before any click can reach it.
	 */
	User user;
	/**
	 * Photo path written back from the saved state bundle and passed to PickImageManager on
	 * restore.
	 */
	String imagePath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated layout picks up its attributes.
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_profile);
		// Both the avatar image and its surrounding row get listeners: tapping the image previews
		// it, tapping the row offers to replace it.
		findViewById(R.id.profile_icon).setOnClickListener(this);
		findViewById(R.id.profile_icon_linear).setOnClickListener(this);
		findViewById(R.id.profile_username_linear).setOnClickListener(this);
		findViewById(R.id.profile_xueba_id).setOnClickListener(this);
		findViewById(R.id.profile_description_linear).setOnClickListener(this);
		findViewById(R.id.profile_sex_linear).setOnClickListener(this);
		findViewById(R.id.profile_age_linear).setOnClickListener(this);
		findViewById(R.id.profile_grade_linear).setOnClickListener(this);
		findViewById(R.id.profile_university_linear).setOnClickListener(this);

		avatarView = (ImageView) findViewById(R.id.profile_icon);
		avatarView.setTag(R.drawable.ic_avatar_default);
		usernameView = (TextView) findViewById(R.id.profile_username);
		xuebaIdView = (TextView) findViewById(R.id.user_xueba_id);
		descriptionView = (TextView) findViewById(R.id.profile_description);
		sexView = (TextView) findViewById(R.id.profile_sex);
		ageView = (TextView) findViewById(R.id.profile_age);
		gradeView = (TextView) findViewById(R.id.profile_grade);
		universityView = (TextView) findViewById(R.id.profile_university);
		useDaysView = (TextView) findViewById(R.id.use_days);

		// With no signed-in user there is nothing to show or edit, so the screen closes before the
		// load task starts.
		user = getCurrentUser();
		if (user == null) {
			finish();
			return;
		}

		// Starts a background fetch of user info, with a callback that is given this activity.
		loadUserData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redrawing here rather than only in onCreate picks up changes saved in onActivityResult,
		// which Android calls before onResume when a child screen returns.
		refreshProfile();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guarded because onCreate may have finished early with no user; otherwise an update
		// service is started as the screen goes away, after local edits were saved.
		if (user != null) {
			UpdateDataService.startUserInfoUpdate(this);
		}
	}

	final void refreshProfile() {
		// Returns without touching any view when there is no user.
		if (user == null) {
			return;
		}
		// The default avatar is set first so an earlier picture is not left showing while the
		// loader fetches user.avatar.
		avatarView.setImageDrawable(AppUtils.getDefaultAvatar(this));
		ImageLoaderUtil.displayImage(user.avatar, avatarView);

		usernameView.setText(user.nickname);
		xuebaIdView.setText(String.valueOf(user.userId));
		descriptionView.setText(user.signature);
		sexView.setText(user.getSexLabel());
		gradeView.setText(user.grade);
		universityView.setText(user.school);
		// Empty or "0" means the age is unset and shows as a blank field; for example "0" shows ""
		// and "18" shows "18".
		if (!TextUtils.isEmpty(user.age) && !user.age.equals("0")) {
			ageView.setText(user.age);
		} else {
			ageView.setText("");
		}
		// Register-day count followed by the 天 suffix, e.g. 35 becomes "35天".
		useDaysView.setText(String.valueOf(user.registerDays) + "天");
	}

	private void loadUserData() {
		BaseApiTask loader = new UserInfoTask(this, true, true);
		loader.setCallback(new MyProfileLoadCallback(this));
		loader.execute(new Void[0]);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Each row launches its editor with its own request code (1 nickname, 2 signature, 3 age,
		// 4 grade, 5 school, 6 grade then school), and onActivityResult switches on the same
		// numbers, so the two must stay in step.
		switch (v.getId()) {
		case R.id.profile_icon:
			ImagePagerActivity.start(this, user.avatar, user.avatarTiny);
			break;
		case R.id.profile_icon_linear:
			showAvatarDialog();
			break;
		case R.id.profile_username_linear:
			intent = new Intent(this, TextInputActivity.class);
			// Nickname editor: one line, up to 10 characters, and the only editor here that passes
			// extra_text_content_null as false.
			intent.putExtra("extra_line_number", 1);
			intent.putExtra("extra_text_content",
					user.nickname);
			intent.putExtra("extra_text_content_length", 10);
			intent.putExtra("extra_title", "修改昵称");
			intent.putExtra("extra_text_content_null", false);
			this.startActivityForResult(intent, 1);
			break;
		case R.id.profile_xueba_id:
			TextInputHelper.copyToClipboard(this, String.valueOf(user.userId), false);
			ToastHelper.showToast(this, "学霸号已复制到剪贴板");
			break;
		case R.id.profile_description_linear:
			intent = new Intent(this, TextInputActivity.class);
			// Signature editor: four lines and up to 60 characters.
			intent.putExtra("extra_line_number", 4);
			intent.putExtra("extra_text_content",
					user.signature);
			intent.putExtra("extra_text_content_length", 60);
			intent.putExtra("extra_title", "修改个性签名");
			this.startActivityForResult(intent, 2);
			break;
		case R.id.profile_sex_linear:
			showGenderDialog();
			break;
		case R.id.profile_age_linear:
			intent = new Intent(this, TextInputActivity.class);
			// An unset age pre-fills the editor with an empty string rather than "0".
			if (!TextUtils.isEmpty(user.age) && !user.age.equals("0")) {
				intent.putExtra("extra_text_content", user.age);
			} else {
				intent.putExtra("extra_text_content", "");
			}
			// A length limit of 2 and the numeric input class are passed to the editor.
			intent.putExtra("extra_text_content_length", 2);
			intent.putExtra("extra_title", "修改年龄");
			intent.putExtra("extra_input_type",
					EditorInfo.TYPE_CLASS_NUMBER);
			this.startActivityForResult(intent, 3);
			break;
		case R.id.profile_grade_linear:
			this.startActivityForResult(new Intent(this, SelectGradeActivity.class), 4);
			break;
		case R.id.profile_university_linear:
			// a school can only be chosen once a grade is set
			if (user.gradeId <= 0) {
				// Request 6 opens the grade picker first; its result handler then opens the school
				// picker with request 5.
				this.startActivityForResult(new Intent(this, SelectGradeActivity.class), 6);
			} else {
				this.startActivityForResult(new Intent(this, SelectSchoolActivity.class), 5);
			}
			break;
		default:
			break;
		}
	}

	private void showGenderDialog() {
		// Two options with values 1 and 2; user.sex is passed to the adapter as the current value,
		// and the chosen item goes to MyProfileSexClickListener along with the same adapter.
		List<OptionListAdapter.OptionItem> items = new ArrayList<OptionListAdapter.OptionItem>(2);
		OptionListAdapter.OptionItem item = new OptionListAdapter.OptionItem();
		item.label = "男";
		item.value = 1;
		items.add(item);
		item = new OptionListAdapter.OptionItem();
		item.label = "女";
		item.value = 2;
		items.add(item);
		OptionListAdapter adapter = new OptionListAdapter(this, items, user.sex);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("性别")
				.setAdapter(adapter, new MyProfileSexClickListener(this, adapter))
				.setNegativeButton(R.string.btn_cancel, null)
				.create();
		dialog.show();
	}

	private void showAvatarDialog() {
		String[] options = { "拍照", "选择本地图片" };
		// Two choices, take a photo or pick a local image, are handed to
		// MyProfileOptionClickListener.
		AlertDialog dialog = new AlertDialog.Builder(this).setItems(options, new MyProfileOptionClickListener(this))
				.create();
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		logger.error("=========onActivityResult=========");
		// Only RESULT_OK is handled, so a cancelled child screen leaves user untouched; result
		// stays null when no data comes back.
		if (resultCode == Activity.RESULT_OK) {
			String result = null;
			if (data != null) {
				result = data.getStringExtra("extra_result_text");
			}
			Map<String, String> attributes;
			switch (requestCode) {
			case 1:
				// 昵称
				if (!TextUtils.isEmpty(result)) {
					user.nickname = result;
					user.saveLocally(this);
					// Every saved edit also sets the user_update preference flag to true.
					PreferenceHelper.getInstance(this).putBoolean("user_update", true);
				}
				break;
			case 2:
				// 个性签名
				if (result != null) {
					user.signature = result;
					user.saveLocally(this);
					PreferenceHelper.getInstance(this).putBoolean("user_update", true);
				}
				break;
			case 3:
				// 年龄
				if (result != null) {
					// Cleared input is stored as "0", the value the display code treats as unset;
					// otherwise Integer.valueOf normalises the text, e.g. "07" is stored as "7".
					if (TextUtils.isEmpty(result)) {
						user.age = "0";
					} else {
						user.age = String.valueOf(Integer.valueOf(result));
					}
					user.saveLocally(this);
					PreferenceHelper.getInstance(this).putBoolean("user_update", true);

					attributes = new HashMap<String, String>();
					attributes.put("age", user.age);
					Analytics.onEvent(this, "profile_select_age", attributes);
				}
				break;
			case 4:
			case 6:
				// 年级
				if (data != null) {
					Grade grade = data.getParcelableExtra("extra_grade");
					if (grade != null) {

						attributes = new HashMap<String, String>();
						attributes.put("grade", grade.name);
						Analytics.onEvent(this, "profile_select_grade", attributes);

						// Both code and name are stored; the school row reads gradeId to decide
						// whether a grade must be chosen first.
						user.gradeId = grade.code;
						user.grade = grade.name;
						user.saveLocally(this);
						PreferenceHelper.getInstance(this).putBoolean("user_update", true);

						// Request 6 came from the school row with no grade set, so the school
						// picker follows at once with request 5.
						if (requestCode == 6) {
							startActivityForResult(new Intent(this, SelectSchoolActivity.class),
									5);
						}
					}
				}
				break;
			case 5:
				// 院校
				if (data != null) {
					Education edu = data
							.getParcelableExtra("extra_education");
					if (edu != null) {
						user.school = edu.name;
						// The school name is kept for display and the id alongside it.
						user.uniId = edu.id;
						user.saveLocally(this);
						PreferenceHelper.getInstance(this).putBoolean("user_update", true);
					}
				}
				break;
			case 11:
			case 12:
			case 13:
				// picked or captured avatar image, cropped to the smaller screen side
				int maxSide = ToastHelper.getScreenWidth(this);
				int width = ToastHelper.getScreenHeight(this);
				// reqWidth is the smaller of the two screen values, e.g. 1080 and 1920 give 1080,
				// and is passed as both target width and height.
				int reqWidth = maxSide > width ? width : maxSide;
				String filePath = PickImageManager.getInstance().handleActivityResult(this, requestCode, data, reqWidth, reqWidth, 200, 200, 0, null);
				// A null path means no usable image came back, so no upload starts.
				if (filePath != null) {
					UploadAvatarTask task = new UploadAvatarTask(filePath, this);
					task.execute(new Void[0]);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		logger.debug("onSaveInstanceState:" + imagePath);
		// Stores imagePath under extra_image_path; onRestoreInstanceState reads it back under the
		// same key.
		outState.putString("extra_image_path", imagePath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String savePath = savedInstanceState.getString("extra_image_path");
		logger.debug("onRestoreInstanceState:" + savePath);
		// A missing or empty saved path leaves imagePath and the manager's photo path unchanged.
		if (!TextUtils.isEmpty(savePath)) {
			imagePath = savePath;
			PickImageManager.getInstance().setPhotoPath(imagePath);
		}
	}

	/**
	 * Uploads the image file in the background and maps the outcome to an ApiResult: 2 with no
	 * network, 6 for a null response, 1 for any exception, parseResponse's own result when it
	 * returns one, and 0 after the new avatar URLs are saved.
	 */
	class UploadAvatarTask extends BaseApiTask {
		/**
		 * Shadows the activity's imagePath field; this one is the file to upload.
		 */
		private String imagePath;
		private ProgressDialog progressDialog;

		@Override
		protected void onPostExecute(Object o) {
			onResult((ApiResult) o);
		}

		@Override
		protected Object doInBackground() {
			return uploadAvatar();
		}

		public UploadAvatarTask(String imagePath, Context context) {
			super(context);
			this.imagePath = imagePath;
			// The progress dialog is shown from the constructor, before execute, and onResult
			// dismisses it whatever the outcome.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("正在上传图像...");
			DialogUtils.showDialog(progressDialog);
			setShowToast(true);
		}

		protected ApiResult uploadAvatar() {
			if (!NetworkUtils.isNetworkAvailable(context)) {
				return ApiResult.of(2);
			}
			HttpResponse response;
			try {
				MyProfileActivity.this.logger.debug("upload file mImagePath:" + imagePath);
				UserApi userApi = new UserApi(context);
				response = userApi.updateAvatar(imagePath);
				if (response == null) {
					return ApiResult.of(6);
				} else {
					JSONObject jsonObject = response.toJSONObject();
					ApiResult result = parseResponse(jsonObject);
					// A null from parseResponse is taken as success; the response must then hold
					// data.avatar and data.avatar_tiny, or the JSON getters throw and the catch
					// returns type 1.
					if (result == null) {
						JSONObject dataObject = jsonObject.getJSONObject("data");
						// This local user comes from AccountManager and shadows the activity
						// field; the new URLs are written to it and saved locally.
						User user = AccountManager.getInstance(context).getUser();
						user.avatar = dataObject.getString("avatar");
						user.avatarTiny = dataObject.getString("avatar_tiny");
						user.saveLocally(MyProfileActivity.this);
						return ApiResult.of(0);
					} else {
						return result;
					}
				}
			} catch (Exception e) {
				return ApiResult.of(1);
			}
		}

		@Override
		protected void onResult(ApiResult result) {
			super.onResult(result);
			DialogUtils.dismissDialog(progressDialog);
			// Type 0 redraws and reports success and type 1 shows the failure toast; other types
			// show neither toast here.
			if (result.type == 0) {
				refreshProfile();
				ToastHelper.showToast(MyProfileActivity.this, "上传成功");
			} else if (1 == result.type) {
				ToastHelper.showToast(MyProfileActivity.this, "上传失败");
			}
		}
	}
}
