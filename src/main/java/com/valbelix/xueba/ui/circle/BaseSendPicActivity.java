/*
 * Lets a subclass get an image path from the camera or the gallery, and compresses and uploads
 * selected images. One of the two dialogs calls openCamera (request code 2) or openAlbum (request
 * code 1). onActivityResult then resolves a file path into the shared imagePath field and passes
 * it to onImageReady only if that file exists. previousImagePath holds the path from before a
 * camera launch so a cancelled capture can put it back. uploadImages works through the files by
 * index, compressing each into one cache file before handing it to an upload task with a
 * BatchUploadCallback.
 */
package com.valbelix.xueba.ui.circle;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.model.circle.Image;
import com.valbelix.xueba.model.circle.UploadInfo;
import com.valbelix.xueba.task.PublishImageTask;
import com.valbelix.xueba.task.UploadImageTask;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.utils.ImageUtils;

import java.io.File;

/**
 * 抽象的发送图片的操作类，提供打开相机，从相册获取等一系列方法
 */
public abstract class BaseSendPicActivity extends BaseBrightnessActivity{
	/**
	 * The currently chosen image path, read by subclasses. It is set before the camera runs,
	 * replaced by a gallery result, and set to null by the delete option.
	 */
	protected String imagePath;
	
	/**
	 * The value imagePath had just before the latest camera launch, kept only so a cancelled or
	 * failed capture can restore it.
	 */
	private String previousImagePath;
	

