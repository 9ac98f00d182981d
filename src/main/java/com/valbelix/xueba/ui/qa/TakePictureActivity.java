/*
 * Camera screen that captures a photo, saves it to the app's root folder, sends it to cropping and
 * returns the cropped file path to its caller as extra_out_path. A first-run guide hides the
 * camera controls until the user dismisses it. XuebaSurfaceView owns the camera; this activity
 * asks it for pictures and gets the JPEG bytes back in onPictureTaken, or a camera failure in
 * onCameraError. The crop destination comes from the intent and is kept across recreation in saved
 * state.
 */
package com.valbelix.xueba.ui.qa;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.config.PickImageManager;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.ui.qa.XuebaSurfaceView.CameraCallback;

import java.io.File;
import java.io.FileOutputStream;

public class TakePictureActivity extends BaseFragmentActivity implements
        PictureCallback, OnClickListener, CameraCallback {

    private XuebaSurfaceView cameraView;
    private ImageView lightButton;
    private ImageView takeButton;
    private ImageView closeButton;
    private ImageView albumButton;
    private ImageView guideImage;
    private Button guideButton;

    /**
     * Absolute path of the last raw capture; it is deleted once a cropped result comes back.
     */
    private String savedPicturePath;
    /**
     * Destination for the cropped image, passed to both the crop start and the result handling of
     * PickImageManager.
     */
    private String cropPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_picture);

        cameraView = (XuebaSurfaceView) findViewById(R.id.qa_camera);
        // Registers this activity for camera errors, so a failed camera open finishes the screen
        // with result 2.
        cameraView.setCameraCallback(this);
        lightButton = (ImageView) findViewById(R.id.qa_camera_light);
        takeButton = (ImageView) findViewById(R.id.qa_camera_take);
        closeButton = (ImageView) findViewById(R.id.qa_camera_close);
        albumButton = (ImageView) findViewById(R.id.qa_camera_album);
        guideImage = (ImageView) findViewById(R.id.qa_camera_guide);
        guideButton = (Button) findViewById(R.id.qa_camera_guide_btn);

        cropPath = getIntent().getStringExtra("extra_crop_path");
        // The saved value is used only when the intent carries no path.
        if (TextUtils.isEmpty(cropPath) && savedInstanceState != null) {
            cropPath = savedInstanceState
                    .getString("extra_crop_path");
        }
        refresh();
    }

    /**
     * 刷新界面
     */
    public void refresh() {
        // The guide stays on, with every camera control hidden, until capture_guide is set to
        // false; it defaults to true, so a first launch shows the guide.
        if (PreferenceHelper.getInstance(this).getBoolean("capture_guide", true)) {
            lightButton.setVisibility(View.GONE);
            takeButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            albumButton.setVisibility(View.GONE);
            guideImage.setVisibility(View.VISIBLE);
            guideButton.setVisibility(View.VISIBLE);
        } else {
            updateFlashButton();
            takeButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            albumButton.setVisibility(View.VISIBLE);
            guideImage.setVisibility(View.GONE);
            guideButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("extra_crop_path", cropPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        cropPath = savedInstanceState
                .getString("extra_crop_path");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Passing null only triggers autofocus: XuebaSurfaceView skips the capture when no picture
        // callback is set, so tapping the preview focuses without shooting.
        case R.id.qa_camera:
            cameraView.takePicture(null);
            break;
        case R.id.qa_camera_close:
            finish();
            break;
        case R.id.qa_camera_light:
            // Flips the torch, then redraws the icon from the view's recorded state, which only
            // changes if the camera accepted the new flash mode.
            cameraView.setLight(!cameraView.isLightOn());
            updateFlashButton();
            break;
        case R.id.qa_camera_take:
            cameraView.takePicture(this);
            break;
        case R.id.qa_camera_album:
            PickImageManager.getInstance().pickFromAlbum(this, null);
            break;
        case R.id.qa_camera_guide_btn:
            // Dismissing the guide is stored in preferences, so later launches go straight to the
            // camera controls.
            PreferenceHelper.getInstance(this).putBoolean("capture_guide", false);
            refresh();
            break;
        }
    }

    @Override
    public void onCameraError() {
        ToastHelper.show(this,
                "调用摄像头失败，请检查权限");
        // Result code 2 differs from both RESULT_OK and RESULT_CANCELED, letting the caller tell a
        // camera failure apart.
        setResult(2);
        finish();
    }

    /**
     * 更新闪光灯
     */
    public void updateFlashButton() {
        if (lightButton == null || cameraView == null) {
            return;
        }
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            lightButton.setVisibility(View.VISIBLE);
            if (cameraView.isLightOn()) {
                lightButton
                        .setImageResource(R.drawable.ic_take_pic_on);
            } else {
                lightButton
                        .setImageResource(R.drawable.ic_take_pic_off);
            }
        } else {
            lightButton.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the JPEG bytes to a new timestamped file in the root folder and returns its absolute
     * path, or null when the folder is unavailable or writing throws; the stream is closed in
     * every case.
     */
    public String savePicture(byte[] data) {
        String path = null;
        FileOutputStream os = null;
        try {
            File dir = FileConfig.getRootDir();
            if (dir == null) {
                return path;
            }
            File file = new File(dir, String.format("XuebaImg_%d.jpg",
                    System.currentTimeMillis()));
            os = new FileOutputStream(file);
            os.write(data);
            os.flush();
            path = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ToastHelper.closeQuietly(os);
        }
        return path;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        String path = savePicture(data);
        // The camera stops its preview after taking a picture, so it is restarted here to let the
        // user try again.
        if (TextUtils.isEmpty(path)) {
            ToastHelper.show(this, "保存图片失败");
            camera.startPreview();
        } else {
            // 直接裁剪图片
            savedPicturePath = path;
            PickImageManager.getInstance().startCrop(this, Uri.fromFile(new File(savedPicturePath)), -1, -1, -1, -1, 100, cropPath);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.debug("onActivityResult:code="
                + requestCode);
        if (resultCode == RESULT_OK) {
            // Only a non-empty path from the manager finishes the screen; otherwise the result is
            // ignored here.
            String path = PickImageManager.getInstance().handleActivityResult(this, requestCode, data, -1, -1, -1, -1, 100, cropPath);
            if (!TextUtils.isEmpty(path)) {
                // Removes the raw capture now that the cropped copy exists; savedPicturePath holds
                // it only when the photo was taken with this camera.
                FileUtils.deleteFile(savedPicturePath);
                Intent intent = new Intent();
                intent.putExtra("extra_out_path", path);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

}
