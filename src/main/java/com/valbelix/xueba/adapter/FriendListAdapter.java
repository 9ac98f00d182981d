/*
 * Shows a list of User rows whose trailing icon depends on a mode number: follow-state icons in
 * modes 1 and 2, hidden in modes 3 and 4, and a check mark for membership in a selection set in
 * mode 5. In modes 1 and 2, tapping the icon follows a user directly, or asks for confirmation
 * first through UnfollowConfirmListener if the user is already followed. Both paths end in
 * requestFollow, whose FollowUserTask reports to FollowResultHandler, which flips the user's flags
 * and redraws the list. The mode is fixed at construction, but the selection set can be swapped
 * with setSelected.
 */
package com.valbelix.xueba.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.task.FollowUserTask;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class FriendListAdapter extends BaseListAdapter implements
		View.OnClickListener {

	/**
	 * Horizontal inset in pixels, applied to every divider except the last row's.
	 */
	private int margin;

	private int mode;
	/**
	 * Set held by the caller and only read here; mode 5 ticks the rows whose User it contains, so
	 * the tick depends on User equality.
	 */
	private LinkedHashSet selected;

	public FriendListAdapter(Context context, int mode, LinkedHashSet selected) {
		super(context, new ArrayList());

		margin = context.getResources().getDimensionPixelOffset(
				R.dimen.activity_horizontal_margin);
		this.mode = mode;
		this.selected = selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendViewHolder holder;

		// Views are inflated once and their children are cached in the holder tag. Recycled rows
		// reuse that holder, so every field below is set again for each position.
		if (convertView == null) {
			holder = new FriendViewHolder();

			convertView = inflater.inflate(R.layout.item_friend, parent, false);
			holder.avatar = (CircleImageView) convertView
					.findViewById(R.id.item_circle_icon);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.item_circle_name);
			holder.contentView = (TextView) convertView
					.findViewById(R.id.item_circle_content);
			holder.checkView = (ImageView) convertView
					.findViewById(R.id.imageview);
			holder.vipIcon = (ImageView) convertView
					.findViewById(R.id.item_friend_imageview);
			holder.divider = convertView
					.findViewById(R.id.item_circle_foot_divide);
			convertView.setTag(holder);
		} else {
			holder = (FriendViewHolder) convertView.getTag();
		}

		User item = (User) getItem(position);
		if (item != null) {
			ImageLoaderUtil.displayImage(item.avatarTiny, holder.avatar);
			// A non-empty remark takes precedence over the nickname.
			if (TextUtils.isEmpty(item.remark)) {
				holder.nameView.setText(item.nickname);
			} else {
				holder.nameView.setText(item.remark);
			}
			if (item.vip != null) {
				holder.nameView.setTextColor(context.getResources()
						.getColorStateList(R.color.item_circle_vip_name));
				holder.vipIcon.setVisibility(View.VISIBLE);
			} else {
				holder.nameView.setTextColor(context.getResources()
						.getColorStateList(R.color.item_circle_text));
				holder.vipIcon.setVisibility(View.GONE);
			}
			// Mode 5 hides the signature line.
			if (mode != 5) {
				holder.contentView.setText(item.signature);
				holder.contentView.setVisibility(View.VISIBLE);
			} else {
				holder.contentView.setVisibility(View.GONE);
			}

			switch (mode) {
			case 2:
			case 1:
				// Three icons: not following, following one way, and following each other
				// (followMe set).
				if (item.following) {
					if (item.followMe) {
						holder.checkView
								.setImageResource(R.drawable.ic_user_follow_3);
					} else {
						holder.checkView
								.setImageResource(R.drawable.ic_user_follow_2);
					}
				} else {
					holder.checkView
							.setImageResource(R.drawable.ic_user_follow_1);
				}
				break;
			case 3:
			case 4:
				holder.checkView.setVisibility(View.GONE);
				break;
			case 5:
				// 选择好友
				if (selected != null && selected.contains(item)) {
					holder.checkView.setImageResource(R.drawable.ic_btn_checked);
				} else {
					holder.checkView
							.setImageResource(R.drawable.ic_btn_uncheck);
				}
				break;
			default:
				break;
			}
			// The User is attached to the icon so onClick can find the tapped row without a
			// position.
			holder.checkView.setTag(item);
			// Only modes 1 and 2 get this listener; taps on the icon in other modes are not
			// handled here.
			if (mode == 2 || mode == 1) {
				holder.checkView.setOnClickListener(this);
			}

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.divider
					.getLayoutParams();
			// Example: with 4 rows, positions 0 to 2 get an inset divider and position 3 gets
			// none.
			if (position < getCount() - 1) {
				layoutParams.leftMargin = margin;
				layoutParams.rightMargin = margin;
				holder.divider.setLayoutParams(layoutParams);
				holder.divider.setVisibility(View.VISIBLE);
			} else {
				holder.divider.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	static class FriendViewHolder {
		CircleImageView avatar;
		TextView nameView;
		TextView contentView;
		ImageView checkView;
		ImageView vipIcon;
		View divider;
	}

	// item中checkView的点击事件
	@Override
	public void onClick(View v) {
		// Only the icon with id imageview is handled, and a tag that is not a User is ignored.
		switch (v.getId()) {
		case R.id.imageview:
			Object obj = v.getTag();
			if (obj instanceof User) {
				final User user = (User) obj;
				// Unfollowing waits for the two-button dialog, which calls requestFollow(2, user)
				// on confirm; following is sent at once with action 1.
				if (user.following) {
					DialogUtils.showTwoButtonHint(context,
							context.getString(R.string.btn_ok),
							context.getString(R.string.btn_cancel),
							user.nickname,
							context.getString(R.string.user_unfollow_hint),
							new UnfollowConfirmListener(this, user));
				} else {
					requestFollow(1, user);
				}
			}
			break;
		}
	}

	/**
	 * Replacing the set redraws every row so the check marks match the new set.
	 */
	public void setSelected(LinkedHashSet selected) {
		this.selected = selected;
		notifyDataSetChanged();
	}

	// 关注或取消关注
	public void requestFollow(int action, final User user) {
		// The task runs asynchronously, and the row's flags change only when FollowResultHandler
		// gets a result, not when the request is sent.
		FollowUserTask task = new FollowUserTask(context, action, user.uid);
		task.setResultCallback(new FollowResultHandler(this, user));
		task.execute(new Void[0]);
	}

}
