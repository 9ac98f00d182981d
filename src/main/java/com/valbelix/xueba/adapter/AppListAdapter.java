/*
 * Supplies the rows of a share-target list. The constructor asks ShareUtils for the targets,
 * filtered by the two boolean flags, and hands that list to the base adapter. getView then binds
 * each target's label and icon into a row, reusing rows the list recycles.
 */
package com.valbelix.xueba.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.ui.profile.AboutActivity;
import com.valbelix.xueba.util.ShareUtils;

public class AppListAdapter extends BaseListAdapter {
	
	static class AppViewHolder {
		ImageView icon;
		TextView name;
	}

	public AppListAdapter(Context context, boolean showWeibo, boolean showWechat) {
		super(context, ShareUtils.getShareTargets(context, showWeibo, showWechat));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppViewHolder holder;
		// A row is inflated only when no recycled view is passed in. Its two child views are
		// looked up once and kept in the holder stored as the tag, so a reused row skips
		// findViewById.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.item_app_send, parent, false);
			holder = new AppViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.item_app_name);
			holder.icon = (ImageView) convertView.findViewById(R.id.item_app_icon);
			
			convertView.setTag(holder);
		} else {
			holder = (AppViewHolder) convertView.getTag();
		}
		
		// The cast assumes the list given to the base adapter holds only ShareTarget objects; any
		// other item type would throw ClassCastException here.
		AboutActivity.ShareTarget target = (AboutActivity.ShareTarget) getItem(position);
		holder.name.setText(target.label);
		holder.icon.setImageDrawable(target.icon);
		
		return convertView;
	}

}
