/*
 * Shows one or more images full screen in a swipeable pager with a page indicator. The start
 * methods pack images into an Image array and launch with a fade. onCreate unpacks them, builds
 * one FragmentImageDetail per image through ImageFragmentAdapter, and jumps to the requested index
 * or to the position saved before recreation. Back finishes with the same fade.
 */
package com.valbelix.xueba.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.circle.Image;
import com.valbelix.xueba.utils.imagebrowser.HackyViewPager;

public class ImagePagerActivity extends FragmentActivity {
	HackyViewPager viewPager;
	TextView indicator;
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_pager);
		
		position = getIntent().getIntExtra("image_index", 0);

		// The start methods always supply this extra. Each element is cast in turn because an
		// unparceled Parcelable[] cannot be cast to Image[] as a whole.
		Parcelable[] parcelables = getIntent().getExtras().getParcelableArray("images");
		Image[] images = new Image[parcelables.length];
		for(int i=0;i<parcelables.length;i++){
			images[i] = (Image)parcelables[i];
		}
		viewPager = (HackyViewPager) findViewById(R.id.viewpager);
		ImageFragmentAdapter adapter = new ImageFragmentAdapter(getSupportFragmentManager(), images);
		viewPager.setAdapter(adapter);
		indicator = (TextView) findViewById(R.id.indicator);
		// The text starts at page 1 of the image count; the indicator is hidden when there are
		// zero or one images.
		CharSequence text = getString(R.string.image_viewpager_indicator, 1, viewPager.getAdapter().getCount());
		if(images.length <= 1){
			indicator.setVisibility(View.GONE);
		}else{
			indicator.setVisibility(View.VISIBLE);
		}
		indicator.setText(text);
		// 更新下标
		viewPager.setOnPageChangeListener(new ImagePagerPageListener(this));

		// A saved position overrides the intent index, keeping the current image after recreation.
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt(STATE_POSITION);
		}

		viewPager.setCurrentItem(position);
	}
	
	private static final String STATE_POSITION = "STATE_POSITION";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_POSITION, viewPager.getCurrentItem());
	}
	
	/**
	 * The state adapter keeps only nearby fragments alive and saves the state of the rest.
	 */
	private class ImageFragmentAdapter extends FragmentStatePagerAdapter {

        public Image[] images;

        public ImageFragmentAdapter(FragmentManager fm, Image[] images) {
            super(fm);
            this.images = images;
        }

        @Override
        public int getCount() {
            return images == null ? 0 : images.length;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putParcelable("image", images[position]);
            // Fragment.instantiate creates the fragment by class name and attaches args, with the
            // image stored under "image".
            return FragmentImageDetail.instantiate(ImagePagerActivity.this, FragmentImageDetail.class.getName(), args);
        }

    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and closes with the fade; other keys go to the default handling.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			ToastHelper.finishWithAnimation(this, R.anim.alpha_in, R.anim.alpha_out);
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	public static void start(Activity activity, String url, String coverUrl){
		Image image = new Image();
		image.url = url;
		image.thumbUrl = coverUrl;
		start(activity, image);
	}

	public static void start(Activity activity, Image image){
		start(activity, new Image[]{image});
	}

	public static void start(Activity activity, Image[] images){
		Intent intent = new Intent(activity, ImagePagerActivity.class);
		// Always opens at the first image.
		intent.putExtra("image_index", 0);
		intent.putExtra("images", images);
		ToastHelper.startActivityWithAnimation(activity, intent, R.anim.alpha_in, R.anim.alpha_out);
	}
}