	/**
	 * 打开相册
	 */
	private void openAlbum(){
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Request code 1 sends the result to the gallery branch of onActivityResult.
			startActivityForResult(intent, 1);
		} catch (Exception e) {
			// Reached when starting the pick activity throws, for example when no activity can
			// handle the pick intent.
			ToastHelper.show(this, R.string.activity_not_exist_album);
		}
	}
	
	/**
	 * 打开相机
	 */
	private void openCamera(){
		// When this check fails, no camera is launched and imagePath is left unchanged.
		if(!FileUtils.checkSdcard(this)){
			return ;
		}
		try {
			String dir = FileConfig.getPhotoDir();
			if(dir != null){
				// Saved before imagePath is overwritten, because the new path is set before the
				// camera returns any result.
				previousImagePath = imagePath;
				// The camera writes to the EXTRA_OUTPUT file and returns no path, so the target
				// path is chosen here. The millisecond timestamp gives each capture its own file
				// name.
				imagePath = dir + String.format("XuebaImg_%d.jpg", System.currentTimeMillis());
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				File out = new File(imagePath);
				Uri uri = Uri.fromFile(out);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				// Request code 2 sends the result to the camera branch, which reuses the path set
				// above.
				startActivityForResult(intent, 2);
			}
		} catch (Exception e) {
			ToastHelper.show(this, R.string.activity_not_exist_camera);
		}
	}
	
	/**
	 * 显示选择图片dialog
	 */
	public void showAddImageDialog() {
		String[] items = new String[]{"拍照", "选择本地图片"};
		new AlertDialog.Builder(this)
		.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:// 调用摄像头
					openCamera();
					break;
				case 1:// 打开本地图库
					openAlbum();
					break;
				}
			}
		})
		.create().show();
	}
	
	/**
	 * 显示通用的选择图片的dialog，还有删除
	 */
	public void showImageOptionsDialog(){
		String[] items = new String[]{"拍照", "选择本地图片", "删除图片"};
		new AlertDialog.Builder(this)
		.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:// 调用摄像头
					openCamera();
					break;
				case 1:// 打开本地图库
					openAlbum();
					break;
				case 2:// 删除图片
					// Clearing the path and then calling refreshImageView lets the subclass redraw
					// with no image.
					imagePath = null;
					refreshImageView();
					break;
				}
			}
		})
		.create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results do nothing except restoring the path held before a camera launch.
		if(resultCode != RESULT_OK && requestCode == 2){
			imagePath = previousImagePath;
		}
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case 1:// 相册
				if(data != null){
					Uri uri = data.getData();
					if(uri != null){
						// A content URI is resolved to a file path through the DATA column. Any
						// other scheme uses the URI's own path directly.
						if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())){
							Cursor cursor = getContentResolver().query(uri, new String[]{ImageColumns.DATA}, null, null, null);
							if(cursor != null){
								try {
									// An empty cursor returns without calling onImageReady, and
									// the finally block still closes the cursor.
									if(!cursor.moveToFirst()){
										return;
									}
									// If the query returns no cursor, imagePath keeps its earlier
									// value and the existence check below runs on that value.
									imagePath = cursor.getString(0);
								} catch (Exception e) {
									return;
								} finally {
									cursor.close();
								}
							}
						} else {
							imagePath = uri.getPath();
						}
					} else {
						return;
					}
				} else {
					return;
				}
				break;
			case 2:// 相机
				// A null imagePath here means no path was prepared by openCamera, so the scan is
				// skipped.
				if(imagePath != null){
					ImageUtils.scanFile(this, imagePath);
				}
				break;
			default:
				break;
			}
			// Both sources end at this check: onImageReady is called only for a path whose file
			// exists, and any other path shows a toast.
			if(imagePath != null){
				if(FileUtils.fileExists(imagePath)){
					onImageReady(imagePath);
				} else {
					ToastHelper.show(this, "图片不存在");
				}
			}
		}
	}
	
	/**
	 * 图片选择完毕后的回调
	 * @param path
	 */
	protected abstract void onImageReady(String path);
	
	/**
	 * 由子类实现，刷新图片显示
	 */
	protected abstract void refreshImageView();
	
	/**
	 * Per-upload hooks: failure, success with the uploaded URL and thumbnail, and a final
	 * notification.
	 */
	private interface UploadCallback{
		public void onUploadFailed();
		public void onUploadSuccess(String url, String thumb);
		public void onUploadFinished();
	}
	
	/**
	 *  批量上传图片文件
	 * @param subject
	 * @param files
	 * @param callback
	 */
	protected void uploadImages(final String subject, String[] files, PicSelectCallback callback) {
		// Starts the chain at index 0 with one Image slot per file. An empty files array makes
		// files[0] throw inside uploadImage.
		uploadImage(subject, files, new Image[files.length], 0, callback);
	}
	
	/**
	 * 上传图片文件
	 * @param files
	 * @param index
	 */
	final void uploadImage(final String subject, final String[] files, final Image[] images, final int index, final PicSelectCallback callback) {
		Logger.log("uploadImage", "uploadImage");
		// Every file is compressed to this same cache path, so each compressed file is overwritten
		// by the next compression.
		final String uploadFile = FileConfig.getCacheDir() + "upload.jpg";
		// If compression fails, the batch stops at this index and onCancel is called when a
		// callback was given.
		if(ImageUtils.compressImage(files[index], uploadFile, 360, 600)){
			images[index] = new Image();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoding with inJustDecodeBounds reads only the size into options, without loading
			// pixels. If the decode fails, outWidth and outHeight are -1.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(uploadFile, options);
			try {
				images[index].width = options.outWidth;
				images[index].height = options.outHeight;
			} catch (Exception e) {
			}
			// The callback gets the Image array, the current index, the file list and the subject,
			// which covers all the state of this batch.
			uploadImageFile(subject, uploadFile, new BatchUploadCallback(this, images, index, files, subject, callback));
		} else {
			if(callback != null){
				callback.onCancel();
			}
		}
	}

	/**
	 * 上传图片文件的方法
	 * @param file
	 * @param callback
	 */
	private void uploadImageFile(String subject, String file, final UploadCallback callback){
		UploadImageTask runnable = new UploadImageTask(this, subject);
		runnable.setListener(new UploadImageFileListener(this, file, callback));
		// The task starts with an empty argument array, and its result goes to the
		// UploadImageFileListener set above.
		runnable.start(new Void[0]);
	}

	/**
	 * 发布图片
	 * @param post
	 * @param callback
	 */
	private void publishImage(UploadInfo post, String subject, final UploadCallback callback) {
		PublishImageTask runnable = new PublishImageTask(this, post, subject);
		runnable.setListener(new PublishImageListener(this, callback, subject));
		runnable.start(new Void[0]);
	}
	
	/**
	 * Used by uploadImages: onCancel is called here when compressing a file fails.
	 */
	public interface PicSelectCallback {
		public void onCancel();
		public void onPicked(String imagePath);
	}
}
