/*
 * Sticker picker variant that pages lists of stickers through a ViewPager, with each page shown as
 * a four-column grid built by EmotionPageAdapter. Before a sticker is inserted, the user must have
 * both a valid session and an active membership. Membership counts as active when the user has a
 * vip value and the current time in seconds is before the stored vip_expire_time. Each grid
 * adapter reads these values once, when it is created. A tap without membership opens a dialog
 * offering to open a membership.
 */
package com.valbelix.xueba.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.EmoticonManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.sticker.Link;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class EmotionVipPickerLayoutA extends RelativeLayout {
	private EditText holderEditText;
	private TextView textView;
	
	public EmotionVipPickerLayoutA(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
	}
	
	public void setHolderEditText(EditText editText) {
		this.holderEditText = editText;
	}
	
	/**
	 * Holds a snapshot of the user, the expiry time and the current time, all taken when the
	 * adapter is constructed. A page built earlier keeps judging membership against the time at
	 * which it was built.
	 */
	public class EmotionVipGridAdapter extends BaseListAdapter implements View.OnClickListener {
		private int itemHeight;
		private int imageSize;
		User user;
		long vipExpireTime;
		long nowSeconds;
		public EmotionVipGridAdapter(Context context, List emotionList) {
			super(context, emotionList);
			user = AccountManager.getInstance(context).getUser();
			// A missing key defaults to 0, so membership counts as expired. The value is compared
			// against seconds: with an expiry of 1000, a current time of 999 is active and 1000 is
			// not.
			vipExpireTime = PreferenceHelper.getInstance(context).getLong("vip_expire_time", 0L);
			nowSeconds = System.currentTimeMillis() / 1000L;
			itemHeight = ToastHelper.dipToPx(context, 75.0F);
			imageSize = ToastHelper.dipToPx(context, 66.0F);
		}
		
		
		
		private Drawable placeholder;
		
		/**
		 * Created on first use and shared by all cells, with its bounds set to the imageSize
		 * square.
		 */
		private Drawable getPlaceholder() {
			if(placeholder == null) {
				placeholder = context.getResources().getDrawable(R.drawable.ic_image_loading_bg);
				placeholder.setBounds(0, 0, imageSize, imageSize);
			}
			return placeholder;
		}

		/**
		 * Same cell building and reuse as the single-pack picker. Cached files are shown directly;
		 * otherwise the placeholder is shown and EmotionVipPickerImageLoader is handed this
		 * holder.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageHolder holder;
			if(convertView == null) {
				holder = new ImageHolder();
				
				LinearLayout layout = new LinearLayout(context);
				convertView = layout;
				layout.setGravity(Gravity.CENTER);
				layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
				
				holder.image = new GifImageView(context);
				holder.image.setFreezesAnimation(true);
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.image.setOnClickListener(this);
				LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(imageSize, imageSize);
				pinParams.gravity = Gravity.CENTER;
				layout.addView(holder.image, pinParams);
				
				convertView.setTag(holder);
			} else {
				holder = (ImageHolder) convertView.getTag();
			}
			
			Link link = (Link) this.getItem(position);
			holder.image.setTag(link);
			String imagePath = ImageLoaderUtil.getCachedFilePath(context, link.url);
			if(!TextUtils.isEmpty(imagePath)) {
				holder.image.setImageURI(Uri.fromFile(new File(imagePath)));
			} else {
				holder.image.setImageDrawable(getPlaceholder());
				ImageLoaderUtil.displayImage(context, link.url, new EmotionVipPickerImageLoader(this, holder));
			}
			
			return convertView;
		}

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			// The checks run in order: session, then membership, then insertion. A logged-out user
			// never reaches the membership dialog.
			if(!AccountManager.getInstance(context).isSessionValid()) {
				DialogUtils.showLoginHint(context);
				
				HashMap<String, String> analyticsKeys = new HashMap<String, String>();
				analyticsKeys.put("state", "\u672a\u767b\u5f55");
				
				Analytics.onEvent(EmotionVipPickerLayoutA.this.getContext(), "action_vip_emotion", analyticsKeys);
			} else if(!(user != null && user.vip != null && nowSeconds < vipExpireTime)) {
				// no active membership: offer to open one
				showVipDialog();
				
				HashMap<String, String> analyticsKeys = new HashMap<String, String>();
				analyticsKeys.put("state", "\u4e0d\u662f\u4f1a\u5458");
				
				Analytics.onEvent(EmotionVipPickerLayoutA.this.getContext(), "action_vip_emotion", analyticsKeys);
			} else if(tag != null && tag instanceof Link) {
				if(holderEditText != null) {
					Link link = (Link) tag;
					ImageSpan span = EmoticonManager.getInstance(this.context).createImageSpan(this.context, link);
					int selectionStart = holderEditText.getSelectionStart(); 
					int selectionEnd = holderEditText.getSelectionEnd(); 
					// The selection ends are ordered first. For example, with ends 7 and 3, the
					// text 3..7 is replaced by the flag and the span starts at 3.
					int start = Math.min(selectionStart, selectionEnd);
					int end = start + link.flag.length();
					holderEditText.getText().replace(start, Math.max(selectionStart, selectionEnd),
							link.flag, 0, link.flag.length());
					if(span != null) {
						holderEditText.getText().setSpan(span, start, end, 
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					
					HashMap<String, String> analyticsKeys = new HashMap<String, String>();
					analyticsKeys.put("flag", link.flag);
					analyticsKeys.put("state", "\u6210\u529f");
					
					Analytics.onEvent(EmotionVipPickerLayoutA.this.getContext(), "action_vip_emotion", analyticsKeys);
				}
			}
		}
	}
	
	/**
	 * Builds a new dialog on each call and points the textView field at that dialog's message. The
	 * cancel and ok buttons get listeners holding this layout and the dialog.
	 */
	public void showVipDialog(){
    	Dialog dialog = new Dialog(getContext(), R.style.dialog);
        final View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_open_member, null);
        textView = (TextView) dialogView.findViewById(R.id.dialog_textview1);
        textView.setText("\u5f00\u901a\u4f1a\u5458\uff0c\u4eab\u53d7\u5c0a\u8d35\u7279\u6743\uff0c\u4f7f\u7528\u9ad8\u7ea7\u529f\u80fd\u3002");
        dialog.setContentView(dialogView);
        dialogView.findViewById(R.id.dialog_btn_cancel).setOnClickListener(new VipPickerDismissListener(this,dialog));
        dialogView.findViewById(R.id.dialog_btn_ok).setOnClickListener(new VipPickerMallListener(this,dialog)) ;
        
        Window dialogWindow = dialog.getWindow();
        // A transparent window background lets the inflated layout draw its own shape. The width
        // is set to seven eighths of the screen width, for example 945 px on a 1080 px screen.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
        attributes.width = ToastHelper.getScreenWidth(getContext()) * 7 / 8;
        dialogWindow.setAttributes(attributes);
        dialog.show();
	}
	
	class ImageHolder {
		GifImageView image;
	}
	
	/**
	 * Each page entry is a List of links that becomes one grid. Page views are cached in
	 * pageLayouts by position, so returning to a page reuses its grid and adapter.
	 */
	public class EmotionPageAdapter extends PagerAdapter {
		EmotionVipPickerLayoutA owner;
		private List pages;
		private LinearLayout[] pageLayouts;
		private Context context;
		private int padding;

		@Override
		public int getCount() {
			return pages.size();
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The page key is the LinearLayout itself, because instantiateItem returns that
			// layout.
			return arg0 == arg1;
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageLayouts[position]);
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			// A page is built only the first time its position is shown. destroyItem removes the
			// page from the pager but keeps it in the array.
			if(pageLayouts[position] == null) {
				pageLayouts[position] = new LinearLayout(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				// Margins are applied on top, left and right only; the bottom gets none.
				params.topMargin = padding;
				params.leftMargin = padding;
				params.rightMargin = padding;
				GridView emotionGrid = new GridView(context);
				emotionGrid.setNumColumns(4);
				emotionGrid.setCacheColorHint(0);
				emotionGrid.setFadingEdgeLength(0);
				emotionGrid.setFocusable(false);
				emotionGrid.setFocusableInTouchMode(false);
				emotionGrid.setSelector(android.R.color.transparent);
				// The grid adapter is an inner class, so owner supplies the enclosing instance it
				// needs.
				EmotionVipGridAdapter adapter = owner.new EmotionVipGridAdapter(context, (List) pages.get(position));
				emotionGrid.setAdapter(adapter);
				pageLayouts[position].addView(emotionGrid, params);
			}
			((ViewPager) container).addView(pageLayouts[position]);
			return pageLayouts[position];
		}
	}
}
