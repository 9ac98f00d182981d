/*
 * Shows the custom hint texts stored for one hint type and lets the user add, edit and delete
 * them. The type comes from the launching intent and drives the title, the adapter's query through
 * HintUtils and which preference the header switch shows. Edits go through TextInputActivity:
 * editHint remembers the item in editingHint and starts it with request code 1 for a new hint or 2
 * for an existing one. onActivityResult then saves or deletes that item and reloads the list, and
 * the context menu offers the same edit plus a direct delete.
 */
package com.valbelix.xueba.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.NoticeItem;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.util.HintUtils;
import com.valbelix.xueba.view.SwitchButton;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.HashMap;

public class HintListActivity extends BaseBrightnessActivity implements OnItemClickListener {

	protected int hintType;
	
	protected View footView;
	protected View customLinear;
	protected TextView studyText;
	protected SwitchButton switchButton;
	
	protected TitleView titleView;
	protected ListView listView;
	
	protected HintListAdapter adapter;
	
	protected NoticeItem editingHint = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read first because the adapter's constructor loads hints for this type and initFooter
		// picks its switch preference from it; a missing extra gives type 0.
		hintType = getIntent().getIntExtra("extra_custom_hint", 0);
		// The theme is set before setContentView so the inflated views resolve theme attributes
		// from it.
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_list);
		
		adapter = new HintListAdapter(this);
		listView = (ListView) findViewById(R.id.listview);
		titleView = (TitleView) findViewById(R.id.title);
		
		// Rows draw their own list_divide views, so the built-in divider starts off.
		listView.setDividerHeight(0);
		listView.setDivider(null);
		
		// The header is added before setAdapter, which older ListView versions require, and before
		// initTheme, which binds views inside footView.
		initFooter();
		listView.setAdapter(adapter);
		
		titleView.setTitle(NoticeItem.getTitleResId(hintType));
		titleView.rightButton.setVisibility(View.VISIBLE);
		titleView.rightButton.setImageResource(R.drawable.ic_menu_add);
		listView.setOnItemClickListener(this);
		titleView.setOnRightClickListener(new HintListClickListener(this));
		registerForContextMenu(listView);
		
		initTheme();
		
		String from = getIntent().getStringExtra("extra_from");
		if (from == null) from = "其他";
		HashMap<String, String> source = new HashMap<String, String>();
		source.put("来源", from);
		source.put("类型", getString(NoticeItem.getTitleResId(hintType)));
		Analytics.onEvent(this, "custom_hint", source);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions count the header row, so subtracting the header count gives the adapter
		// index, e.g. list position 3 with one header is adapter item 2.
		position -= listView.getHeaderViewsCount();
		NoticeItem item = (NoticeItem) adapter.getItem(position);
		editHint(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		position -= listView.getHeaderViewsCount();
		NoticeItem item = (NoticeItem) adapter.getItem(position);
		// Null items and items with rowId -1 get no edit or delete entries, only whatever the
		// superclass adds.
		if (item == null || item.rowId == -1) {
			super.onCreateContextMenu(menu, v, menuInfo);
			return;
		}
		
		menu.add(Menu.NONE, 1, Menu.NONE, "编辑");
		menu.add(Menu.NONE, 2, Menu.NONE, "删除");
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
		position -= listView.getHeaderViewsCount();
		NoticeItem hint = (NoticeItem) adapter.getItem(position);
		if (hint == null) return super.onContextItemSelected(item);
		switch (item.getItemId()) {
		case 1: //编辑
			editHint(hint);
			break;
		// Deleting from the menu removes the row at once, without opening the input screen, then
		// reloads the list.
		case 2: //删除
			HintUtils.deleteCustomHint(this, hint.rowId);
			adapter.refresh();
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is a new hint and 2 an existing one, matching editHint; the result text
		// is saved into editingHint, which editHint set beforehand.
		if (resultCode == RESULT_OK) {
			String result = data.getStringExtra("extra_result_text");
			boolean deleted = data.getBooleanExtra("extra_result_deleted", false);
			switch(requestCode) {
			case 1: //新添
				saveHint(result);
				break;
			case 2: //修改或删除
				// A deleted result removes the remembered item's row; if none is remembered the
				// delete is skipped but the list still reloads.
				if (deleted) {
					if (editingHint != null) {
						HintUtils.deleteCustomHint(this, editingHint.rowId);
					}
					adapter.refresh();
				} else {
					saveHint(result);
				}
				break;
			}
		}
	}
	
	public void initFooter(){
		footView = LayoutInflater.from(this).inflate(R.layout.item_hint_custom_foot, listView, false);
		customLinear = footView.findViewById(R.id.item_custom_linear);
		studyText = (TextView) footView.findViewById(R.id.item_custom_study);
		switchButton = (SwitchButton) footView.findViewById(R.id.item_mybg_openbg);
		
		// Each known type maps to its own label and boolean preference, e.g. type 1 reads
		// boolean_custom_getup with default false; any other type keeps the layout's text and
		// switch state.
		switch (hintType) {
		case 0: //睡觉
			studyText.setText(R.string.text_custom_switch_sleep);
			switchButton.setChecked(PreferenceHelper.getInstance(this).getBoolean("boolean_custom_sleep", false));
			break;
		case 1: //起床
			studyText.setText(R.string.text_custom_switch_getup);
			switchButton.setChecked(PreferenceHelper.getInstance(this).getBoolean("boolean_custom_getup", false));
			break;
		case 2: //学习
			studyText.setText(R.string.text_custom_switch_study);
			switchButton.setChecked(PreferenceHelper.getInstance(this).getBoolean("boolean_custom_study", false));
			break;
		case 5: //通知
			studyText.setText(R.string.text_custom_switch_notif);
			switchButton.setChecked(PreferenceHelper.getInstance(this).getBoolean("boolean_custom_notif", false));
			break;
		default:
			break;
		}
		
		customLinear.setOnClickListener(new HintListToggleListener(this));
		switchButton.setOnCheckedChangeListener(new HintListSwitchListener(this));
		
		// Added as a header, so it sits above the hints and shifts every list position by one.
		listView.addHeaderView(footView);
	}
	
	public void saveHint(String result) {
		// With no remembered item a fresh NoticeItem is made; a rowId of -1 goes to insert, any
		// other updates that row. Category is forced to 1, the value getView colours with
		// item_text_color and editHint prefills.
		if (editingHint == null) editingHint = new NoticeItem();
		editingHint.type = hintType;
		editingHint.category = 1;
		editingHint.content = result;
		if (editingHint.rowId == -1) {
			HintUtils.insertCustomHint(this, editingHint);
		} else {
			HintUtils.updateCustomHint(this, editingHint, editingHint.rowId);
		}
		adapter.refresh();
		switchButton.setChecked(true);
	}
	
	/**
	 * 编辑提示语
	 */
	void editHint(NoticeItem hint) {
		editingHint = hint;
		Intent intent = new Intent(this, TextInputActivity.class);
		// The input screen gets this type's title, a placeholder and a 30-character limit.
		intent.putExtra("extra_text_content_null", false);
		intent.putExtra("extra_title", getString(NoticeItem.getTitleResId(hintType)));
		intent.putExtra("extra_text_hint", "输入提示语");
		intent.putExtra("extra_text_content_length", 30);
		if (hint == null) {
			startActivityForResult(intent, 1);
		} else {
			// Only category-1 items pass their text for editing; others open with an empty field
			// but can still be deleted.
			if (hint.category == 1) {
				intent.putExtra("extra_text_content", hint.content);
			}
			intent.putExtra("extra_can_delete", true);
			startActivityForResult(intent, 2);
		}
	}
	
	/**
	 * Holds a row's child views in its tag so recycled rows skip findViewById.
	 */
	static class ViewHolder{
		TextView text;
		View divider;
		View headDivider;
	}

	class HintListAdapter extends BaseListAdapter{
		
		public HintListAdapter(Context context) {
			// Starts empty and fills itself at once from HintUtils for the current hintType;
			// refresh() repeats that query after each change.
			super(context, new ArrayList());
			refresh();
		}
		
		public void refresh() {
			ArrayList<NoticeItem> list = HintUtils.loadCustomHints(this.context, hintType);
			refresh(list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_hint_custom, parent, false);
				holder = new ViewHolder();
				holder.text = (TextView)convertView.findViewById(R.id.item_custom_study);
				holder.divider = convertView.findViewById(R.id.list_divide);
				holder.headDivider = convertView.findViewById(R.id.item_circle_head_divide);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			NoticeItem item = (NoticeItem) this.getItem(position);
			TypedValue typedValue = new TypedValue();
			// Category 0 rows take the item_text_hint colour, all others item_text_color, both
			// resolved from the current theme.
			if (item.category == 0) {
				this.context.getTheme().resolveAttribute(R.attr.item_text_hint, typedValue, true);
				holder.text.setTextColor(typedValue.data);
			} else {
				this.context.getTheme().resolveAttribute(R.attr.item_text_color, typedValue, true);
				holder.text.setTextColor(typedValue.data);
			}
			holder.text.setText(item.content);
			// The last row hides its list_divide and shows item_circle_head_divide instead, e.g.
			// with 3 hints only position 2 does so.
			if (position == getCount() - 1) {
				holder.divider.setVisibility(View.GONE);
				holder.headDivider.setVisibility(View.VISIBLE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
				holder.headDivider.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}
	
	/**
	 * 配置主题
	 */
	private void initTheme() {
		// Binds theme attributes by view id inside the header and inside list rows, and stores the
		// result in themeApplier for setNightMode.
		ThemeAttrBinder footBinder = new ThemeAttrBinder((ViewGroup) footView);
		footBinder.bindBackground(R.id.item_custom_linear, R.attr.item_list_bg_color);
		footBinder.bindTextColor(R.id.item_custom_study, R.attr.item_text_color);
		
		ThemeAttrBinder listBinder = new ThemeAttrBinder(listView);
		listBinder.bindBackground(R.id.item_custom_study, R.attr.item_list_bg_color);
		listBinder.bindBackgroundColor(R.id.list_divide, R.attr.dividing_line_color);
		themeApplier = new ThemeBuilder(this)
		.backgroundColor(R.id.root, R.attr.page_background_color)
		.backgroundColor(R.id.title, R.attr.title_background_color)
		.addSetter(footBinder)
		.addSetter(listBinder)
		.build();
	}
	
	@Override
	public void setNightMode(boolean nightModel) {
		if (nightModel) {
			themeApplier.applyTheme(R.style.NightTheme);
		} else {
			themeApplier.applyTheme(R.style.DayTheme);
		}
		// After the style is applied the divider colour is read from the activity theme and set as
		// the ListView divider.
		TypedValue typedValue = new TypedValue();
		HintListActivity.this.getTheme().resolveAttribute(R.attr.dividing_line_color, typedValue, true);
		if (listView != null) {
			listView.setDivider(new ColorDrawable(typedValue.data));
		}
	}
	
}
