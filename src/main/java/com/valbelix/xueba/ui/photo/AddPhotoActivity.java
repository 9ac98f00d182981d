/*
 * Lets the user publish one photo with an optional description and at most one tag, then opens the
 * new photo's detail screen. The starting intent may preset the image URI and the tag. A picked
 * image's URI is stored as the ImageView's view tag, and publish() reads it back from there, so
 * that view holds the selected-image state. publish() checks the input, builds a PhotoUpload and
 * runs a PublishTask; the task uploads the image if needed, posts the photo, and its onResult
 * branches on the result type to finish, show a toast or ask for a captcha.
 */
package com.valbelix.xueba.ui.photo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.PhotoApi;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.photo.Tag;
import com.valbelix.xueba.task.ImageUploadTask;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.PhotoUpload;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BasePickImageActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.PicUtils;
import com.valbelix.xueba.view.TitleView;
import com.valbelix.xueba.view.VerifyCodeDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发布照片
 */
public class AddPhotoActivity extends BasePickImageActivity implements View.OnClickListener {
	protected TitleView titleView;
	protected ImageView photoView;
	protected EditText descriptionInput;
	protected TextView tagView;

	protected ProgressDialog progressDialog;
	protected PublishTask publishTask;
	protected PhotoUpload publishRequest;

	protected Uri photoUri;
	protected Tag tag = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the views exist, so photoUri and tag are already set when refreshTagView and
		// onImagePicked run further down.
		readIntent();

