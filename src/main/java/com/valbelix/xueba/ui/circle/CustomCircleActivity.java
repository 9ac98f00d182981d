/*
 * Lets the user browse forum categories in one list and the forums of the chosen category in
 * another, toggle membership per forum, search by keyword, and open a page to apply for a new
 * forum. Both lists read from the local circle DAO: the category adapter loads once when it is
 * built, and each category pick reloads the forum adapter for that class id. Join state is read
 * from the DAO while rows are bound, so the forum adapter is re-notified on resume and when the
 * base join or quit hooks run.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.circle.ClassInfo;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.request.task.ForumSyncTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.TextInputHelper;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.TitleView;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;

public class CustomCircleActivity extends BaseForumActionActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener{
	protected ForumSyncTask loadTask;
	protected ListView categoryList, circleList;
	protected ForumListAdapter circleAdapter;
	protected CategoryAdapter categoryAdapter;
	protected TitleView titleView;
	protected ProgressDialog categoryProgressDialog;
	protected EditText searchInput;
	protected TextView okButton;
	protected ImageView deleteButton;
	/**
	 * Index into the category adapter of the highlighted category; starts at 0 so the first
	 * category is the one shown on open.
	 */
	protected int selectedIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_custom_circle);
		
		titleView = (TitleView) findViewById(R.id.title);
		titleView.rightText.setOnClickListener(this);
		searchInput = (EditText) findViewById(R.id.edittext);
		okButton = (TextView) findViewById(R.id.btn_ok);
		deleteButton = (ImageView) findViewById(R.id.btn_delete);
		searchInput.addTextChangedListener(this);
		
		categoryList = (ListView) findViewById(R.id.item_circle_category_listview);
		circleList = (ListView) findViewById(R.id.listview);
		categoryAdapter = new CategoryAdapter(this);
		categoryList.setAdapter(categoryAdapter);
		
		circleAdapter = new ForumListAdapter(this);
		circleList.setAdapter(circleAdapter);
		
		// The category adapter is filled from the DAO in its constructor, so when categories are
		// already stored locally the first one is selected before the sync below runs; with an
		// empty store nothing is selected here.
		if(categoryAdapter.getCount() > 0) selectCategory(selectedIndex);
		
		categoryList.setOnItemClickListener(this);
		okButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		
		// Runs after the lists and listeners exist; its result goes to a CustomCircleCallback that
		// holds this activity.
		loadCategories();
		applySkinAttrs();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rows show a join or quit icon read from the DAO during binding, so redrawing here picks
		// up membership changes made on other screens.
		circleAdapter.notifyDataSetChanged();
		categoryAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_txt_right:
			WebViewActivity.startWithoutOptions(
					this,
					ForumApi.buildUrl(this, "/forum/apply_forum"));
			break;
		case R.id.btn_delete:
			searchInput.setText("");
			break;
		case R.id.btn_ok:
			// Input is trimmed, so a keyword of only spaces counts as empty and the click does
			// nothing, leaving the keyboard open.
			String keyword = searchInput.getEditableText().toString().trim();
			if(keyword.length() == 0) return;
			TextInputHelper.hideKeyboard(this, searchInput);
			Intent intent = new Intent(this, SearchForumActivity.class);
			intent.putExtra("extra_keyword", keyword);
			startActivity(intent);
			break;
		default:
			;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// INVISIBLE rather than GONE keeps the clear button's space in the layout, so the search
		// row does not shift when the first character is typed or the last one deleted.
		if(s.toString().length() == 0) {
			deleteButton.setVisibility(View.INVISIBLE);
		}else {
			deleteButton.setVisibility(View.VISIBLE);
		}
	}
	
	static class CircleViewHolder {
		public CircleImageView icon;
		public TextView recommend;
		public TextView name, content;
		public ImageView arrow;
		public View footDivide;
		public View headRoot;
	}
	class ForumListAdapter extends BaseListAdapter implements View.OnClickListener {
		
		public ForumListAdapter(Context context) {
			super(context, new ArrayList<Forum>());
		}

		public void refresh(int classId) {
			// Replaces the rows with what the DAO returns for this class id with a first argument
			// of 0; picking a category with classId 5 loads getForums(0, 5).
			refresh(DaoProvider.getCircleDao(context).getForums(0, classId));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CircleViewHolder holder;
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.item_circle_custom, parent, false);
				holder = new CircleViewHolder();
				holder.icon = (CircleImageView) convertView.findViewById(R.id.item_circle_icon);
				holder.recommend = (TextView) convertView.findViewById(R.id.item_circle_recommend);
				holder.name = (TextView) convertView.findViewById(R.id.item_circle_name);
				holder.content = (TextView) convertView.findViewById(R.id.item_circle_content);
				holder.footDivide = convertView.findViewById(R.id.item_circle_foot_divide);
				holder.headRoot = convertView.findViewById(R.id.item_circle_head_root);
				holder.arrow = (ImageView) convertView.findViewById(R.id.imageview);
				convertView.setTag(holder);
			}else {
				holder = (CircleViewHolder) convertView.getTag();
			}
			Forum forum = (Forum) getItem(position);
			holder.name.setText(forum.name);
			holder.content.setText(forum.intro);
			// Membership is queried for every bind instead of being cached on the Forum, so the
			// icon follows a join or quit as soon as the list is redrawn.
			if(DaoProvider.getCircleDao(context)
					.isJoined(1, forum.forumId)) {
				holder.arrow.setImageResource(R.drawable.ic_circle_delete);
			}else {
				holder.arrow.setImageResource(R.drawable.ic_circle_add);
			}
			// The Forum is stored on both clickable views so the adapter's shared click handler
			// can recover it from the tag, since the handler gets no position and rows are
			// recycled.
			holder.arrow.setTag(forum);
			holder.arrow.setOnClickListener(this);

			ImageLoaderUtil.displayImage(forum.pic, holder.icon);
			holder.headRoot.setTag(forum);
			holder.headRoot.setOnClickListener(this);
			if(forum.isRecommend) {
				holder.recommend.setVisibility(View.VISIBLE);
			}else {
				holder.recommend.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag == null || !(tag instanceof Forum)) {
				return;
			}
			Forum category = (Forum) tag;
			switch (v.getId()) {
			case R.id.imageview:
				// toggles membership: quit when already joined, join otherwise
				if (DaoProvider.getCircleDao(context).isJoined(1,
						category.forumId)) {
					quitForum(category);
				} else {
					joinForum(category);
				}
				break;
			case R.id.item_circle_head_root:
				UiUtil.openForumList(
						context,
						0,
						category, "自定义圈子");
				break;
			}
		}
		
	}
	
	static class CategoryViewHolder {
		TextView	label;
		ImageView	arrow;
	}
	
	class CategoryAdapter extends BaseListAdapter {
		/**
		 * Row that gets the arrow and highlight color; changed only through setSelectedPosition,
		 * which redraws every row.
		 */
		private int selectedPosition = 0;

		public CategoryAdapter(Context context) {
			super(context, DaoProvider.getCircleDao(context).getCategories(
					0));
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CategoryViewHolder holder;
			if(convertView == null) {
				holder = new CategoryViewHolder();
				convertView = inflater.inflate(R.layout.item_circle_custom_category, parent, false);
				holder.label = (TextView) convertView.findViewById(R.id.item_circle_class);
				holder.arrow = (ImageView) convertView.findViewById(R.id.imageview);
				convertView.setTag(holder);
			}else {
				holder = (CategoryViewHolder) convertView.getTag();
			}
			ClassInfo info = (ClassInfo) getItem(position);
			holder.label.setText(info.className);

			// The selected row resolves its arrow image from the item_category_arrow theme
			// attribute at bind time, so it follows the current theme; the TypedArray is recycled
			// right after its single read.
			if (position == selectedPosition) {
				TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{
                    R.attr.item_category_arrow
                });
				holder.arrow.setImageResource(a.getResourceId(0, 0));
				a.recycle();
				holder.arrow.setVisibility(View.VISIBLE);
				holder.label.setTextColor(context.getResources().getColor(R.color.item_circle_text));
			} else {
				holder.arrow.setVisibility(View.INVISIBLE);
				// Unselected rows hide the arrow but keep its space and take their text color from
				// item_text_color; with resolveRefs true, value.data holds the final color rather
				// than a reference.
				TypedValue value = new TypedValue();
				context.getTheme().resolveAttribute(R.attr.item_text_color,
						value, true);
				holder.label.setTextColor(value.data);
			}
			return convertView;
		}
	}

	public void loadCategories() {
		loadTask = new ForumSyncTask(this, 4);
		loadTask.setListener(new CustomCircleCallback(this));
		loadTask.execute();
	}
	@Override
	protected void onJoinStart() {
		circleAdapter.notifyDataSetChanged();
	}
	@Override
	protected void onQuitStart() {
		circleAdapter.notifyDataSetChanged();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions count header views, so those are subtracted to get an adapter index; with
		// one header, a tap on position 3 selects category 2.
		this.selectCategory(position - categoryList.getHeaderViewsCount());
	}
	/**
	 * The index is stored only once a category is found, then the forums are reloaded, the
	 * highlight moves and the forum list scrolls back to its first row; a null item leaves
	 * everything as it was.
	 */
	final void selectCategory(int position) {
		ClassInfo category = (ClassInfo) categoryAdapter.getItem(position);
		if (category == null) return;
		selectedIndex = position;
		circleAdapter.refresh(category.classId);
		categoryAdapter.setSelectedPosition(selectedIndex);
		circleList.setSelection(0);
	}
	private void applySkinAttrs() {
		// Binders cover views inside the two lists, which are recycled rows and cannot be styled
		// once by id like the fixed views below; both go into the same applier so one applyTheme
		// call restyles the whole screen.
		ThemeAttrBinder circleBinder = new ThemeAttrBinder(circleList);
		circleBinder.bindColor(R.id.item_circle_foot_divide,
				R.attr.dividing_line_color);
		circleBinder.bindDrawable(R.id.item_circle_head_root,
				R.attr.item_circle_bg);
		ThemeAttrBinder categoryBinder = new ThemeAttrBinder(categoryList);
		categoryBinder.bindDrawable(R.id.rl_item_categroy_root,
				R.attr.item_background_color);
		categoryBinder.bindDrawable(R.id.imageview, R.attr.item_category_arrow);
		themeApplier = new ThemeBuilder(this)
				.backgroundColor(R.id.title, R.attr.title_background_color)
				.backgroundColor(R.id.linearlayout, R.attr.search_action_bg)
				.textColor(R.id.btn_ok, R.attr.item_home_menu_text_color)
				.backgroundDrawable(R.id.edittext, R.attr.item_action_search_background)
				.textColor(R.id.edittext, R.attr.item_text_color)
				.backgroundColor(R.id.listview, R.attr.list_circle_bg)
				.backgroundColor(R.id.root, R.attr.item_unclick_background)
				.backgroundColor(R.id.page_root, R.attr.list_category_bg)
				.backgroundColor(R.id.vertical_divide, R.attr.dividing_line_color)
				.hintColor(R.id.edittext, R.attr.item_text_hint)
				.addSetter(circleBinder)
				.addSetter(categoryBinder)
				.build();
	}
	@Override
	public void setNightMode(boolean isNight) {
		if(isNight) {
			themeApplier.applyTheme(R.style.NightTheme);
			// Padding is set again after the theme pass in both modes because the applier is given
			// a background drawable for this edit text, and setting a view's background can
			// replace its padding with the drawable's own; the right side gets 36dp against 6dp on
			// the left.
			searchInput.setPadding(ToastHelper.dpToPx(this, 6f), 0, ToastHelper.dpToPx(this, 36f), 0);
		}else {
			themeApplier.applyTheme(R.style.DayTheme);
			searchInput.setPadding(ToastHelper.dpToPx(this, 6f), 0, ToastHelper.dpToPx(this, 36f), 0);
		}
	}
}
