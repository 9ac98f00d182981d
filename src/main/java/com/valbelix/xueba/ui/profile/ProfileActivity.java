/*
 * Shows the signed-in user's profile and lets the user change the avatar, nickname, signature,
 * sex, age, city and school. Taps in onClick open dialogs or other screens, and most of them come
 * back through onActivityResult under request codes 3 to 8. The avatar path runs from the camera
 * or the gallery into cropImage, then to uploadAvatar and the background AvatarUploadTask. Text
 * edits are written to the shared user field, saved locally and marked with the "user_update"
 * preference, which onDestroy checks before starting a background user update. refreshViews copies
 * the user into the views after each resume and after a successful upload.
 */
package com.valbelix.xueba.ui.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.adapter.OptionListAdapter;
import com.valbelix.xueba.data.AreaManager;
import com.valbelix.xueba.common.ResultCode;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.ImageBrowserActivity;
import com.valbelix.xueba.view.cropimage.CropImageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ProfileActivity extends BaseBrightnessActivity implements View.OnClickListener {
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected DisplayImageOptions imageOptions;
    /**
     * The user that refreshViews reads and that every edit writes. onCreate finishes the activity
     * when it is null, and refreshViews and onDestroy skip their work in that case.
     */
    protected User user;

    public ImageView avatarView;
    public TextView usernameView;
    public TextView descriptionView;
    public TextView sexView;
    public TextView ageView;
    public TextView cityView;
    public TextView universityView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // 绑定点击事件
        this.findViewById(R.id.profile_icon).setOnClickListener(this);
        this.findViewById(R.id.profile_icon_linear).setOnClickListener(this);
        this.findViewById(R.id.profile_username_linear).setOnClickListener(this);
        this.findViewById(R.id.profile_description_linear)
                .setOnClickListener(this);
        this.findViewById(R.id.profile_sex_linear).setOnClickListener(this);
        this.findViewById(R.id.profile_age_linear).setOnClickListener(this);
        this.findViewById(R.id.profile_city_linear).setOnClickListener(this);
        this.findViewById(R.id.profile_university_linear).setOnClickListener(this);

        // 初始化视图
        avatarView = (ImageView) this.findViewById(R.id.profile_icon);
        avatarView.setTag(R.drawable.ic_avatar_default);
        usernameView = (TextView) this.findViewById(R.id.profile_username);
        descriptionView = (TextView) this
                .findViewById(R.id.profile_description);
        sexView = (TextView) this.findViewById(R.id.profile_sex);
        ageView = (TextView) this.findViewById(R.id.profile_age);
        cityView = (TextView) this.findViewById(R.id.profile_city);
        universityView = (TextView) this.findViewById(R.id.profile_university);
        // Shows the default avatar while the real one loads, and caches the picture in memory and
        // on disk so later visits reuse it.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_avatar_default).cacheInMemory(true)
                .cacheOnDisk(true).build();

        user = getCurrentUser();
        // Without a signed-in user there is nothing to show or edit, so the screen closes itself.
        if (user == null) {
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so refreshing here also shows edits saved from
        // the text input screens and the city screen.
        refreshViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set by any edit saved in onActivityResult, so leaving the screen after at
        // least one change starts UpdateDataService.
        if (PreferenceHelper.getInstance(this).getBoolean("user_update", false)) {
            if (user != null) {
                UpdateDataService.startUserInfoUpdate(this);
            }
        }
    }

    private void refreshViews() {
        if (user != null) {
            imageLoader.displayImage(user.avatar, avatarView, imageOptions);
            usernameView.setText(user.nickname);
            descriptionView.setText(user.signature);
            sexView.setText(user.getSexLabel());
            cityView.setText(AreaManager.getInstance(this).getCityName(
                    user.cityId));
            universityView.setText(user.school);

            // Age is a string in which "0" means unset, so both an empty value and "0" show as a
            // blank field.
            if (TextUtils.isEmpty(user.age) || user.age.equals("0")) {
                ageView.setText("");
            } else {
                ageView.setText(user.age);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The icon itself opens the large image, while the row that holds it opens the chooser for
        // a new avatar.
        switch (view.getId()) {
            case R.id.profile_icon_linear:
                showAvatarChooser();
                break;
            case R.id.profile_icon:
                Intent avatarIntent = new Intent(this, ImageBrowserActivity.class);
                // Both the large and the tiny URL are passed to the viewer.
                avatarIntent.putExtra("extra_url_large", user.avatar);
                avatarIntent.putExtra("extra_url_tiny", user.avatarTiny);
                ToastHelper.startActivityWithAnim(this, avatarIntent, R.anim.alpha_in, R.anim.alpha_out);
                break;
            case R.id.profile_username_linear:
                Intent intent = new Intent(this, TextInputActivity.class);
                // Nickname editing uses one line and a limit of 20, with the
                // "extra_text_content_null" extra set to false; the result comes back under
                // request code 6.
                intent.putExtra("extra_line_number", 1);
                intent.putExtra("extra_text_content", user.nickname);
                intent.putExtra("extra_text_content_length", 20);
                intent.putExtra("extra_title", "修改昵称");
                intent.putExtra("extra_text_content_null", false);
                this.startActivityForResult(intent, 6);
                break;
            case R.id.profile_description_linear:
                Intent intentDescription = new Intent(this, TextInputActivity.class);
                // The signature gets four lines and a limit of 60 and comes back under code 7.
                intentDescription.putExtra("extra_line_number", 4);
                intentDescription.putExtra("extra_text_content", user.signature);
                intentDescription.putExtra("extra_text_content_length", 60);
                intentDescription.putExtra("extra_title", "修改个性签名");
                this.startActivityForResult(intentDescription, 7);
                break;
            case R.id.profile_sex_linear:
                showGenderDialog();
                break;
            case R.id.profile_age_linear:
                Intent ageIntent = new Intent(this, TextInputActivity.class);
                // Same rule as refreshViews: an unset age ("0" or empty) is offered as an empty
                // field, not as "0".
                if (TextUtils.isEmpty(user.age) || user.age.equals("0")) {
                    ageIntent.putExtra("extra_text_content", "");
                } else {
                    ageIntent.putExtra("extra_text_content", user.age);
                }
                // A limit of 2 and input type 2 are passed for age; the result comes back under
                // code 8.
                ageIntent.putExtra("extra_text_content_length", 2);
                ageIntent.putExtra("extra_title", "修改年龄");
                ageIntent.putExtra("extra_input_type", 2);
                this.startActivityForResult(ageIntent, 8);
                break;
            case R.id.profile_city_linear:
                // City and school screens are started without a result code; the city screen saves
                // the choice itself, and onResume shows it.
                Intent cityIntent = new Intent(this, SelectProvActivity.class);
                startActivity(cityIntent);
                break;
            case R.id.profile_university_linear:
                Intent universityIntent = new Intent(this, SelectEducationActivity.class);
                startActivity(universityIntent);
                break;
        }

    }

    /**
     * 性别选择对话框
     */
    private void showGenderDialog() {
        // Option values 1 and 2 are the numbers written as the user's sex, and user.sex is passed
        // to the adapter with the list.
        List<OptionListAdapter.OptionItem> list = new ArrayList<OptionListAdapter.OptionItem>(2);
        OptionListAdapter.OptionItem optionItem = new OptionListAdapter.OptionItem();
        optionItem.label = "男";
        optionItem.value = 1;
        list.add(optionItem);
        optionItem = new OptionListAdapter.OptionItem();
        optionItem.label = "女";
        optionItem.value = 2;
        list.add(optionItem);
        @SuppressWarnings({"rawtypes", "unchecked"})
        OptionListAdapter adapter = new OptionListAdapter(this, list, user.sex);
        new AlertDialog.Builder(this).setTitle("性别")
                .setAdapter(adapter, new GenderSelectListener(this, adapter))
                .setNegativeButton(R.string.btn_cancel, null).create().show();
    }

    /**
     * 头像选取对话框
     */
    private void showAvatarChooser() {
        // AlertDialog passes the tapped index to the listener, so index 0 is the camera and index
        // 1 is the gallery.
        String[] items = new String[]{"拍照", "选择本地图片"};
        new AlertDialog.Builder(this).setItems(items, new AvatarChooserListener(this)).create().show();
    }

    /**
     * 从图库中取得头像
     */
    final void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Code 3 sends the picked image through handlePickResult into the crop step.
        startActivityForResult(intent, 3);
    }

    /**
     * 拍照获取头像
     */
    final void takePhoto() {
        // When FileUtils.isAvailable fails or there is no cache folder, nothing happens and the
        // user gets no message.
        if (FileUtils.isAvailable(this)) {
            File imageFolder = FileConfig.getImageCacheDir();
            if (imageFolder != null) {
                Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes to a fixed file name that code 5 rebuilds from the same
                // folder, so the two names must stay equal.
                imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imageFolder,
                        "capture_tmp_file.jpg")));
                startActivityForResult(imageCaptureIntent, 5);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.info("=========onActivityResult=========");
        // Cancelled or failed results are ignored, which leaves the user unchanged.
        if (resultCode == RESULT_OK) {
            String result = null;
            if (data != null) {
                // Only the text input screens (codes 6 to 8) use this value; the image codes read
                // their own data.
                result = data.getStringExtra("extra_result_text");
            }
            // Both avatar sources reach code 4: gallery (3) and camera (5) each call cropImage,
            // which returns under 4 for upload.
            switch (requestCode) {
                case 3:
                    // 从图库中选择
                    handlePickResult(data);
                    break;
                case 4:
                    // 剪切图像完成
                    uploadAvatar(data);
                    break;
                case 5:
                    // 拍照完成
                    cropImage(Uri.fromFile(new File(FileConfig.getImageCacheDir(), "capture_tmp_file.jpg")));
                    break;
                case 6:
                    // 昵称
                    if (!TextUtils.isEmpty(result)) {
                        user.nickname = result;
                        user.saveLocally(this);
                        PreferenceHelper.getInstance(this).putBoolean("user_update", true);
                    }
                    break;
                case 7:
                    // 个性签名
                    if (result != null) {
                        user.signature = result;
                        user.saveLocally(this);
                        PreferenceHelper.getInstance(this).putBoolean("user_update", true);
                    }
                    break;
                case 8:
                    // 年龄
                    if (result != null) {
                        // Clearing the field stores "0", the value that refreshViews and onClick
                        // read as unset.
                        if (TextUtils.isEmpty(result)) {
                            user.age = "0";
                        } else {
                            // Parsing and printing again gives a canonical number, for example
                            // "07" becomes "7".
                            user.age = String.valueOf(Integer.valueOf(result));
                        }
                        user.saveLocally(this);
                        // The age is also reported as an analytics event under the key "age".
                        HashMap<String, String> valuesAge = new HashMap<String, String>();
                        valuesAge.put("age", user.age);
                        Analytics.onEvent(this, "profile_select_age", valuesAge);
                        PreferenceHelper.getInstance(this).putBoolean("user_update", true);
                    }
                    break;
            }
        }
    }

    /**
     * 从图库中获取图片后，进行裁剪
     */
    public void handlePickResult(Intent data) {
        // A null intent or a null data URI ends the flow here without a crop.
        if (data != null) {
            Uri uri = data.getData();
            if (uri == null) {
                log.debug("uri is null");
                return;
            }
            cropImage(uri);
        }
    }

    /**
     * 裁剪图片
     */
    private void cropImage(Uri uri) {
        // The crop screen gets the source image, a square aspect and a fixed output size, and
        // reports back under code 4.
        Intent intent = new Intent(this, CropImageActivity.class);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // 取得窗口可见区域
        Rect viewRect = new Rect();
        Window window = this.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(viewRect);
        int screenWidth = ToastHelper.getScreenWidth(this);
        int screenHeight = ToastHelper.getScreenHeight(this);
        // The smaller screen side is used, for example 1080 on a 1080x1920 screen.
        int cropSize = screenWidth;
        if (screenWidth > screenHeight) {
            cropSize = screenHeight;
        }

        // 设置裁剪区域比例
        intent.putExtra("extra_aspect_x", cropSize);
        intent.putExtra("extra_aspect_y", cropSize);

        // 设置裁剪图片大小
        intent.putExtra("extra_output_x", 200);
        intent.putExtra("extra_output_y", 200);

        intent.putExtra("extra_compress", 100);

        // 将图像信息返回到data中
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 4);
    }

    /**
     * 上传剪切之后的图像
     */
    public void uploadAvatar(Intent data) {
        if (data == null) {
            log.debug("data is null");
            return;
        }
        // 直接上传到服务器
        String path = data.getStringExtra("extra_out_path");
        if (!TextUtils.isEmpty(path)) {
            AvatarUploadTask task = new AvatarUploadTask(path, this);
            // Nothing is uploaded when the path is missing or empty.
            task.execute(new Void[0]);
        }
    }

    /**
     * 头像上传任务
     */
    class AvatarUploadTask extends ApiRequest<Void, Void, ResultCode> {
        /**
         * The path of the cropped file to send, plus the context used for the API client and the
         * progress dialog.
         */
        private String filePath;
        private Context context;
        private ProgressDialog progressDialog;

        public AvatarUploadTask(String file, Context context) {
            this.filePath = file;
            this.context = context;
            // The dialog is built here but shown only in onPreExecute.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("正在上传图像...");
        }

        @Override
        protected ResultCode doInBackground() {
            // Success requires a response, a "code" field equal to 0 and a "data" object with both
            // avatar URLs; anything else, or any exception, gives RESULT_ERROR.
            UserApi client = new UserApi(context);
            try {
                HttpResponse res = client.updateAvatar(filePath);
                if (res == null) {
                    return ResultCode.RESULT_ERROR;
                }

                JSONObject json = res.getJson();
                if (!json.has("code")) {
                    return ResultCode.RESULT_ERROR;
                }

                if (json.getInt("code") != 0) {
                    return ResultCode.RESULT_ERROR;
                }

                JSONObject data = json.getJSONObject("data");

                // 更新用户头像
                User user = AccountManager.getInstance(context).getUser();
                user.avatar = data.getString("avatar");
                user.avatarTiny = data.getString("avatar_tiny");
                // 保存用户信息
                user.saveLocally(ProfileActivity.this);

                return ResultCode.RESULT_OK;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ResultCode.RESULT_ERROR;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog blocks the screen until onPostExecute dismisses it.
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(ResultCode result) {
            super.onPostExecute(result);
            // The dialog is dismissed in both outcomes before the toast.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (ResultCode.RESULT_OK == result) {
                // Only on success are the views refreshed, so the new avatar URL is loaded.
                refreshViews();
                ToastHelper.showToast(ProfileActivity.this, "上传成功");
            } else {
                ToastHelper.showToast(ProfileActivity.this, "上传失败");
            }
        }
    }
}
