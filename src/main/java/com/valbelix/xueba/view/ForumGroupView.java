/*
 * Shows a titled grid of forums. setData decides which of the title, the grid and an add panel are
 * visible, based on the type and on whether the list is empty, and then hands the list to the
 * adapter. Tapping a forum passes the Forum to the registered OnForumItemClickListener. Tapping
 * the add panel opens CustomCircleActivity. The adapter reads the outer type to decide whether
 * forum intros are shown.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.ui.circle.CustomCircleActivity;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ForumGroupView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener{
	private MyGridView gridView;
	private TextView titleView;
	private ForumGridAdapter adapter;
	private LinearLayout addView;
	/**
	 * Type 1 shows the title and the add panel for an empty list and hides intros. Any other type
	 * hides the whole section when the list is empty and shows intros.
	 */
	private int type = 1;
	private OnForumItemClickListener listener;
	
	private Context context;
	
	public ForumGroupView(Context context) {
		super(context);
		init(context);
	}
	
    public ForumGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
	
    /**
     * Inflates with attach set to true into a vertical layout. The grid reports item taps to this
     * view.
     */
    public void init(Context context) {
    	this.context = context;
    	View layout = LayoutInflater.from(context).inflate(R.layout.item_listview_forumgroup, this, true);
    	setOrientation(LinearLayout.VERTICAL);
    	
    	titleView = (TextView) layout.findViewById(R.id.item_listview_title);
    	gridView = (MyGridView) layout.findViewById(R.id.item_lisetview_gridview);
    	adapter = new ForumGridAdapter(context, new ArrayList<Forum>());
    	gridView.setAdapter(adapter);
    	gridView.setOnItemClickListener(this);
    	
    	addView = (LinearLayout) layout.findViewById(R.id.item_circle_add_view);
    }
    
    /**
     * The forums list must not be null, since its size is read. The type is stored before the list
     * reaches the adapter, so cells drawn for this list read the new type.
     */
    public void setData(String title, List forums, int type) {
    	titleView.setText(title);
    	
    	if(type == 1) {
    		titleView.setVisibility(View.VISIBLE);
    		if(forums.size() == 0) {
    			gridView.setVisibility(View.GONE);
        		addView.setVisibility(View.VISIBLE);
        		// The add panel's listener is set only in this branch and then stays set.
        		addView.setOnClickListener(this);
    		} else {
    			gridView.setVisibility(View.VISIBLE);
        		addView.setVisibility(View.GONE);
    		}
    	} else {
    		if(forums.size() == 0) {
    			gridView.setVisibility(View.GONE);
    			addView.setVisibility(View.GONE);
    			titleView.setVisibility(View.GONE);
    		} else {
    			gridView.setVisibility(View.VISIBLE);
        		addView.setVisibility(View.GONE);
        		titleView.setVisibility(View.VISIBLE);
    		}
    	}
    	this.type = type;
    	adapter.refresh(forums);
    }
	
	public void setOnForumItemClickListener(OnForumItemClickListener listener) {
		this.listener = listener;
	}
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.item_circle_add_view:
			Intent intent = new Intent(this.context, CustomCircleActivity.class);
			this.context.startActivity(intent);
			break;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Taps are ignored when no listener is registered. The position selects the Forum from the
		// adapter's list.
		if(this.listener != null) {
			this.listener.onForumClick((Forum) adapter.getItem(pos));
		}
	}

	static class ForumItemHolder {
		public CircleImageView iconView;
		private TextView nameView;
		private TextView descView;
	}
	
	public interface OnForumItemClickListener {
		public void onForumClick(Forum forum);
	}
	
	class ForumGridAdapter extends BaseListAdapter {
		public ForumGridAdapter(Context context, List list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ForumItemHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(this.context).inflate(
						R.layout.activity_forumgroup_gridview_item, parent, false);
				holder = new ForumItemHolder();
				holder.iconView = (CircleImageView) convertView.findViewById(R.id.item_circle_icon);
				holder.nameView = (TextView) convertView.findViewById(R.id.forum_name);
				holder.descView = (TextView) convertView.findViewById(R.id.forum_desc);
				convertView.setTag(holder);
			} else {
				holder = (ForumItemHolder) convertView.getTag();
			}

			Forum circle = (Forum) this.getItem(position);
			// A null item leaves a recycled cell showing its earlier content.
			if (circle != null) {
				ImageLoaderUtil.displayImage(circle.pic, holder.iconView);
				holder.nameView.setText(circle.name);
				// A non-empty intro is hidden for type 1 and shown for other types. An empty intro
				// is always hidden.
				if (!TextUtils.isEmpty(circle.intro)) {
					holder.descView.setText(circle.intro);
					if(ForumGroupView.this.type == 1) {
						holder.descView.setVisibility(View.GONE);
					} else {
						holder.descView.setVisibility(View.VISIBLE);
					}
				} else {
					holder.descView.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}
}
