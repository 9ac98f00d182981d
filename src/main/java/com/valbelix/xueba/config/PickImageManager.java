/*
 * Drives image selection through activity results: pickFromAlbum uses request code 11, takePhoto
 * uses code 12 with a camera output file, and startCrop uses code 13 to reach the in-app crop
 * screen. The caller passes its result to one of two methods. handleActivityResult chains codes 11
 * and 12 into a crop and returns the crop's output path on 13. handleResultUri returns the picked
 * or taken image Uri without cropping. photoPath is the shared state: takePhoto sets it before the
 * camera starts, the code 12 branches read it afterward, and setPhotoPath lets a caller put it
 * back before code 12 is handled.
 */
package com.valbelix.xueba.config;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.util.PicUtils;
import com.valbelix.xueba.view.cropimage.CropImageActivity;

import java.io.File;

public class PickImageManager {

	private static PickImageManager instance = null;
	private String photoPath;
	
	private PickImageManager() {}
	
	public static PickImageManager getInstance() {
		if (instance == null) {
			synchronized (PickImageManager.class) {
				if (instance == null) {
					instance = new PickImageManager();
				}
			}
		}
		return instance;
	}
	
	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
	
	/**
	 * The fragment receives the result when one is given; otherwise the activity does. If
	 * launching ACTION_PICK throws, a GET_CONTENT chooser for images is tried, and a toast appears
	 * only if that also fails.
	 */
	public void pickFromAlbum(Activity activity, Fragment fragment) {
		//photo from album 
		final Intent i = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			if (fragment != null) {
				fragment.startActivityForResult(i, 11);
			}else {
				activity.startActivityForResult(i, 11);
			}
		}catch(Exception e) {
			try {
				final Intent chooseIntent = new Intent(Intent.ACTION_GET_CONTENT);
				chooseIntent.setType("image/*");
				Intent chooserIntent = Intent.createChooser(chooseIntent, "选择图片");
				if (fragment != null) {
					fragment.startActivityForResult(chooserIntent, 11);
				}else {
					activity.startActivityForResult(chooserIntent, 11);
				}
			}catch(Exception e1) {
				ToastHelper.showRes(activity, R.string.activity_not_exist_album);
			}
		}
	}
	
	/**
	 * Returns the file path, or null when storage is unavailable, the root dir is missing or the
	 * launch throws. The file is named XuebaImg_<current millis>.jpg. photoPath is assigned before
	 * the launch, so it stays set even when null is returned.
	 */
	public String takePhoto(Activity activity, Fragment fragment) {
		String localPath = null;
		if (FileUtils.isStorageAvailable(activity)) {
			try {
				File rootDir = FileConfig.getRootDir();
				if (rootDir != null) {
					photoPath = new File(rootDir, String.format("XuebaImg_%d.jpg", System
							.currentTimeMillis())).getAbsolutePath();
					//take photo from camera
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The camera writes the image to this file Uri, which is why the code 12
					// branches read photoPath and ignore the result data.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
					
					if (fragment != null) {
						fragment.startActivityForResult(intent, 12);
					}else {
						activity.startActivityForResult(intent, 12);
					}
					localPath = photoPath;
				}
			} catch (Exception e) {
				ToastHelper.showRes(activity, R.string.activity_not_exist_camera);
			}
		}
		return localPath;
	}
	
	public void startCrop(Activity activity, Uri imageUri, int aspectX, int aspectY, int outputX, int outputY, int compress, String outPath) {
		// Does nothing without an activity or image. Only positive sizes and a compress value from
		// 1 to 100 are passed on, so a compress of 0 or 150 sends no compress extra. The result
		// always returns to the activity, not a fragment.
		if (activity == null || imageUri == null) return;
		
		final Intent intent = new Intent(activity, CropImageActivity.class);
    	intent.setDataAndType(imageUri, "image/*");
    	
    	if (aspectX > 0) intent.putExtra("extra_aspect_x", aspectX);
    	if (aspectY > 0) intent.putExtra("extra_aspect_y", aspectY);
    	if (outputX > 0) intent.putExtra("extra_output_x", outputX);
    	if (outputY > 0) intent.putExtra("extra_output_y", outputY);
    	if (compress > 0 && compress <= 100) {
    		intent.putExtra("extra_compress", compress);
    	}
    	if (!TextUtils.isEmpty(outPath)) {
    		intent.putExtra("extra_out_path", outPath);
    	}
		activity.startActivityForResult(intent, 13);
	}
	
	public String handleActivityResult(Activity activity, int requestCode, Intent data, int aspectX, int aspectY, int outputX, int outputY, int compress, String outPath) {
		switch(requestCode) {
		case 11:
			// Null data yields nothing; an image that fails canDecodeImage gets a toast and is not
			// cropped.
			if (data != null) {
				final Uri imageUri = data.getData();
				if (!PicUtils.canDecodeImage(activity, imageUri)) {
					ToastHelper.showText(activity, "选取图片失败");
				}else {
					startCrop(activity, imageUri, aspectX, aspectY, outputX, outputY, compress, outPath);
				}
			}
			break;
		case 12:
			// The file at photoPath is scanned into the media store before it is handed to the
			// crop screen.
			if (!TextUtils.isEmpty(photoPath)) {
				Logger.debug("PickImageManager", photoPath);
				PicUtils.scanMediaFile(activity, photoPath);
				Uri mCurImageUri = Uri.fromFile(new File(photoPath));
				startCrop(activity, mCurImageUri, aspectX, aspectY, outputX, outputY, compress, outPath);
			}
			break;
		case 13:
			if (data != null) {
				// The crop screen returns its output path under the same key that carried outPath
				// in.
				return data.getStringExtra("extra_out_path");
			}
			break;
		default:
			break;
		}
		// Null for every path except a crop result with data.
		return null;
	}
	
	/**
	 * Handles the same codes 11 and 12 without cropping; other codes and null data return null,
	 * and an undecodable image returns null after a toast.
	 */
	public Uri handleResultUri(Activity activity, int requestCode, Intent data) {
		Uri imageUri = null;
		switch (requestCode) {
		case 11:
			if (data != null) {
				imageUri = data.getData();
				if (!PicUtils.canDecodeImage(activity, imageUri)) {
					ToastHelper.showText(activity, "选取图片失败");
					return null;
				}
			}
			break;
		case 12:
			if (!TextUtils.isEmpty(photoPath)) {
				Logger.debug("PickImageManager", photoPath);
				PicUtils.scanMediaFile(activity, photoPath);
				imageUri = Uri.fromFile(new File(photoPath));
				if (!PicUtils.canDecodeImage(activity, imageUri)) {
					ToastHelper.showText(activity, "选取图片失败");
					return null;
				}
			}
			break;
		}
		return imageUri;
	}
}
