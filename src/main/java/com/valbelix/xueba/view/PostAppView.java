/*
 * Shows a header row plus up to three promoted app rows, each with an icon, name, intro and a
 * "+points" label. setApps rebuilds the rows only when the list has changed or a refresh is
 * forced, and it reuses row views cached by position in itemViews. Each row's root carries its App
 * as a tag, so tapping a row opens a download confirmation dialog for that app. Tapping the header
 * opens AppsActivity.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.App;
import com.valbelix.xueba.ui.tools.AppsActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 帖子推广应用列表控件
 */
public class PostAppView extends LinearLayout implements View.OnClickListener {

	/**
	 * Holds the last list given to setApps; the next call compares against it to skip needless
	 * rebuilds, and refresh reuses it.
	 */
	private List apps;
	
	private LinearLayout appContainer;
	
	String source;
	
	private boolean showDivider;
	Context context;
	
	/**
	 * Caches row views by position and is filled lazily by createAppView; the row at index i is
	 * inflated once and only rebound after that.
	 */
	private List itemViews;
	
	public PostAppView(Context context, boolean showDivider, String source) {
		super(context);
		init(context, showDivider, source);
	}
	
	public PostAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, true, null);
	}
	
	private void init(Context context, boolean showDivider, String source) {
		this.showDivider = showDivider;
		this.context = context;
		setOrientation(LinearLayout.VERTICAL);
		View view = LayoutInflater.from(context).inflate(R.layout.item_post_app, this);
		view.findViewById(R.id.user_photo_layout).setOnClickListener(this);
		appContainer = (LinearLayout) view.findViewById(R.id.user_photo_linear);
		// With dividers on, a blank spacer view of margin_foot_circle height is also appended
		// below the inflated layout.
		if(showDivider) {
			view.findViewById(R.id.item_question_divide_up).setVisibility(View.VISIBLE);
			view.findViewById(R.id.item_question_divide_down).setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					this.context.getResources().getDimensionPixelOffset(R.dimen.margin_foot_circle));
			addView(new View(this.context),params);	
		}else {
			view.findViewById(R.id.item_question_divide_up).setVisibility(View.GONE);
			view.findViewById(R.id.item_question_divide_down).setVisibility(View.GONE);
		}
		this.source = source;
	}
	
	/**
	 * @param apps
	 * @param forceRefresh: 不检查变化强制刷新标志
	 */
	public void setApps(List apps, boolean forceRefresh){
		// A null list leaves the current rows untouched.
		if(apps == null) {
			return;
		}
		// When not forced and the sizes match, identifiers are compared position by position. For
		// example, old [a,b] and new [a,b] run i up to 2 == size and return early, while new [a,c]
		// stops at i=1 and rebuilds.
		if(this.apps!=null && this.apps.size() == apps.size() && !forceRefresh){
			int size = apps.size();
			int i = 0;
			while(i < size && ((App) this.apps.get(i)).identifier.equals(((App) apps.get(i)).identifier)){
				i++;
			}
			if(i == size){
				return;
			}
		}
		this.apps = apps;
		appContainer.removeAllViews();
		// Only the first three apps are shown, however long the list is.
		for(int i = 0; i < this.apps.size() && i < 3; i++){
			View view = createAppView((App) this.apps.get(i), i);
			appContainer.addView(view);
		}
	}
	
	private View createAppView(App app, int index) {
		ViewHolder vholder = null;
		View response = null;
		if(itemViews == null) {
			itemViews = new ArrayList(3);
		}
		// Reuses the cached view for this position; because the index is the same on reuse, the
		// divider and sizing set at inflation still fit.
		if(index < itemViews.size() ) {
			response = (View) itemViews.get(index);
			vholder = (ViewHolder) response.getTag();
		}else{
			vholder = new ViewHolder();
			response = LayoutInflater.from(getContext()).inflate(R.layout.item_app_post, appContainer, false);
			vholder.divider = response.findViewById(R.id.divide);
			vholder.headRoot = response.findViewById(R.id.item_circle_head_root);
			vholder.icon = (ImageView) response.findViewById(R.id.item_app_icon);
			vholder.name = (TextView) response.findViewById(R.id.item_app_name);
			vholder.intro = (TextView) response.findViewById(R.id.item_app_intro);
			vholder.point = (TextView) response.findViewById(R.id.item_app_point);
			// The first row has no top divider, a 76dp height and 4dp top padding; later rows get
			// a divider, an 84dp height and 12dp top padding.
			if (index == 0) {
				vholder.divider.setVisibility(View.GONE);
			} else {
				vholder.divider.setVisibility(View.VISIBLE);
			}
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					ToastHelper.dpToPx(context, index == 0 ? 76 : 84));
			int dimen = ToastHelper.dpToPx(getContext(), 12);
			vholder.headRoot.setPadding(0, index == 0 ? ToastHelper.dpToPx(getContext(), 4) : dimen, 0, dimen);
			vholder.headRoot.setLayoutParams(params);
			vholder.headRoot.setOnClickListener(this);
			itemViews.add(response);
			response.setTag(vholder);
		}
		// Theme colours are resolved again on every bind, so reused rows also take the theme's
		// current colours.
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.item_text_color, typedValue, true);
		vholder.name.setTextColor(typedValue.data);
		context.getTheme().resolveAttribute(R.attr.dividing_line_color, typedValue, true);
		vholder.divider.setBackgroundColor(typedValue.data);
		// onClick reads this App tag back to know which app was tapped; the points render as "+5"
		// for point 5.
		vholder.headRoot.setTag(app);
		vholder.point.setText(String.format("+%d", app.point));
		ImageLoaderUtil.displayImage(app.icon, vholder.icon);
		vholder.name.setText(app.name);
		vholder.intro.setText(app.intro);
		return response;
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		switch(v.getId()) {
		case R.id.user_photo_layout:
			context.startActivity(new Intent(context, AppsActivity.class));
			break;
		case R.id.item_circle_head_root:
			// Only views tagged with an App open the dialog, and its buttons are handled by
			// PostAppDownloadListener.
			if(tag != null && tag instanceof App) {
				final App app = (App) tag;
				DialogUtils.showTwoButtonHint(context, "下载", "取消", app.name, "是否下载？",
						new PostAppDownloadListener(this,app));
			}
			break;
		}
	}
	
	class ViewHolder{
		View divider;
		View headRoot;
		ImageView icon;
		TextView name;
		TextView intro;
		TextView point;
	}
	
	/**
	 * Rebuilds from the stored list without the change check; it does nothing if setApps has never
	 * received a list.
	 */
	public void refresh() {
		setApps(apps, true);
	}

}
