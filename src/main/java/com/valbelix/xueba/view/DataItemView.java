/*
 * A section made of a coloured title bar above a two-column grid that lists the child categories
 * of one category. setCategory sets the title text and colour, loads the children from the
 * settings DAO by category id, and notifies the adapter. The adapter reads the shared categories
 * field on every call. Tapping a grid cell passes that child Category to the registered
 * OnCategoryClickListener.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Category;

import java.util.ArrayList;
import java.util.List;

public class DataItemView extends RelativeLayout implements AdapterView.OnItemClickListener {
	protected Category category;
	protected TextView titleView;
	protected MyGridView gridView;
	protected CategoryAdapter adapter;
	protected List categories;
	protected Context context;
	
	public DataItemView(Context context) {
		super(context);
		categories = new ArrayList(1);
		init(context);
	}

	public DataItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		categories = new ArrayList(1);
		init(context);
	}
	
	/**
	 * Title colours chosen by setCategory's colorIndex, which must be 0 to 3.
	 */
	public static final int[] titleBackgrounds = new int[] {R.drawable.bg_data_item_title_green,
			R.drawable.bg_data_item_title_blue,R.drawable.bg_data_item_title_yellow,R.drawable.bg_data_item_title_red};
	
	public void setOnCategoryClickListener(OnCategoryClickListener listener) {
		this.categoryClickListener = listener;
	}
	
	public void init(Context context) {
		this.context = context;
		
		this.setPadding(0, (int)this.context.getResources().getDimension(R.dimen.activity_vertical_margin), 0, 0);
		
		titleView = new TextView(this.context);
		titleView.setTextColor(Color.WHITE);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.txt_item));
		// The id lets the grid be placed below the title through the RelativeLayout BELOW rule.
		titleView.setId(R.id.title_right);
		
		RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int) this.context.getResources().getDimension(R.dimen.item_height));
		// MATCH_PARENT is -1, the same value as RelativeLayout.TRUE, so this call turns the rule
		// on.
		titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, LayoutParams.MATCH_PARENT);
		this.addView(titleView, titleLayoutParams);
		
		gridView = new MyGridView(this.context);
		gridView.setBackgroundResource(R.drawable.bg_data_item_content);
		gridView.setCacheColorHint(0);
		gridView.setFadingEdgeLength(0);
		gridView.setFocusable(false);
		gridView.setFocusableInTouchMode(false);
		gridView.setSelector(android.R.color.transparent);
		// Two columns; CategoryAdapter's margins treat even positions as the left column.
		gridView.setNumColumns(2);
		
		RelativeLayout.LayoutParams gridLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		gridLayoutParams.addRule(RelativeLayout.BELOW, R.id.title_right);
		this.addView(gridView, gridLayoutParams);
		
		gridView.setOnItemClickListener(this);
		
		adapter = new CategoryAdapter(this.context);
		gridView.setAdapter(adapter);
	}

	protected OnCategoryClickListener categoryClickListener;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The click is forwarded only when a category exists at that position and a listener has
		// been set.
		Category category = adapter.getCategory(position);
		if (category != null && categoryClickListener != null) {
			categoryClickListener.onCategoryClick(category);
		}
	}

	class CategoryAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		/**
		 * Width of the grid lines in pixels. getDimension is truncated to int, so a value under
		 * 1px becomes 0 and is then raised to 1.
		 */
		private int dividerHeight;
		public CategoryAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			dividerHeight = (int) this.context.getResources().getDimension(R.dimen.item_divide_height);
			if (dividerHeight == 0)
				dividerHeight = 1;
		}
		
		@Override
		public int getCount() {
			return categories.size();
		}

		public Category getCategory(int index) {
			return (Category) categories.get(index);
		}

		@Override
		public Object getItem(int position) {
			return getCategory(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_data_category, parent, false);
				view = (TextView) convertView.findViewById(R.id.data_category_item_text);
				convertView.setTag(view);
			} else {
				view = (TextView) convertView.getTag();
			} 
			view.setText(getCategory(position).name);
			
			// This cast holds only if the text view in item_data_category sits inside a
			// LinearLayout.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
			// Left-column cells get a right margin and every cell gets a bottom margin, which
			// leaves divider gaps between columns and rows. Position 4 is in the left column and
			// gets both margins; position 5 is in the right column and gets the bottom margin
			// only.
			if (position % 2 == 0) {
				params.leftMargin = 0;
				params.rightMargin = dividerHeight;
				params.bottomMargin = dividerHeight;
				view.setLayoutParams(params);
			} else {
				params.leftMargin = 0;
				params.rightMargin = 0;
				params.bottomMargin = dividerHeight;
				view.setLayoutParams(params);
			}
			return convertView;
		}
		
	}
	
	public void setCategory(Category category, int colorIndex) {
		this.category = category;
		
		titleView.setText(category.name);
		titleView.setBackgroundResource(titleBackgrounds[colorIndex]);
		titleView.setPadding((int)getResources().getDimension(R.dimen.item_data_padding_left), 0, 
				(int)getResources().getDimension(R.dimen.item_arrow_padding_right), 0);
		
		// The old list is emptied before the field is replaced with the DAO result. The adapter
		// sees the new list because it reads the field on each call.
		categories.clear();
		categories = DaoProvider.getSettingsDao(context).getCategories(this.category.categoryId);
		
		adapter.notifyDataSetChanged();
	}	
	
	public interface OnCategoryClickListener {
		public void onCategoryClick(Category category);
	}
}
