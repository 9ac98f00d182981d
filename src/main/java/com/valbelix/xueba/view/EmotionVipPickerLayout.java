/*
 * Shows one sticker pack inside a picker. A pack the user owns appears as a four-column grid of
 * sticker images; a pack not owned shows its icon, name and a buy button that opens the pack's
 * mall page. Tapping a sticker with a valid session writes the sticker's flag text into the
 * attached EditText at the cursor and lays an image span over that text. The pack is set through
 * setVipEmotionGroup. The EditText is read only at tap time, so setHolderEditText can be called
 * before or after the pack is set.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.EmoticonManager;
import com.valbelix.xueba.entity.sticker.Link;
import com.valbelix.xueba.entity.sticker.StickerPack;
import com.valbelix.xueba.ui.WebNativeLikeActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import pl.droidsonroids.gif.GifImageView;

public class EmotionVipPickerLayout extends RelativeLayout implements View.OnClickListener {
	private LinearLayout descLayout;
	private GridView emotionGrid;
	private ImageView iconView;
	private TextView nameView;
	private TextView buyView;
	private EmotionGridAdapter adapter;
	private View rootView;
	private StickerPack vipEmotionGroup;
	
	private EditText holderEditText;
	
	private Context context;
	
	public EmotionVipPickerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public EmotionVipPickerLayout(Context context) {
		super(context);
		init(context);
	}
	
	
	
	/**
	 * Inflates the layout into this view and wires the buy button to the outer onClick. The grid
	 * is made unfocusable with a transparent selector, so cells show no selection highlight. One
	 * adapter is created here and reused for every pack that is set later.
	 */
	private void init(Context context) {
		this.context = context;
		rootView = LayoutInflater.from(context).inflate(R.layout.item_vipemotionview, this, true);
		descLayout = (LinearLayout) rootView.findViewById(R.id.ll_vipemotion_desc);
		emotionGrid = (GridView) rootView.findViewById(R.id.gv_vipemotion);
		iconView = (ImageView) rootView.findViewById(R.id.iv_vipemotion_icon);
		nameView = (TextView) rootView.findViewById(R.id.tv_vipemotion_name);
		buyView = (TextView) rootView.findViewById(R.id.tv_vipemotion_buy);
		buyView.setOnClickListener(this);
		
		emotionGrid.setNumColumns(4);
		emotionGrid.setCacheColorHint(0);
		emotionGrid.setFadingEdgeLength(0);
		emotionGrid.setFocusable(false);
		emotionGrid.setFocusableInTouchMode(false);
		emotionGrid.setSelector(android.R.color.transparent);
		
		adapter = new EmotionGridAdapter(this.context);
		emotionGrid.setAdapter(adapter);
	}
	
	/**
	 * Does nothing until a pack is set. In the not-owned branch the adapter keeps whatever faces
	 * it last held; the grid is only hidden.
	 */
	public void refresh() {
		if(vipEmotionGroup != null) {
			// owned packs show their faces, others show the purchase description
			if(vipEmotionGroup.own) {
				adapter.refresh(vipEmotionGroup.faces);
				adapter.notifyDataSetChanged();
				emotionGrid.setVisibility(View.VISIBLE);
				descLayout.setVisibility(View.GONE);
			} else {
				ImageLoaderUtil.displayImage(vipEmotionGroup.pic, iconView);
				nameView.setText(vipEmotionGroup.name);
				// The pack is stored on the button so the outer onClick can read its id when the
				// button is tapped.
				buyView.setTag(vipEmotionGroup);
				descLayout.setVisibility(View.VISIBLE);
				emotionGrid.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Replaces the pack and redraws at once. Passing null leaves the current views as they are,
	 * because refresh skips a null pack.
	 */
	public void setVipEmotionGroup(StickerPack vipEmotionGroup) {
		this.vipEmotionGroup = vipEmotionGroup;
		refresh();
	}
	
	public void setHolderEditText(EditText editText) {
		this.holderEditText = editText;
	}
	
	/**
	 * Each cell is built in code as a centred GifImageView inside a 75dp-high row, with a 66dp
	 * square image. Every image view uses this adapter as its click listener and carries its Link
	 * as its tag.
	 */
	public class EmotionGridAdapter extends BaseListAdapter implements View.OnClickListener {
		private int itemHeight;
		private int imageSize;
		
		public EmotionGridAdapter(Context context) {
			super(context, new ArrayList<Link>());
			itemHeight = ToastHelper.dipToPx(context, 75.0F);
			imageSize = ToastHelper.dipToPx(context, 66.0F);
		}
		
		private Drawable placeholder;
		
		/**
		 * Loaded on first use and then shared by all cells. Its bounds are fixed to the imageSize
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
		 * Reuses a recycled row through the ImageHolder stored in its tag. If the image loader
		 * already has a cached file for the link, that file is shown directly; otherwise the
		 * placeholder is shown and a load is started with a listener bound to this holder.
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
			// The tag is reset on every bind, so a recycled image view always reports the link for
			// its current position.
			holder.image.setTag(link);
			String imagePath = ImageLoaderUtil.getCachedFilePath(context, link.url);
			if(!TextUtils.isEmpty(imagePath)) {
				holder.image.setImageURI(Uri.fromFile(new File(imagePath)));
			} else {
				holder.image.setImageDrawable(getPlaceholder());
				ImageLoaderUtil.displayImage(context, link.url, new EmotionVipImageLoadListener(this, holder));
			}
			
			return convertView;
		}

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			// The login check runs before the tag is looked at, so any tap without a valid session
			// shows the login hint and logs the event with a fixed state value.
			if(!AccountManager.getInstance(context).isSessionValid()) {
				DialogUtils.showLoginHint(context);
				
				HashMap<String, String> analyticsKeys = new HashMap<String, String>();
				analyticsKeys.put("state", "\u672a\u767b\u5f55");
				
				Analytics.onEvent(EmotionVipPickerLayout.this.getContext(), "action_vip_emotion", analyticsKeys);
			} else if(tag != null && tag instanceof Link) {
				if(holderEditText != null) {
					Link link = (Link) tag;
					ImageSpan span = EmoticonManager.getInstance(this.context).createImageSpan(this.context, link);
					int selectionStart = holderEditText.getSelectionStart(); 
					int selectionEnd = holderEditText.getSelectionEnd(); 
					// The selection can be reversed. For example, a selection of 5 to 2 gives
					// start 2, replaces 2..5 with the flag, and, for a 4-character flag, places
					// the span over 2..6.
					int start = Math.min(selectionStart, selectionEnd);
					int end = start + link.flag.length();
					holderEditText.getText().replace(start, Math.max(selectionStart, selectionEnd),
							link.flag, 0, link.flag.length());
					// When no span can be created, the plain flag text stays in the field.
					if(span != null) {
						holderEditText.getText().setSpan(span, start, end, 
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					
					HashMap<String, String> analyticsKeys = new HashMap<String, String>();
					analyticsKeys.put("flag", link.flag);
					analyticsKeys.put("state", "\u6210\u529f");
					
					Analytics.onEvent(EmotionVipPickerLayout.this.getContext(), "action_vip_emotion", analyticsKeys);
				}
			}
		}
	}
	
	class ImageHolder {
		GifImageView image;
	}
	
	/**
	 * Only the buy button is handled. It opens an authenticated mall URL built from the pack id,
	 * and does nothing if the tag is not a StickerPack.
	 */
	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		StickerPack sticker = null;
		
		if(tag instanceof StickerPack) {
			sticker = (StickerPack) tag;
		}
		
		switch(v.getId()) {
		case R.id.tv_vipemotion_buy:
			if(sticker != null) {
				String url = BaseApi.buildAuthUrl(getContext(), "/mall/face_group?id=" + sticker.id);
				WebNativeLikeActivity.start(getContext(), url);
			}
			break;
		}
	}
}
