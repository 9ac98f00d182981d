/*
 * Shows one image in a full-screen view and lets the user save its cached file from a long press.
 * onCreate reads the Image from the arguments. onActivityCreated runs once the views exist and
 * picks what to display. If the full image is already in the disk cache, only that is loaded.
 * Otherwise a cached thumbnail, from memory or disk, is shown first and the full url is then
 * requested. Long press and tap events come through ImageAttacher.
 */
package com.valbelix.xueba.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.config.BitmapCache;
import com.valbelix.xueba.entity.circle.Image;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.PicUtils;
import com.valbelix.xueba.view.imagebrowser.ImageAttacher;

import java.io.File;

public class FragmentImageDetail extends Fragment implements
		View.OnLongClickListener {
	/**
	 * Stays null when no arguments are given; every use checks for that.
	 */
	private Image image;
	ImageView imageView;
	ProgressBar loadingBar;
	ImageAttacher imageAttacher;
	private View rootView;
	protected Context context;
	/**
	 * Computed on the first successful save, then reused for every later save from this fragment.
	 */
	private String savedImagePath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			image = getArguments().getParcelable("image");
		}
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_image_detail,
					container, false);
			imageView = (ImageView) rootView.findViewById(R.id.image);
			imageAttacher = new ImageAttacher(imageView);
			imageAttacher.setOnLongClickListener(this);
			imageAttacher.setOnTapListener(new FragmentImageTapListener(this));
			loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	public boolean onLongClick(View arg0) {
		// The save dialog appears only when the full image is in the disk cache. The cached path
		// is handed to the item listener, and the method always returns false.
		if (image != null) {
			String cachedPath = ImageLoaderUtil.getCachedFilePath(context,
					image.url);
			if (cachedPath != null) {
				// The first item saves to the phone and the second cancels.
				String items[] = { "保存到手机", "取消" };
				AlertDialog alertDialog = new AlertDialog.Builder(context)
						.setItems(items, new FragmentImageConfirmListener(this,
								cachedPath)).create();
				alertDialog.show();
			}
		}
		return false;
	}

	/**
	 * Copies the file at path into the app's root export directory. It does nothing when storage
	 * is unavailable or the root directory is null. The target name is "XuebaExport_" plus the
	 * current time in milliseconds, with a .jpg ending. After a successful copy, the new file is
	 * registered with the media scanner and the saved path is shown in a toast.
	 */
	final void exportImage(String path) {
		if (FileUtils.isStorageAvailable(context)) {
			if (savedImagePath == null) {
				File root = FileConfig.getRootDir();
				if (root == null) {
					return;
				}
				savedImagePath = new File(root, String.format("XuebaExport_%d.jpg",
						System.currentTimeMillis())).getAbsolutePath();
			}
			if (savedImagePath != null) {
				// Because of short-circuit evaluation, the copy runs only if createFile returns
				// true; either step failing shows the failure toast.
				if (FileUtils.createFile(savedImagePath)
						&& FileUtils.copyFile(path, savedImagePath)) {
					PicUtils.scanMediaFile(context, savedImagePath);
					ToastHelper.show(context, "保存到 " + savedImagePath);
				} else {
					ToastHelper.show(context, "保存失败");
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so imageView and imageAttacher already exist here.
		super.onActivityCreated(savedInstanceState);
		if (image != null) {
			if (!TextUtils.isEmpty(image.url)) {
				String largePath = ImageLoaderUtil.getCachedFilePath(context,
						image.url);
				// The full image is already cached on disk, so it is loaded directly and no
				// thumbnail step is needed.
				if (largePath != null) {
					Logger.debug("imageLarge", "imageLarge is : " + largePath);
					loadLargeImage(image.url);
					return;
				}
				
				Logger.debug("imageLarge", "imageLarge is null");
			}

			if (!TextUtils.isEmpty(image.thumbUrl)) {
				Bitmap cachedBitmap = BitmapCache.getInstance().get(
						image.thumbUrl);
				if (cachedBitmap != null) {
					// A thumbnail bitmap from the memory cache is set directly, and the attacher
					// is updated after the image change.
					imageView.setImageBitmap(cachedBitmap);
					imageAttacher.update();
				} else {
					String smallPath = ImageLoaderUtil.getCachedFilePath(
							context, image.thumbUrl);
					if (smallPath != null) {
						// The thumbnail exists only on disk, so it goes through the same loader
						// path as the full image.
						loadLargeImage(image.thumbUrl);
					} else {
						Logger.debug("imageSmall", "imageSmall is null");
					}
				}
			}

			// Reached whenever the full image was not in the disk cache, whether or not a
			// thumbnail was shown; the full url is then requested on the same ImageView.
			loadLargeImage(image.url);
		}
	}

	/**
	 * Also used for thumbnail urls; each request gets a listener bound to this fragment.
	 */
	public void loadLargeImage(String url) {
		ImageLoaderUtil.displayImage(url, imageView,
				new ImageDetailLoadingListener(this));
	}

}