		// The theme has to be set before setContentView so that the inflated views resolve their
		// theme attributes against it.
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_photo_add);

		titleView = (TitleView) findViewById(R.id.title);
		titleView.setOnRightClickListener(this);
		titleView.setOnLeftClickListener(this);
		photoView = (ImageView) findViewById(R.id.item_comment_reply_emotion);
		descriptionInput = (EditText) findViewById(R.id.item_post_input_title);
		tagView = (TextView) findViewById(R.id.item_photo_tag);

		titleView.setOnRightClickListener(this);
		photoView.setOnClickListener(this);

		refreshTagView();

		// A URI from the intent is handled as if it had just been picked, which also sets the view
		// tag that publish() requires.
		if (photoUri != null) {
			onImagePicked(photoUri);
		}

		// FocusInputRunnable is posted on the input's queue and runs 250 ms after onCreate.
		descriptionInput.postDelayed(new FocusInputRunnable(this), 250);

		applyTheme();
	}

	/**
	 * extra_photo_uri arrives as a string and is parsed into a Uri; when an extra is missing,
	 * photoUri or tag stays null.
	 */
	public void readIntent() {
		Intent intent = getIntent();

		String path = intent.getStringExtra("extra_photo_uri");
		if (path != null) {
			photoUri = Uri.parse(path);
		}

		tag = (Tag) intent.getParcelableExtra("extra_tag");
	}

	/**
	 * With no tag or an empty name, a placeholder is shown in the hint colour; otherwise the name
	 * is shown in item_text_color, resolved from the current theme so it follows the theme set in
	 * onCreate.
	 */
	public void refreshTagView() {
		if (tag == null || TextUtils.isEmpty(tag.name)) {
			tagView.setText("输入标签");
			tagView.setTextColor(getResources().getColor(R.color.edit_text_hint));
		} else {
			tagView.setText(tag.name);
			TypedValue value = new TypedValue();
			getTheme().resolveAttribute(R.attr.item_text_color, value, true);
			tagView.setTextColor(value.data);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; a cancelled result is dropped here for every request code and
		// never reaches the superclass.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				// Request code 1 matches selectTag; the returned data is expected to be non-null,
				// and a missing extra clears the tag so the placeholder comes back.
				tag = (Tag) data.getParcelableExtra("extra_tag");
				refreshTagView();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish path, including a successful publish, leaves with the slide-out-to-bottom
		// animation.
		overridePendingTransition(R.anim.activity_stay, R.anim.activity_out_to_bottom);
	}

	@Override
	public void onBackPressed() {
		confirmDiscard();
	}

	public void confirmDiscard() {
		// The dialog's choice goes to AddPhotoFinishListener, which is given this activity.
		DialogUtils.showTwoButtonHint(this, "放弃", "否", getString(R.string.app_name), "是否放弃发布？", new AddPhotoFinishListener(this));
	}

	public void selectTag(View v) {
		Intent intent = new Intent(this, SelectTagActivity.class);
		// The current tag name is passed as tag_name only when it is non-empty.
		if (tag != null && !TextUtils.isEmpty(tag.name)) {
			intent.putExtra("tag_name", tag.name);
		}
		// Request code 1 must stay in step with the case in onActivityResult.
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.activity_in_from_bottom, R.anim.activity_stay);
	}

	@Override
	protected void onImageRemoved() {
	}

	@Override
	protected void onImagePicked(Uri uri) {
		// Only a small sampled preview (120x120 requested) is decoded for display; the URI kept as
		// the view tag is what gets uploaded.
		Bitmap b = PicUtils.decodeSampledBitmap(this, uri, 120, 120, false);
		photoView.setImageBitmap(b);
		photoView.setTag(uri);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right:
			publish();
			break;
		case R.id.title_icon:
			confirmDiscard();
			break;
		case R.id.item_comment_reply_emotion:
			showAddImageDialog();
			break;

		default:
			break;
		}
	}

	public void publish() {
		// Taps are ignored while an earlier task is still running, so a publish cannot be
		// submitted twice at once.
		if (publishTask == null || !publishTask.isRunning()) {
			// The length is counted in Java chars: 200 passes, 201 is rejected.
			if (descriptionInput.getText().toString().length() > 200) {
				ToastHelper.showToast(this, "描述最多200字");
				return;
			}

			Object image = photoView.getTag();
			if (image == null) {
				ToastHelper.showToast(this, "照片不能为空");
				return;
			}

			Uri photoUri = (Uri) image;
			// The progress dialog is created once and reused by later attempts;
			// PublishTask.onPreExecute shows it.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.circle_posting));
			}

			publishRequest = new PhotoUpload(descriptionInput.getText().toString(), photoUri, null, null, getTagJson());
			startPublish(publishRequest);
		}
	}

	public String getTagJson() {
		// Returns null when no tag is set; otherwise a one-element JSON array that wraps
		// tag.toJson().
		String tagJson = null;
		if (tag != null) {
			JSONArray array = new JSONArray();
			array.put(tag.toJson());
			tagJson = array.toString();
		}

		return tagJson;
	}

	public void startPublish(PhotoUpload request) {
		// Each attempt gets a new task, and this field is what publish() checks to block
		// overlapping runs.
		publishTask = new PublishTask(this, request);
		publishTask.execute(new Void[0]);
	}

	public void showMessage(String message) {
		// The captcha payload from the server is passed to VerifyCodeDialog, and
		// AddPhotoDescriptionListener handles what the user enters.
		new VerifyCodeDialog(this, new AddPhotoDescriptionListener(this)).showCode(message);
	}

	/**
	 * Result types produced here: 0 success carrying the photo id, 1 failure, 2 no network, 6 no
	 * response; other types come through parseResponse.
	 */
	class PublishTask extends ImageUploadTask {
		PhotoUpload upload;

		public PublishTask(Context context, PhotoUpload request) {
			super(context);
			this.upload = request;
			category = "photo";
			setShowMessage(true);
			setCaptchaEnabled(true);
		}

		@Override
		protected Object request() {
			return publishPhoto();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtils.showDialog(AddPhotoActivity.this.progressDialog);

		}

		@Override
		protected void onPostExecute(Object data) {
			// publishPhoto returns an ApiResult on every path, so this cast holds.
			onResult((ApiResult) data);
		}

		@Override
		protected void onResult(ApiResult data) {
			super.onResult(data);

			// The dialog is dismissed for every result type; types 2 and 6 add no status, so
			// analytics is logged with empty params.
			DialogUtils.dismissDialog(AddPhotoActivity.this.progressDialog);
			HashMap<String, String> params = new HashMap<String, String>();
			if (data.type == 0) {
				params.put("状态", "成功");
				ToastHelper.showToast(AddPhotoActivity.this, R.string.http_publish_ok);
				// On success data holds the Long photo id that publishPhoto boxed.
				long id = (Long) data.data;
				AddPhotoActivity.this.startActivity(new Intent(context, PhotoDetailActivity.class).putExtra("photo_id", id));
				AddPhotoActivity.this.finish();
			} else if (data.type == 1) {
				params.put("状态", "失败");
				ToastHelper.showToast(AddPhotoActivity.this, R.string.http_send_failed);
			} else if (data.type == 4 || data.type == 5) {
				// captcha required or wrong
				if (data.type == 4) {
					params.put("状态", "输入验证码");
				}
				if (data.type == 5) {
					params.put("状态", "验证码错误");
				}
				if (data.type == 5 && !TextUtils.isEmpty(data.message)) {
					ToastHelper.showToast(AddPhotoActivity.this, data.message);
				}
				// For types 4 and 5, data is expected to be the captcha payload as a String.
				AddPhotoActivity.this.showMessage((String) data.data);
			} else if (data.type == 3) {
				params.put("状态", "（服务器）" + data.message);
			}

			Analytics.logEvent(AddPhotoActivity.this, "click_photo_add", params);
		}

		protected ApiResult publishPhoto() {
			if (!NetworkUtils.isNetworkAvailable(context)) {
				return ApiResult.of(2);
			}

			// The image is uploaded only while text is empty; the upload result's JSON is then
			// stored in text, so a later run on this same PhotoUpload skips the upload.
			if (upload.image != null && TextUtils.isEmpty(upload.text)) {
				UploadResult result = uploadImage(upload.image);

				if (result == null) {
					// A null upload result is reported as a plain failure, type 1.
					return ApiResult.of(1);
				}

				upload.text = result.toJson().toString();
			}

			try {
				PhotoApi api = new PhotoApi(context);
				HttpResponse response = api.addPhoto(upload.name, upload.text, upload.link, upload.tag);
				if (response == null) {
					return ApiResult.of(6);
				}

				JSONObject json = response.getJsonObject();
				ApiResult errResult = parseResponse(json);
				// A non-null result from parseResponse is returned unchanged, which is how the
				// error and captcha types reach onResult.
				if (errResult != null) {
					return errResult;
				}

				// The success body must contain data.photo_id; a missing key throws a
				// JSONException, which the catch turns into type 1.
				JSONObject body = json.getJSONObject("data");

				long id = body.getLong("photo_id");

				return ApiResult.of(0, null, Long.valueOf(id));
			} catch (Exception e) {
				return ApiResult.of(1);
			}
		}

	}

	private void applyTheme() {
		themeApplier = new ThemeBuilder(this).build();
	}
}
