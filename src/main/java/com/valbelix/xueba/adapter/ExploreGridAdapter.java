/*
 * Shows a grid of app entries, each cell holding a name and an icon loaded through
 * ImageLoaderUtil. A recycled cell reuses the ExploreViewHolder kept in its tag, so child lookups
 * happen only when a cell is inflated.
 */
package com.valbelix.xueba.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.AppList;
import com.valbelix.xueba.util.ImageLoaderUtil;

import java.util.ArrayList;

public class ExploreGridAdapter extends BaseListAdapter {

	public ExploreGridAdapter(Context context) {
		super(context, new ArrayList<>());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExploreViewHolder holder;
		if(null == convertView) {
			convertView = inflater.inflate(R.layout.item_explore_gridview, parent, false);
			holder = new ExploreViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.item_gridview_title);
			holder.icon = (ImageView) convertView.findViewById(R.id.item_gridview_icon);
			
			convertView.setTag(holder);
		} else {
			holder = (ExploreViewHolder) convertView.getTag();
		}
		
		// Every item must be an AppList.AppItem; any other type throws ClassCastException here.
		AppList.AppItem item = (AppList.AppItem) getItem(position);
		holder.title.setText(item.name);
		ImageLoaderUtil.displayImage(item.icon, holder.icon);
		
		return convertView;
	}
	
	class ExploreViewHolder {
		TextView title;
		ImageView icon;
	}

}
