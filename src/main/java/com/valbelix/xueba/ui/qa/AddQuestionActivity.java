/*
 * A screen for writing and posting a question. The user picks a grade and course in the selector,
 * types text, and may attach one image. The attached image is kept as a Uri in the picture view's
 * tag; onClick, tryClose and publish all treat a non-null tag as "an image is attached". publish
 * checks the input, builds an ImageUpload request and starts PublishTask. That task uploads the
 * image first and stores the returned tag on the request, then posts the question. Its onResult
 * shows the outcome, reopens the captcha dialog when asked, and logs an analytics event.
 */
package com.valbelix.xueba.ui.qa;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.config.PickImageManager;
import com.valbelix.xueba.config.QaCategoryManager;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.task.ImageUploadTask;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.ImageUpload;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.BasePickImageActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.PicUtils;
import com.valbelix.xueba.view.QaSelectView;
import com.valbelix.xueba.view.TitleView;
import com.valbelix.xueba.view.VerifyCodeDialog;

import java.io.File;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * 发布问题
 *
 */
public class AddQuestionActivity extends BasePickImageActivity implements
        View.OnClickListener {

    private TitleView titleView;
    private ImageView pictureView;
    private TextView hintView;
    EditText contentEdit;
    TextView categoryView;
    QaSelectView selectView;
    ImageView categoryArrow;

    /**
     * Read from the selector in onCreate; publish refuses to post unless both are positive.
     */
    int gradeId, courseId;

    /**
     * Created lazily by publish and reused; PublishTask shows and dismisses it.
     */
    private ProgressDialog progressDialog;
    ImageUpload pendingRequest;
    private PublishTask publishTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView inflates the layout, or theme attributes in
        // it would not resolve.
        setTheme(ThemeManager.getInstance(this).getThemeResId());
        setContentView(R.layout.activity_question_add);

        pictureView = (ImageView) findViewById(R.id.item_post_input_image);
        pictureView.setOnClickListener(this);
        contentEdit = (EditText) findViewById(R.id.item_post_input_content);
        categoryView = (TextView) findViewById(R.id.item_post_input_title);
        hintView = (TextView) findViewById(R.id.text_hint);
        hintView.setText(Html.fromHtml(getString(R.string.qa_hint_add_qa)));
        categoryArrow = (ImageView) findViewById(R.id.item_qa_category_arrow);
        selectView = (QaSelectView) findViewById(R.id.item_comment_top);
        selectView.setSelectedListener(new AddQuestionSelectListener(this));
        selectView.setOnExpandListener(new AddQuestionRotateListener(this));

        titleView = (TitleView)findViewById(R.id.title);
        titleView.setOnRightClickListener(new AddQuestionSubmitClickListener(this));
        titleView.setOnLeftClickListener(new AddQuestionClickListener(this));

        gradeId = selectView.getGradeId();
        courseId = selectView.getCourseId();

        categoryView.setText(QaCategoryManager.getInstance(this).getFilterLabel(this, gradeId, courseId));

        // imagePath is restored under "extra_image_path" so a photo taken before the activity was
        // recreated is shown again.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("extra_image_path");
        }

        // An existing path is redisplayed right away; otherwise a runnable is posted on the
        // selector after 500 ms.
        if (!TextUtils.isEmpty(imagePath)) {
            onImagePicked(Uri.fromFile(new File(imagePath)));
        } else {
            selectView.postDelayed(new AddQuestionPostRunnable(this), 500);
        }

        applyTheme();
    }

    @Override
    public void onBackPressed() {
        if (selectView.isExpanded()) {
            selectView.toggle();
        } else {
            tryClose();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_stay,
                R.anim.activity_out_to_bottom);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_post_input_image: {
                // The in-app camera is used only when the device has a camera, CAMERA is granted
                // and storage is available; otherwise the image dialogs take over.
                if (hasCamera(this) && hasCameraPermission(this) && FileUtils.isStorageAvailable()) {
                    // An image is already attached, so offer retake or delete instead of shooting
                    // straight away.
                    if (pictureView.getTag() != null) {
                        showImageOptions();
                    } else {
                        File rootDir = FileConfig.getRootDir();
                        if (rootDir != null) {
                            // The millisecond timestamp gives each capture its own file name, such
                            // as XuebaImg_<millis>.jpg, inside the app's root directory; if that
                            // directory is null, the tap does nothing.
                            imagePath = new File(rootDir,
                                    String.format("XuebaImg_%d.jpg",
                                            System.currentTimeMillis()))
                                    .getAbsolutePath();
                            Intent intent = new Intent(this, TakePictureActivity.class);
                            intent.putExtra("extra_crop_path", imagePath);
                            // Request code 14 is matched in onActivityResult, which then loads the
                            // file at imagePath.
                            this.startActivityForResult(intent, 14);
                        }
                    }
                } else {
                    if (pictureView.getTag() != null) {
                        showEditImageDialog();
                    } else {
                        showAddImageDialog();
                    }
                }
                break;
            }
        }
    }

    private boolean hasCameraPermission(Context context) {
        // checkCallingOrSelfPermission reports whether either the calling process or this app
        // holds the camera permission.
        return context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public void selectCategory(View v) {
        selectView.toggle();
    }

    public void showImageOptions() {
        String[] items = new String[]{"拍照", "删除图片"};
        new AlertDialog.Builder(this).setItems(items, new AddQuestionImageChoiceListener(this)).create().show();
    }

    @Override
    protected void onImageRemoved() {
        // Clearing the tag is what marks "no image" for publish, tryClose and onClick.
        pictureView.setImageDrawable(null);
        pictureView.setTag(null);
        pictureView.setBackgroundResource(0);
    }

    @Override
    protected void onImagePicked(Uri uri) {
        // Only a small preview is decoded, sampled to about 150 by 150; the tag keeps the full
        // Uri, which is what gets uploaded.
        final int screenWidth = 150;
        final int screenHeight = 150;
        Bitmap bitmap = PicUtils.decodeSampledBitmap(this, uri, screenWidth,
                screenHeight, false);
        // If decoding fails, the view and tag stay unchanged, so any earlier image remains
        // attached.
        if (bitmap != null) {
            pictureView.setImageBitmap(bitmap);
            pictureView.setBackgroundResource(R.color.white);
            pictureView.setTag(uri);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        logger.e("requestCode=" + requestCode + "，resultCode="
                + resultCode);
        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 14) {
                // For a camera result the photo was already written to imagePath; a null data
                // intent is treated as no result.
                if (data != null && !TextUtils.isEmpty(imagePath)) {
                    onImagePicked(Uri.fromFile(new File(imagePath)));
                }
            } else {
                // Any other request code is handed to PickImageManager, which returns a file path,
                // or an empty one when there is nothing to show.
                String picPath = PickImageManager.getInstance()
                        .handleActivityResult(this, requestCode, data,
                                -1, -1, -1, -1, 100,
                                null);
                if (!TextUtils.isEmpty(picPath)) {
                    onImagePicked(Uri.fromFile(new File(picPath)));
                }
            }
        }
    }

    public void tryClose() {
        // The screen closes without asking only when the trimmed text is empty and no image is
        // attached; text that is only whitespace counts as empty.
        if (TextUtils.isEmpty(contentEdit.getText().toString().trim())
                && pictureView.getTag() == null) {
            finish();
        } else {
            confirmDiscard();
        }
    }

    public void confirmDiscard() {
        DialogUtils.showTwoButtonHint(this, "放弃", "否", getString(R.string.app_name), "是否放弃发布？", new AddQuestionPromptListener(this));
    }


    // 发布问题
    public void publish() {
        // Grade and course must both be chosen (positive); otherwise only a toast is shown.
        if (gradeId > 0 && courseId > 0) {
            // A task that is still running blocks a second tap, so the same question is not posted
            // twice.
            if (publishTask == null || !publishTask.isRunning()) {
                Uri[] images = null;
                if (pictureView.getTag() != null) {
                    images = new Uri[]{(Uri) pictureView.getTag()};
                }

                String content = contentEdit.getText().toString();
                // An image alone is enough to post; text is required only when there is no image.
                if (images == null && content.trim().length() <= 0) {
                    ToastHelper.show(this, R.string.qa_content_empty);
                } else if (content.length() > 500) {
                    ToastHelper.show(this, R.string.circle_post_content_exceed);
                } else {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setMessage(getString(R.string.circle_posting));
                    }
                    // The request is kept in pendingRequest as well as being handed to the task.
                    pendingRequest = new ImageUpload(String.valueOf(gradeId),
                            String.valueOf(courseId), contentEdit.getText()
                            .toString(), images, null, null);
                    startPublish(pendingRequest);
                }
            }
        } else {
            ToastHelper.show(this, "请选择年级、学科");
        }
    }

    public void startPublish(ImageUpload request) {
        publishTask = new PublishTask(this, request);
        publishTask.execute(new Void[0]);
    }

    public void showMessage(final String captchaUrl) {
        // Opened from onResult when the server asks for a captcha or rejects one; captchaUrl comes
        // from the result's data.
        VerifyCodeDialog verifyCodeDialog = new VerifyCodeDialog(this, new AddQuestionTextListener(this));
        verifyCodeDialog.showCode(captchaUrl);
    }

    // 发布问题任务
    class PublishTask extends ImageUploadTask {
        ImageUpload request;

        public PublishTask(Context context, ImageUpload request) {
            super(context);
            this.request = request;
            this.category = "forum";
            setShowMessage(true);
            setCaptchaEnabled(true);
        }

        @Override
        protected ApiResult runInBackground() {
            return publishQuestion();
        }

        protected ApiResult publishQuestion() {
            ApiResult apiResult = null;
            // With no network, type 2 is returned and no request is made.
            if (!NetworkUtils.isConnected(context)) {
                apiResult = ApiResult.of(2);
            } else {
                // 上传图片
                if (request.images != null && TextUtils.isEmpty(request.tag)) {
                    String tag = uploadImages(request.images);
                    if (tag != null) {
                        request.tag = tag;
                    } else {
                        // A failed upload (null tag) ends the task with type 1 before the question
                        // is sent.
                        return ApiResult.of(1);
                    }
                }

                HttpResponse response;
                try {
                    response = new QuestionApi(context).addQuestion(request);
                    // A null response maps to type 6; a body that parses to a null result is
                    // treated as success (type 0).
                    if (response == null) {
                        apiResult = ApiResult.of(6);
                    } else {
                        String body = response.getBody();
                        apiResult = parseResponse(new JSONObject(body));
                        if (apiResult == null) {
                            apiResult = ApiResult.of(0);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a body that is not valid JSON, becomes type 1
                    // (failure).
                    apiResult = ApiResult.of(1);
                }
            }

            return apiResult;
        }

        @Override
        protected void showProgress() {
            super.showProgress();
            DialogUtils.showDialog(progressDialog);
        }

        @Override
        protected void onResult(ApiResult result) {
            super.onResult(result);
            // The progress dialog is dismissed for every outcome.
            DialogUtils.dismissDialog(progressDialog);
            HashMap<String, String> params = new HashMap<String, String>();
            // Type 0 shows a toast and closes the screen; type 1 shows a failure toast and keeps
            // the draft.
            if (result.type == 0) {
                params.put("状态", "成功");
                ToastHelper.show(AddQuestionActivity.this,
                        R.string.http_publish_ok);
                AddQuestionActivity.this.finish();
            } else if (result.type == 1) {
                params.put("状态", "失败");
                ToastHelper.show(AddQuestionActivity.this,
                        R.string.http_send_failed);
            } else if (result.type == 4
                    || result.type == 5) {
                if (result.type == 4) {
                    params.put("状态", "输入验证码");
                }
                if (result.type == 5) {
                    params.put("状态", "验证码错误");
                }

                if (result.type == 5) {
                    if (!TextUtils.isEmpty(result.message)) {
                        ToastHelper.show(AddQuestionActivity.this, result.message);
                    }
                }
                AddQuestionActivity.this.showMessage((String) result.data);
            } else if (result.type == 3) {
                params.put("状态",
                        "（服务器）" + result.message);
            }

            if (request.images == null) {
                params.put("图", "无图");
            } else {
                params.put("图", "有图");
            }

            // The category label is rebuilt from the request's name and subject fields, parsed as
            // integers.
            params.put("分类", QaCategoryManager.getInstance(AddQuestionActivity.this).getFilterLabel(
                AddQuestionActivity.this, Integer.valueOf(request.name), Integer.valueOf(request.subject)));

            // 日志
            Analytics.onEvent(AddQuestionActivity.this, "qa_add_question", params);
        }

    }

    private void applyTheme() {
        // The selector gets its own binder, scoped to its view tree, and is added as a setter so
        // it is themed along with the rest of the screen.
        ThemeAttrBinder binder = new ThemeAttrBinder(selectView);
        binder.bindBackground(R.id.item_comment_top_linear, R.attr.page_background_color);
        themeApplier = new ThemeBuilder(this).backgroundColor(R.id.ll_grade,
                R.attr.item_background_drawable).textColor(R.id.item_post_input_title,
                R.attr.item_text_color).backgroundColor(R.id.title,
                R.attr.title_background_color).backgroundColor(R.id.root,
                R.attr.page_background_color).textColor(R.id.item_post_input_content,
                R.attr.item_text_color).backgroundColor(R.id.item_post_input_content,
                R.attr.item_background_drawable).backgroundColor(R.id.rl_pic_bg,
                R.attr.item_background_drawable).backgroundDrawable(R.id.rl_pic_bg_drawable,
                R.attr.item_pic_bg_drawable).hintColor(R.id.item_post_input_content,
                R.attr.item_text_hint).addSetter(binder).build();
    }
}
