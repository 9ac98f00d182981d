/*
 * Shows and edits the profile held in SessionConfig.sharePlatform. onResume redraws every field
 * from it, so codes saved by the city and school selectors appear on return. The avatar changes
 * through a chain of activity results: request 3 (gallery pick) or 5 (camera capture into a fixed
 * temporary file) leads to cropImage. cropImage's request 4 returns a cropped file path, which is
 * uploaded with ApiClient and UploadCallback. Other rows open editor or selector screens, and
 * gender is picked in a dialog. When the activity is destroyed, a pending user_update flag
 * triggers a sync through UpdateDataService.
 */
package com.valbelix.xueba.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.lib.http.UploadFile;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.xueba.ApiClient;
import com.valbelix.xueba.R;
import com.valbelix.xueba.UpdateDataService;
import com.valbelix.xueba.XuebaApplication;
import com.valbelix.xueba.adapter.OptionListAdapter;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.config.SessionConfig;
import com.valbelix.xueba.db.RegionRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {
	public ImageView avatarView;
	public TextView nicknameView, usernameView, genderView, phoneView, cityView, schoolView;
	
	ProgressDialog uploadDialog;
	
	/**
	 * Requests a square crop from CropImageActivity. Both aspect values are the shorter screen
	 * side, e.g. 1080 on a 1080x1920 screen, which gives 1:1, with a 400x400 output and
	 * compression 80. The result arrives as request 4.
	 */
	private void cropImage(Uri uri) {
		Intent intent = new Intent(this, CropImageActivity.class);
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		Rect r = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(r);
		int screenWidth = ToastHelper.getScreenWidth(this);
		int screenHeight = ToastHelper.getScreenHeight(this);
		int screenSize = screenWidth > screenHeight ? screenHeight : screenWidth;
		intent.putExtra("aspectX", screenSize);
		intent.putExtra("aspectY", screenSize);
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);
		intent.putExtra("compress", 80);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 4);
	}
	
	/**
	 * Does nothing when external storage or the directory is unavailable. The directory is joined
	 * to the file name with no separator, so it must end with one. Request 5 reads back this same
	 * path, so the two must change together.
	 */
	static void takePhoto(ProfileActivity activity) {
		if (FileUtils.isExternalStorageAvailable(activity)) {
			String dir = FileConfig.getDirectory();
			if (dir != null) {
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra("output", Uri.fromFile(new File(dir + "capture_tmp_file.jpg")));
				activity.startActivityForResult(intent, 5);
			}
		}
	}
	
	/**
	 * Needs sharePlatform to be non-null. City and school are stored as codes and turned into
	 * names through RegionRepository.
	 */
	final void refreshProfile() {
		XuebaApplication app = (XuebaApplication) getApplicationContext();
		app.imageLoader.displayImage(SessionConfig.sharePlatform.avatarUrl, avatarView);
		nicknameView.setText(SessionConfig.sharePlatform.nickname);
		usernameView.setText(SessionConfig.sharePlatform.username);
		genderView.setText(SessionConfig.sharePlatform.getGenderName());
		cityView.setText(RegionRepository.getInstance(this).cityName(SessionConfig.sharePlatform.cityCode));
		schoolView.setText(RegionRepository.getInstance(this).schoolName(SessionConfig.sharePlatform.schoolCode));
		// An empty phone or the value "0" counts as no phone and shows a blank field.
		if (!TextUtils.isEmpty(SessionConfig.sharePlatform.phone) && !SessionConfig.sharePlatform.phone.equals("0")) {
			phoneView.setText(SessionConfig.sharePlatform.phone);
		} else {
			phoneView.setText("");
		}
	}
	
	/**
	 * Request 3; the chosen image's Uri comes back in onActivityResult and is passed on to
	 * cropImage.
	 */
	static void pickImage(ProfileActivity activity) {
		activity.startActivityForResult(new Intent("android.intent.action.PICK",
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 3);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// Cancelled or failed results are ignored for all three request codes.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3:
				if (imageReturnedIntent == null) {
					break;
				}
				final Uri uri = imageReturnedIntent.getData();
				if (uri != null) {
					cropImage(uri);
				}
				break;
			case 4:
				if (imageReturnedIntent == null) {
					break;
				}
				// The crop screen hands back a file path in the path extra, not image data; an
				// empty path skips the upload.
				final String path = imageReturnedIntent.getStringExtra("path");
				if (!TextUtils.isEmpty(path)) {
					uploadDialog = new ProgressDialog(this);
					uploadDialog.setMessage("正在上传图像...");
					ApiClient api = new ApiClient(this);
					List<UploadFile> files = new ArrayList<UploadFile>();
					files.add(new UploadFile(path, "avatar"));
					
					// UploadCallback is given this activity so it can act on the response.
					api.upload(new UploadCallback(this), files);
				}
				break;
			case 5:
				// No intent check is needed here, because the camera wrote to the path chosen in
				// takePhoto rather than into the result intent.
				File captureFile = new File(FileConfig.getDirectory() + "capture_tmp_file.jpg");
				cropImage(Uri.fromFile(captureFile));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.avatar:
			Intent intent = new Intent(this, ImageBrowserActivity.class);
			intent.putExtra("url", SessionConfig.sharePlatform.avatarUrl);
			ToastHelper.startActivityWithTransition(this, intent);
			break;
		case R.id.btn_avatar:
			// Item 0 is the take-photo label and item 1 is the pick-local-image label;
			// AvatarSourceListener receives the clicked index.
			String[] items = {"拍照", "选择本地图片"};
			new AlertDialog.Builder(this)
					.setItems(items, new AvatarSourceListener(this)).create()
					.show();
			break;
		case R.id.layout_nickname:
			intent = new Intent(this, EditUsernameActivity.class);
			// extre_type tells EditUsernameActivity which row opened it: 1 for nickname, 2 for
			// username, 3 for phone.
			intent.putExtra("extre_type", 1);
			startActivity(intent);
			break;
		case R.id.layout_username:
			intent = new Intent(this, EditUsernameActivity.class);
			intent.putExtra("extre_type", 2);
			startActivity(intent);
			break;
		case R.id.layout_gender:
			// Male is stored as 1 and female as 2. The current gender goes to the adapter, and
			// GenderSelectListener gets the adapter to look up the chosen item.
			List<OptionListAdapter.OptionItem> genders = new ArrayList<OptionListAdapter.OptionItem>(2);
			OptionListAdapter.OptionItem male = new OptionListAdapter.OptionItem();
			male.label = "男";
			male.value = 1;
			genders.add(male);
			OptionListAdapter.OptionItem female = new OptionListAdapter.OptionItem();
			female.label = "女";
			female.value = 2;
			genders.add(female);
			OptionListAdapter genderAdapter = new OptionListAdapter(this, genders, SessionConfig.sharePlatform.gender);
			new AlertDialog.Builder(this).setTitle("性别").setAdapter(genderAdapter, 
					new GenderSelectListener(this, genderAdapter))
					.setNegativeButton(R.string.cancel, null).create().show();
			break;
		case R.id.layout_phone:
			intent = new Intent(this, EditUsernameActivity.class);
			intent.putExtra("extre_type", 3);
			startActivity(intent);
			break;
		// Only the province screen is opened here. SelectProvActivity moves on to the city screen
		// and closes itself once a city is chosen.
		case R.id.layout_province:
			startActivity(new Intent(this, SelectProvActivity.class));
			break;
		case R.id.layout_school:
			startActivity(new Intent(this, SelectSchoolActivity.class));
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		
		findViewById(R.id.avatar).setOnClickListener(this);
		findViewById(R.id.btn_avatar).setOnClickListener(this);
		findViewById(R.id.layout_nickname).setOnClickListener(this);
		findViewById(R.id.layout_username).setOnClickListener(this);
		findViewById(R.id.layout_gender).setOnClickListener(this);
		findViewById(R.id.layout_phone).setOnClickListener(this);
		findViewById(R.id.layout_province).setOnClickListener(this);
		findViewById(R.id.layout_school).setOnClickListener(this);
		
		avatarView = (ImageView) findViewById(R.id.avatar);
		nicknameView = (TextView) findViewById(R.id.text_nickname);
		usernameView = (TextView) findViewById(R.id.text_username);
		genderView = (TextView) findViewById(R.id.text_gender);
		phoneView = (TextView) findViewById(R.id.text_mobile);
		cityView = (TextView) findViewById(R.id.text_city);
		schoolView = (TextView) findViewById(R.id.text_school);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The selector screens set this flag when a field changes. The null check covers a session
		// that logout has already cleared.
		if (PreferenceHelper.getInstance(this).getBoolean("user_update", false) && SessionConfig.sharePlatform != null) {
			UpdateDataService.requestUserInfoUpdate(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here instead of in onCreate picks up values saved by the screens opened from
		// this one.
		refreshProfile();
	}
}
