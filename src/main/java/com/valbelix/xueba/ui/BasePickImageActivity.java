/*
 * Lets a fragment activity take or choose an image and hand it to a subclass. The two show…Dialog
 * methods offer options whose choices go to PickImage listeners. The result arrives in
 * onActivityResult, and PickImageManager turns it into a Uri that goes to onImagePicked. imagePath
 * is saved with the instance state and given back to PickImageManager on restore, so a path set
 * before the activity was recreated is not lost.
 */
package com.valbelix.xueba.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.valbelix.xueba.config.PickImageManager;

public abstract class BasePickImageActivity extends BaseFragmentActivity {
    /**
     * Saved under "extra_image_path" in onSaveInstanceState and restored in
     * onRestoreInstanceState.
     */
    public String imagePath;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Put in the bundle before calling super so it is stored along with the rest of the saved
        // state.
        outState.putString("extra_image_path", imagePath);
        logger.info("onSaveInstanceState:" + imagePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A null or empty saved path is skipped, leaving imagePath and PickImageManager unchanged.
        String path = savedInstanceState.getString("extra_image_path");
        logger.info("onRestoreInstanceState:" + path);
        if (!TextUtils.isEmpty(path)) {
            imagePath = path;
            // Hands the restored path back to PickImageManager, which handles the later result.
            PickImageManager.getInstance().setPhotoPath(imagePath);
        }
    }

    /**
     * Called only for a RESULT_OK result for which PickImageManager returned a non-null Uri.
     */
    protected abstract void onImagePicked(Uri uri);

    /**
     * Subclasses implement this to clear their image.
     */
    protected abstract void onImageRemoved();

    /**
     * 新建图片时弹出
     */
    public void showAddImageDialog() {
        String[] options = new String[] { "拍照", "选择本地图片" };
        new AlertDialog.Builder(this)
                .setItems(options, new PickImageDialogListener(this)).create()
                .show();
    }

    /**
     * 图片编辑时弹出
     */
    public void showEditImageDialog() {
        // Adds a third "delete image" item to the options of showAddImageDialog and uses a
        // different listener for them.
        String options[] = new String[] { "拍照", "选择本地图片", "删除图片" };
        new AlertDialog.Builder(this)
                .setItems(options, new PickImageOptionsListener(this)).create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.info("onActivityResult,requestCode=" + requestCode);
        // Cancelled or failed results are dropped without calling any callback.
        if (resultCode == RESULT_OK) {
            Uri uri = PickImageManager.getInstance().handleResultUri(this,
                    requestCode, data);
            if (uri != null) {
                onImagePicked(uri);
            }
        }
    }
}
