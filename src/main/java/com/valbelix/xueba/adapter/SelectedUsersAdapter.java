/*
 * Shows the avatars of up to five chosen users. While fewer than five are chosen, it adds one
 * trailing slot with a fixed image. refresh swaps in a new list and redraws.
 */
package com.valbelix.xueba.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.List;

public class SelectedUsersAdapter extends BaseAdapter {
	private Context context;
	private List users;

	public SelectedUsersAdapter(Context context, List users) {
		this.context = context;
		this.users = users;
	}

	@Override
	public int getCount() {
		// Example: 3 users give 4 slots, the last one being the extra slot. 5 or more users give
		// exactly 5 slots, all avatars, so users past the fifth are not shown.
		return users.size() < 5 ? users.size() + 1 : 5;
	}

	@Override
	public Object getItem(int position) {
		return getUser(position);
	}

	public User getUser(int position) {
		// Positions past the list, that is the extra slot, return null.
		return position < users.size() ? (User) users.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AvatarViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_aite_selected_show, parent, false);
			holder = new AvatarViewHolder();
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.ci_aite_selected_icon);
			convertView.setTag(holder);
		} else {
			holder = (AvatarViewHolder) convertView.getTag();
		}

		// Uses the same bound as getUser, so avatarTiny is only read for a real user.
		if (position < users.size()) {
			ImageLoaderUtil.displayImage(getUser(position).avatarTiny,
					holder.avatar);
		} else {
			ImageLoaderUtil.displayImage("drawable://2130837647", holder.avatar);
		}

		return convertView;
	}

	/**
	 * The adapter keeps this list reference itself and reads its size on every count and bind.
	 */
	public void refresh(List users) {
		this.users = users;
		notifyDataSetChanged();
	}

	static class AvatarViewHolder {
		CircleImageView avatar;
	}
}
