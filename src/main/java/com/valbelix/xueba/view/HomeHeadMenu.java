/*
 * A vertical header for the home page that inflates a hot-post head view, shortcut entries, an
 * optional promotion banner and four category tabs, and handles every click itself. Shortcut
 * clicks log a "home_item_click" analytics event with a type value, then open a screen. The study
 * and app shortcuts also hide their "new" badges and write false to their preference flags, so the
 * badges stay hidden across restarts. The banner is built from JSON kept in preferences. A click
 * on it stores its id, which makes the next loadBanner hide it. Tab clicks mark the tab and notify
 * the listener unless setTabCheckable(false) was called, while setSelectedClass only marks.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.entity.Banner;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.UrlRouter;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.ui.FragmentContentActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.ui.qa.QuestionListActivity;
import com.valbelix.xueba.ui.study.StudyActivity;
import com.valbelix.xueba.ui.tools.AppsActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeHeadMenu extends LinearLayout implements View.OnClickListener{
	protected Context context;
	public View rootView;
	public RelativeLayout appLayout;
	public RelativeLayout bannerLayout;
	public TextView bannerTitle;
	public TextView bannerDesc;
	public ImageView bannerIcon;
	public View bannerPress;

	public TextView newStudyBadge;
	public TextView newAppBadge;
	/**
	 * Copies of the two preference flags, read in init and refreshState; onClick checks them
	 * before clearing a badge.
	 */
	public boolean showStudyGuide;
	public boolean showAppGuide = false;

	public View lifeTab;
	public View entertainmentTab;
	public View recommendTab;
	public View studyTab;

	public CircleHeadView headView;

	private OnTabChangeListener tabChangeListener;
	/**
	 * While false, tab clicks do nothing at all, though selectTab and setSelectedClass still work.
	 */
	private boolean tabCheckable = true;
	
	public HomeHeadMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HomeHeadMenu(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context){
		this.context = context;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// With attachToRoot true, inflate returns this layout itself, so rootView and this are the
		// same view.
		rootView = LayoutInflater.from(context).inflate(R.layout.item_home_head, this, true);
		headView = (CircleHeadView)rootView.findViewById(R.id.cv_item_head_root);
		rootView.findViewById(R.id.linear_home_todo).setOnClickListener(this);
		rootView.findViewById(R.id.linear_home_monitor).setOnClickListener(this);
		rootView.findViewById(R.id.linear_home_more).setOnClickListener(this);
		rootView.findViewById(R.id.linear_home_qa).setOnClickListener(this);

		appLayout = (RelativeLayout)rootView.findViewById(R.id.linear_home_app);
		newStudyBadge = (TextView)rootView.findViewById(R.id.linear_home_new_study);
		newAppBadge = (TextView)rootView.findViewById(R.id.linear_home_new_app);

		bannerLayout = (RelativeLayout)rootView.findViewById(R.id.item_home_banner);
		bannerTitle = (TextView)rootView.findViewById(R.id.item_home_banner_title);
		bannerDesc = (TextView)rootView.findViewById(R.id.item_home_banner_desc);
		bannerIcon = (ImageView)rootView.findViewById(R.id.item_home_banner_icon);
		bannerPress = rootView.findViewById(R.id.item_home_banner_press);
		bannerPress.setOnClickListener(this);

		// Both flags default to true, so both badges show until their shortcut is first opened.
		showStudyGuide = PreferenceHelper.getInstance(this.context).getBoolean("boolean_study_guide", true);
		showAppGuide = PreferenceHelper.getInstance(this.context).getBoolean("boolean_app_guide", true);

		if (showStudyGuide) {
			newStudyBadge.setVisibility(View.VISIBLE);
		}else {
			newStudyBadge.setVisibility(View.GONE);
		}
		String channelName = AppUtils.getOwnMetaData(context, "UMENG_CHANNEL");
		// On the "bbk" channel the app entry is hidden and gets no click listener, and its badge
		// is left as inflated.
		if (!TextUtils.isEmpty(channelName) && "bbk".equals(channelName)) {
			appLayout.setVisibility(View.GONE);
		}else{
			appLayout.setOnClickListener(this);
			appLayout.setVisibility(View.VISIBLE);
			if (showAppGuide) {
				newAppBadge.setVisibility(View.VISIBLE);
			} else {
				newAppBadge.setVisibility(View.GONE);
			}
		}

		recommendTab = rootView.findViewById(R.id.linear_home_class_recommend);
		studyTab = rootView.findViewById(R.id.linear_home_class_study);
		lifeTab = rootView.findViewById(R.id.linear_home_class_life);
		entertainmentTab = rootView.findViewById(R.id.linear_home_class_entertainment);
		recommendTab.setOnClickListener(this);
		studyTab.setOnClickListener(this);
		lifeTab.setOnClickListener(this);
		entertainmentTab.setOnClickListener(this);

		// Runs last because it fills the banner views found above.
		loadBanner();
	}
	
	public void loadBanner() {
		// The key is read as written; with no stored JSON the banner stays hidden.
		String bannerJson = PreferenceHelper.getInstance(context).getString("honme_banner", null);
		if (TextUtils.isEmpty(bannerJson)) {
			bannerLayout.setVisibility(View.GONE);
		}else{
			try {
				Banner banner = new Banner(context, new JSONObject(bannerJson));
				String channel = AppUtils.getOwnMetaData(context, "UMENG_CHANNEL");
				// On the "bbk" channel, banners whose router starts with the download prefix are
				// not shown.
				if (!TextUtils.isEmpty(channel) && "bbk".equals(channel) && banner.router.startsWith("valbelix://app.example/download")) {
					bannerLayout.setVisibility(View.GONE);
				} else if (banner.bannerId == PreferenceHelper.getInstance(context).getInt("Checked_ads", 0)){// 已点过的banner不再显示
					bannerLayout.setVisibility(View.GONE);
				} else {
					bannerTitle.setText(banner.title);
					bannerDesc.setText(banner.description);
					ImageLoaderUtil.displayImage(banner.pic, bannerIcon);
					// The tag carries the banner to onClick, which routes with it.
					bannerPress.setTag(banner);
					bannerLayout.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				// Malformed stored JSON hides the banner instead of showing stale text.
				e.printStackTrace();
				bannerLayout.setVisibility(View.GONE);
			}
		}
	}

	public void startAnimation(){
		headView.startAutoScroll();
	}
	
	@Override
	public void onClick(View v) {
		HashMap<String, String> values;
		switch (v.getId()) {
		case R.id.linear_home_class_recommend:
			// The tab is marked before the listener runs, so the listener sees the new selection;
			// each tab case passes its position 0 to 3.
			if (tabCheckable) {
				selectTab(0);
				if (tabChangeListener != null) {
					tabChangeListener.onTabChanged(0);
				}
			}
			break;
		case R.id.linear_home_class_study:
			if (tabCheckable) {
				selectTab(1);
				if (tabChangeListener != null) {
					tabChangeListener.onTabChanged(1);
				}
			}
			break;
		case R.id.linear_home_class_life:
			if (tabCheckable) {
				selectTab(2);
				if (tabChangeListener != null) {
					tabChangeListener.onTabChanged(2);
				}
			}
			break;
		case R.id.linear_home_class_entertainment:
			if (tabCheckable) {
				selectTab(3);
				if (tabChangeListener != null) {
					tabChangeListener.onTabChanged(3);
				}
			}
			break;
		case R.id.linear_home_more:
			// Every shortcut sends the same event name and tells the entries apart only by the
			// "类型" value.
			values = new HashMap<String, String>();
			values.put("类型", "作文");
			Analytics.onEventWithValues(context, "home_item_click", values);
			WebViewActivity.startUrl(context, BaseApi.buildUrl(context, "/page/zuowenku"));
			break;
		case R.id.linear_home_qa:
			values = new HashMap<String, String>();
			values.put("类型", "学习监督");
			Analytics.onEventWithValues(context, "home_item_click", values);
			context.startActivity(new Intent(context, StudyActivity.class));
			// Hides the badge now and persists false, so refreshState and later inits keep it
			// hidden; once the flag is false both steps are skipped.
			if (showStudyGuide) {
				newStudyBadge.setVisibility(View.GONE);
				PreferenceHelper.getInstance(context).putBoolean("boolean_study_guide", false);
			}
			break;
		case R.id.linear_home_monitor:
			values = new HashMap<String, String>();
			values.put("类型", "作业问答");
			Analytics.onEventWithValues(context, "home_item_click", values);
			context.startActivity(new Intent(context, QuestionListActivity.class).putExtra("extra_from", "首页"));
			break;
		case R.id.linear_home_todo:
			values = new HashMap<String, String>();
			values.put("类型", "资料");
			Analytics.onEventWithValues(context, "home_item_click", values);
			context.startActivity(new Intent(context, FragmentContentActivity.class).putExtra("extra_type", 3));
			break;
		case R.id.linear_home_app:
			values = new HashMap<String, String>();
			values.put("类型", "必备应用");
			Analytics.onEventWithValues(context, "home_item_click", values);
			context.startActivity(new Intent(context, AppsActivity.class));
			if (showAppGuide) {
				newAppBadge.setVisibility(View.GONE);
				PreferenceHelper.getInstance(context).putBoolean("boolean_app_guide", false);
			}
			break;
		case R.id.item_home_banner_press:
			// Without a Banner tag, for example when loadBanner never showed one, the click does
			// nothing.
			Object tag = v.getTag();
			Banner banner = null;
			if (tag instanceof Banner) {
				banner = (Banner)tag;
			}
			if (banner != null) {
				Analytics.onEvent(context, "click_home_banner");
				// Stored before routing so that the next loadBanner hides this banner; it stays
				// visible until loadBanner runs again.
				PreferenceHelper.getInstance(context).putInt("Checked_ads", banner.bannerId);
				UrlRouter.routeUrl(context, banner.router, null);
			}
			break;
		default:
			break;
		}
	}

	public void stopAnimation(){
		headView.stopAutoScroll();
	}

	/**
	 * Shows the "new" badges as the guide flags now stand and brings the hot posts and the VIP
	 * icon up to date, e.g. each time the page shows again.
	 */
	public void refreshState() {
		showStudyGuide = PreferenceHelper.getInstance(context).getBoolean("boolean_study_guide", true);
		showAppGuide = PreferenceHelper.getInstance(context).getBoolean("boolean_app_guide", true);
		newStudyBadge.setVisibility(showStudyGuide ? View.VISIBLE : View.GONE);
		// When the app entry is hidden, as on the "bbk" channel, its badge is not touched.
		if (appLayout.getVisibility() == View.VISIBLE) {
			newAppBadge.setVisibility(showAppGuide ? View.VISIBLE : View.GONE);
		}
		headView.refreshHotPosts();
		headView.updateVipIcon();
	}

	/**
	 * Marks the tab of a class without telling the listener; the class id is the tab position.
	 */
	public void setSelectedClass(int classId) {
		// Positions outside 0 to 3 reach selectTab's default case and leave the tabs unchanged.
		selectTab(classId);
	}

	/**
	 * Stops the hot-post carousel for good, when the page is destroyed.
	 */
	public void release() {
		// Makes the same call as stopAnimation and pauseAnimation.
		headView.stopAutoScroll();
	}
	public void pauseAnimation() {
		headView.stopAutoScroll();
	}

	/**
	 * Positions 0 to 3 select exactly one tab and clear the other three; any other value changes
	 * nothing.
	 */
	public void selectTab(int position){
		switch (position) {
			case 0:
				recommendTab.setSelected(true);
				studyTab.setSelected(false);
				lifeTab.setSelected(false);
				entertainmentTab.setSelected(false);
				break;
			case 1:
				recommendTab.setSelected(false);
				studyTab.setSelected(true);
				lifeTab.setSelected(false);
				entertainmentTab.setSelected(false);
				break;
			case 2:
				recommendTab.setSelected(false);
				studyTab.setSelected(false);
				lifeTab.setSelected(true);
				entertainmentTab.setSelected(false);
				break;
			case 3:
				recommendTab.setSelected(false);
				studyTab.setSelected(false);
				lifeTab.setSelected(false);
				entertainmentTab.setSelected(true);
				break;
			default:
				break;
		}
	}

	public void setTabCheckable(boolean tabCheckable) {
		this.tabCheckable = tabCheckable;
	}

	public void setOnTabChangeListener(OnTabChangeListener listener) {
		this.tabChangeListener = listener;
	}

	/**
	 * Receives the tab position 0 to 3, and only for clicks made while tabs are checkable.
	 */
	public interface OnTabChangeListener {
		public void onTabChanged(int position);
	}
}
