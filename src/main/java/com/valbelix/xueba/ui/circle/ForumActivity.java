/*
 * Shows one forum's header, post and member counts, admin list and a join/quit button. It renders
 * at once from a Forum passed in the intent, if any, then loads the forum by id from the API and
 * re-renders when that load succeeds. Header binding reads membership from the local DAO, and
 * stats binding rebuilds the admin rows each time, ending with an entry for applying to be an
 * admin.
 */
package com.valbelix.xueba.ui.circle;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.ui.user.UserDetailActivity;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.view.imageview.CircleImageView;

import org.json.JSONObject;

public class ForumActivity extends BaseForumActionActivity implements View.OnClickListener{
	protected int forumId;
	protected Forum forum;
	protected CircleImageView	iconView;
	protected TextView nameView, contentView, postCountView, userCountView ;
	protected ImageView followButton;
	protected LinearLayout adminContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		forumId = getIntent().getIntExtra("extra_forum_id", -1);
		// A parcelled Forum wins over the bare id extra; with only the id, the views stay empty
		// until the network load returns.
		forum = getIntent().getParcelableExtra("extra_forum");
		if(forum != null) {
			forumId = forum.forumId;
		}
		// -1 is the missing-id default; the activity closes before any view is set up.
		if(forumId == -1) {
			finish();
			return;
		}
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		initViews();
		// Runs before the load task so intent data shows while the request is in flight; with no
		// Forum in the intent it returns at once.
		refreshForum();
		applySkinAttrs();
		LoadForumTask loadTask = new LoadForumTask(this, forumId);
		loadTask.execute();
	}
	
	private void initViews() {
		setContentView(R.layout.activity_forum);
		iconView = (CircleImageView) findViewById(R.id.item_circle_icon);
		nameView = (TextView) findViewById(R.id.item_circle_name);
		contentView = (TextView) findViewById(R.id.item_circle_content);
		postCountView = (TextView) findViewById(R.id.item_circle_post);
		userCountView = (TextView) findViewById(R.id.item_circle_user);
		followButton = (ImageView) findViewById(R.id.imageview);
		adminContainer = (LinearLayout) findViewById(R.id.linearlayout);
		followButton.setOnClickListener(this);
	}
	
	private void applySkinAttrs() {
		themeApplier = new ThemeBuilder(this)
			.backgroundColor(R.id.title, R.attr.title_background_color)
			.backgroundColor(R.id.sv_root, R.attr.page_background_color)
			.backgroundColor(R.id.root, R.attr.item_background_drawable)
			.backgroundColor(R.id.relativeLayout, R.attr.item_background_drawable)
			.textColor(R.id.item_circle_user, R.attr.item_text_color)
			.textColor(R.id.item_circle_post, R.attr.item_text_color)
			.backgroundColor(R.id.v_divide1, R.attr.dividing_line_color)
			.backgroundColor(R.id.v_divide2, R.attr.dividing_line_color)
			.build();
	}
	
	@Override
	protected void setNightMode(boolean isNight) {
		if(isNight) {
			themeApplier.applyTheme(R.style.NightTheme);
		}else {
			themeApplier.applyTheme(R.style.DayTheme);
		}
		bindForumStats();
	}
	
	private void refreshForum() {
		if(forum == null) return;
		bindForumHeader();
		bindForumStats();
	}
	
	private void bindForumHeader() {
		if(forum == null) return;
		ImageLoaderUtil.displayImage(forum.pic, iconView);
		nameView.setText(forum.name);
		contentView.setText(forum.intro);
		if(DaoProvider.getCircleDao(this).isJoined(1, forum.forumId)) {
			followButton.setImageResource(R.drawable.ic_circle_delete);
		}else {
			followButton.setImageResource(R.drawable.ic_circle_add);
		}
	}
	
	private void bindForumStats() {
		if(forum == null) return;
		postCountView.setText(StringUtils.formatCount(forum.postNum));
		userCountView.setText(StringUtils.formatCount(forum.userNum));
		// Clearing first keeps rows from piling up, since this runs on every refresh and every
		// day/night switch; with two admins the container ends up holding three rows.
		adminContainer.removeAllViews();
		if(forum != null && forum.admins != null) {
			for(int i = 0, j = forum.admins.length; i<j; i++) {
				addAdminView(forum.admins[i]);
			}
		}
		// trailing entry that lets the user apply to become an admin
		addAdminView(null);
	}
	
	/**
	 * Each call inflates one row and tags it with the admin, so a null admin gives a row with a
	 * null tag, which the click handler treats as the apply entry.
	 */
	private void addAdminView(User admin) {
		View view = LayoutInflater.from(this).inflate(R.layout.item_forum_admin, adminContainer, false);
		view.setOnClickListener(this);
		view.setTag(admin);
		CircleImageView iconView = (CircleImageView) view.findViewById(R.id.item_circle_icon);
		TextView nameView = (TextView) view.findViewById(R.id.item_circle_name);
		if(admin == null) {
			// The apply entry has no divider and shows a fixed icon, label and color instead of an
			// avatar.
			view.findViewById(R.id.divide).setVisibility(View.GONE);
			iconView.setCoverDrawable(null);
			iconView.setImageResource(R.drawable.ic_apply_quanzhu);
			nameView.setText("申请圈主");
			nameView.setTextColor(getResources().getColor(
					R.color.item_right_txt_color));
		}else {
			ImageLoaderUtil.displayImage(admin.avatarTiny, iconView);
			nameView.setText(admin.nickname);
		}
		adminContainer.addView(view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview:
			if (DaoProvider.getCircleDao(this).isJoined(1, forumId)) {
				quitForum(forum);
			} else {
				joinForum(forum);
			}
			break;
		// Admin rows reach this case through their inflated root's id; a row tagged with a User
		// opens that user's profile, any other tag opens the apply page.
		case R.id.root:
			Object tag = v.getTag();
			if(tag == null || !(tag instanceof User)) {
				WebViewActivity.startWithoutOptions(this,
						ForumApi.buildUrl(this, "/forum/apply_admin"));
			}else {
				UserDetailActivity.start(this, null, (User) tag);
			}
			break;
		default:
			;
		}
	}
	
	@Override
	protected void onJoinStart() {
		bindForumHeader();
	}
	
	@Override
	protected void onQuitStart() {
		bindForumHeader();
	}
	
	class LoadForumTask extends BaseApiTask {
		private int forumId;
		public LoadForumTask(Context context, int forumId) {
			super(context);
			this.forumId = forumId;
		}

		@Override
		protected ApiResult fetchForum() {
			ForumApi api = new ForumApi(context);
			try {
				JSONObject obj = api.getForum(forumId).requestJson();
				// A null parse result is treated as success, and the forum is built from the
				// data.forum object of the same response; any exception in the request or parsing
				// falls through to a result of type 1.
				ApiResult result = parseResponse(obj);
				if(result == null) {
					result = ApiResult.of(0, null, new Forum(obj.getJSONObject("data").getJSONObject("forum"), 0, null, 0));
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ApiResult.of(1);
		}
		
		@Override
		protected void onResult(ApiResult result) {
			super.onResult(result);
			// Only type 0 replaces the shown forum; a failed load keeps whatever was rendered from
			// the intent.
			if(result.type == 0) {
				forum = (Forum) result.data;
				refreshForum();
			}
		}
	}
}
