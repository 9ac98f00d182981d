/*
 * Shows photo-related messages, reusing FragmentMessageList for loading and only setting the
 * message type and the row layout. Each row shows the creator's avatar, text that can contain
 * links, and a photo thumbnail. The avatar opens the creator's profile and the thumbnail opens the
 * photo detail screen. The message itself rides on both views as their tag, so the single click
 * handler knows which message was tapped.
 */
package com.valbelix.xueba.ui.photo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.entity.circle.MessagePhoto;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.circle.FragmentMessageList;
import com.valbelix.xueba.ui.user.UserDetailActivity;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;

public class FragmentMessagePhotoList extends FragmentMessageList {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The type is set after super.onCreate, so it only affects parent code that reads it
		// later.
		type = "41";
	}

	@Override
	protected void onAdapterReady() {
		super.onAdapterReady();

		applyTheme();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected BaseListAdapter createAdapter() {
		return new MessagePhotoAdapter(context);
	}

	static class MessagePhotoAdapter extends BaseListAdapter implements View.OnClickListener {
		private int itemMargin;

		public MessagePhotoAdapter(Context context) {
			super(context, new ArrayList<MessagePhoto>());
			itemMargin = context.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MessagePhotoViewHolder holder;
			if (convertView == null) {
				holder = new MessagePhotoViewHolder();
				convertView = inflater.inflate(R.layout.item_message_photo, parent, false);

				holder.avatar = (CircleImageView) convertView.findViewById(R.id.item_message_user_icon);
				holder.contentView = (TextView) convertView.findViewById(R.id.item_message_content);
				holder.imageView = (ImageView) convertView.findViewById(R.id.item_message_imageview);

				// LinkMovementMethod lets clickable spans in the built text respond to taps.
				holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
				holder.divider = convertView.findViewById(R.id.divide);

				holder.avatar.setOnClickListener(this);
				holder.imageView.setOnClickListener(this);

				convertView.setTag(holder);
			} else {
				holder = (MessagePhotoViewHolder) convertView.getTag();
			}

			MessagePhoto model = (MessagePhoto) getItem(position);
			// The message is stored on both clickable views at each bind, so taps on recycled rows
			// go to the current message.
			holder.avatar.setTag(model);
			holder.imageView.setTag(model);

			// A message without a creator clears the avatar, so a recycled row does not keep the
			// previous user's picture.
			if (model.creator != null) {
				ImageLoaderUtil.displayImage(model.creator.avatarTiny, holder.avatar);
			} else {
				holder.avatar.setImageDrawable(null);
			}
			ImageLoaderUtil.displayImage(model.picUrl, holder.imageView);

			holder.contentView.setText(model.buildText(context));

			// The layout params are changed in place, so requestLayout is needed for the new
			// margins to take effect. The last row hides its divider, and the VISIBLE call
			// restores it when that view is reused at another position.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.divider.getLayoutParams();
			if (position < getCount() - 1) {
				params.leftMargin = itemMargin;
				params.rightMargin = itemMargin;
				holder.divider.requestLayout();
				holder.divider.setVisibility(View.VISIBLE);
			} else {
				holder.divider.setVisibility(View.GONE);
			}

			return convertView;
		}

		static class MessagePhotoViewHolder {
			CircleImageView avatar;
			public TextView contentView;
			ImageView imageView;
			View divider;
		}

		@Override
		public void onClick(View v) {
			Object obj = v.getTag();
			// Views whose tag is not a MessagePhoto are ignored.
			if (obj == null || !(obj instanceof MessagePhoto)) {
				return;
			}
			MessagePhoto msg = (MessagePhoto) obj;

			switch (v.getId()) {
			case R.id.item_message_user_icon:
				UserDetailActivity.start(context, null, msg.creator);
				break;
			case R.id.item_message_imageview:
				Intent intent = new Intent(context, PhotoDetailActivity.class);
				// Only the photo id is passed; PhotoDetailActivity reads it from photo_id, the
				// same key AddPhotoActivity uses.
				intent.putExtra("photo_id", msg.photoId);
				context.startActivity(intent);
				break;
			}

		}
	}

	private void applyTheme() {
		// The content binder colours the page root and list background, and the list binder
		// colours the row text, row background and divider; both are joined into themeApplier.
		ThemeAttrBinder contentBinder = new ThemeAttrBinder((ViewGroup) contentView);
		contentBinder.bindBackground(R.id.root, R.attr.page_background_color);
		contentBinder.bindBackground(R.id.listview, R.attr.page_background_color);

		ThemeAttrBinder listBinder = new ThemeAttrBinder(listView);
		listBinder.bindTextColor(R.id.item_message_content, R.attr.item_text_color);
		listBinder.bindBackgroundDrawable(R.id.rl_item_bg, R.attr.item_list_bg_color);
		listBinder.bindBackground(R.id.divide, R.attr.dividing_line_color);
		this.themeApplier = new ThemeBuilder(this).addSetter(listBinder).addSetter(contentBinder).build();
	}
}
