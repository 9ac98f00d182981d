/*
 * Selectable category grid with a title: a TextView is pinned to the top, and a five-column grid
 * is laid out below it using the title's id. The grid's CategoryAdapter draws each Category2 name,
 * colouring the one whose id equals selectedId in the selected red and the rest in the theme text
 * colour. Callers push data and the selection through refresh. A tap updates selectedId, redraws
 * the grid and reports the category to the registered listener.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.entity.circle.Category2;

import java.util.ArrayList;
import java.util.List;

/**
 * QA学科年级选择控件
 */
public class QaSelectItemView extends RelativeLayout implements AdapterView.OnItemClickListener {

	protected Context context;
	
	protected MyGridView gridView;
	
	protected TextView titleView;
	
	protected CategoryAdapter adapter;
	protected List items = new ArrayList(1);
	/**
	 * Id of the highlighted category; it starts at 0, and an id that matches no item simply leaves
	 * nothing highlighted.
	 */
	protected int selectedId = 0;
	
	private OnCategorySelectedListener listener;
	
	public QaSelectItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public QaSelectItemView(Context context) {
		super(context);	
		init(context);
	}
	
	private void init(Context context){
		this.context = context;	
		titleView = new TextView(this.context);
		int paddingTop = ToastHelper.dpToPx(context, 10);
		int paddingLeft = ToastHelper.dpToPx(context, 14);
		int paddingOther = ToastHelper.dpToPx(context, 8);
		titleView.setPadding(paddingLeft, paddingTop, paddingOther, paddingOther );
		titleView.setTextColor(getResources().getColor(R.color.item_right_txt_color));
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_item_menu));
		// The grid needs this id so it can be placed BELOW the title in this RelativeLayout.
		titleView.setId(R.id.title_txt_right);
		LayoutParams relativeLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		relativeLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		addView(titleView,relativeLayout);
		
		gridView = new MyGridView(this.context);
		TypedValue typedValue = new TypedValue();
		this.context.getTheme().resolveAttribute(R.attr.item_background_drawable, typedValue, true);
		gridView.setBackgroundColor(typedValue.data);
		// A transparent cache hint and selector, no fading edge and no focus keep the grid looking
		// like plain text items; the only highlight is the colour the adapter sets.
		gridView.setCacheColorHint(0);
		gridView.setFadingEdgeLength(0);
		gridView.setFocusable(false);
		gridView.setFocusableInTouchMode(false);
		gridView.setVerticalSpacing(ToastHelper.dpToPx(this.context, 0));
		gridView.setSelector(android.R.color.transparent);
		gridView.setNumColumns(5);
		paddingOther = ToastHelper.dpToPx(this.context,8);
		gridView.setPadding(0, paddingOther, 0, paddingOther);
		relativeLayout = new LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		relativeLayout.addRule(RelativeLayout.BELOW, R.id.title_txt_right);
		addView(gridView,relativeLayout);
		gridView.setOnItemClickListener(this);
		adapter = new CategoryAdapter(this.context);
		gridView.setAdapter(adapter);
	}
	
	public void setOnCategorySelectedListener(OnCategorySelectedListener listener) {
		this.listener = listener;
	}
	
	public void setTitle(String title){
		titleView.setText(title);
	}
	
	/**
	 * Replaces the grid's items and the selection together; use the one-argument form when only
	 * the selection changes.
	 */
	public void refresh(List items, int selectedId) {
		this.selectedId = selectedId;
		adapter.refresh(items);
	}
	
	public void refresh(int selectedId) {
		this.selectedId = selectedId;
		adapter.notifyDataSetChanged();
	}
	
	class CategoryAdapter extends BaseListAdapter {
		
		/**
		 * The selected colour comes from a fixed colour resource, while the normal colour is
		 * resolved once from the theme's item_text_color when the adapter is created.
		 */
		int selectedColor = context.getResources().getColor(R.color.bg_color_red);
		int normalColor;
		int paddingPx;
		
		public CategoryAdapter(Context _context) {
			super(_context, new ArrayList());
			TypedValue typedValue = new TypedValue();
			context.getTheme().resolveAttribute(R.attr.item_text_color, typedValue, true);
			normalColor = typedValue.data;
			paddingPx = ToastHelper.dpToPx(_context, 4);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			// The row's TextView is kept as the view tag, so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_qa_category, parent, false);
				textView = (TextView) convertView.findViewById(R.id.item_qa_category);
				convertView.setTag(textView);
			} else {
				textView = (TextView) convertView.getTag();
			}
		
			Category2 category = (Category2)getItem(position);
			
			// The comparison runs on every bind, so changing selectedId and notifying the adapter
			// is enough to move the highlight.
			if (category.id == QaSelectItemView.this.selectedId) {
				textView.setTextColor(selectedColor);
			} else {
				textView.setTextColor(normalColor);				
			}
			textView.setText(category.name);
			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// A null item is ignored. Otherwise the selection is stored before redrawing, so getView
		// sees the new id, and then the listener, if set, is told.
		Category2 category = (Category2)adapter.getItem(position);
		if (category != null) {
			selectedId = category.id;
			adapter.notifyDataSetChanged();
			if (listener != null) {
				listener.onCategorySelected(category);
			}
		}
	}
	
	public static interface OnCategorySelectedListener {
		public void onCategorySelected(Category2 category);
	}
	
}
