/*
 * Shows a titled group of pictures in a three-column grid and reports taps on a picture to an
 * optional listener. setWallPapers passes the group's items to an inner adapter. For each cell,
 * the adapter's getView makes the cell square, shows a shared placeholder and then starts the
 * thumbnail load. Each picture is tagged with its item, so the adapter's single click handler can
 * pass the item on.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.entity.ItemGroup;
import com.valbelix.xueba.util.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class WallpaperView extends LinearLayout {

	private TextView titleView;
	private MyGridView gridView;

	private ItemGroup wallpaperSet;
	private WallpaperAdapter adapter;
	private Context context;
	private Drawable loadingDrawable;
	
	private int itemSize;
	private OnPicItemClickListener picClickListener;

	public WallpaperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public WallpaperView(Context context) {
		super(context);
		initView(context);
	}
	
	public void setOnPicItemClickListener(OnPicItemClickListener listener) {
		picClickListener = listener;
	}

	public void initView(Context context) {
		this.context = context;
		// Each cell edge is the screen width minus 32dp, split three ways. For example, with a
		// width of 1080px and 32dp converting to 96px, (1080 - 96) / 3 = 328px. The size is fixed
		// at construction, so a later width change does not resize the cells.
		itemSize = (ToastHelper.getScreenWidth(this.context) - ToastHelper.dipToPx(this.context, 32.0F)) / 3;
		loadingDrawable = this.context.getResources().getDrawable(R.drawable.ic_image_loading_bg);
		// A single placeholder Drawable, sized to one cell, is shared by every cell while its
		// thumbnail loads.
		loadingDrawable.setBounds(0, 0, itemSize, itemSize);
		
		View itemView = LayoutInflater.from(this.context).inflate(
				R.layout.item_listview_sucai, this);
		titleView = (TextView) itemView.findViewById(R.id.item_listview_title);
		gridView = (MyGridView) itemView
				.findViewById(R.id.item_lisetview_gridview);
		adapter = new WallpaperAdapter(this.context, new ArrayList<ItemGroup.Item>());
		gridView.setAdapter(adapter);
	}

	/**
	 * A null group is ignored, and the previous title and items stay on screen.
	 */
	public void setWallPapers(ItemGroup imageSet) {
		if (imageSet == null) {
			return;
		}
		wallpaperSet = imageSet;
		titleView.setText(wallpaperSet.name);
		adapter.refresh(wallpaperSet.items);
	}

	class WallpaperAdapter extends BaseListAdapter implements View.OnClickListener{

		public WallpaperAdapter(Context context, List<?> data) {
			super(context, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.activity_sucai_gridview_item, parent, false);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.item_img_sucai);
				holder.textView = (TextView) convertView
						.findViewById(R.id.item_text_sucai);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ItemGroup.Item item = (ItemGroup.Item) getItem(position);
			// A null item leaves a recycled cell showing whatever it held before.
			if (item != null) {
				holder.textView.setText(item.name);
				holder.imageView.setTag(item);
				holder.imageView.setOnClickListener(this);
				ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
				layoutParams.width = itemSize;
				layoutParams.height = itemSize;
				holder.imageView.setLayoutParams(layoutParams);
				// The placeholder is set before displayImage, so a recycled cell does not keep
				// showing its previous picture.
				holder.imageView.setImageDrawable(loadingDrawable);
				ImageLoaderUtil.displayImage(item.thumbUrl,
						holder.imageView);
			}
			
			return convertView;
		}

		@Override
		public void onClick(View v) {
			Object obj = v.getTag();
			// A click whose tag is not an ItemGroup.Item ends silently, and so does any click when
			// no listener is set.
			if (obj == null || !(obj instanceof ItemGroup.Item)) {
				return;
			}
			if (picClickListener != null) {
				picClickListener.onPicClick((ItemGroup.Item) obj);
			}
		}
	}

	static class ViewHolder {
		public ImageView imageView;
		private TextView textView;
	}
	
	public interface OnPicItemClickListener {
		public void onPicClick(ItemGroup.Item item);
	}

}
