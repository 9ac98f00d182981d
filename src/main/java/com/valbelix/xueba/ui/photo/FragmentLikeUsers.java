/*
 * Lists the users who liked one photo, page by page, each row with a follow button. refresh()
 * loads the first page (null cursor) through dataSource, and onLoadFinished() loads the next page
 * through cachedSource, using the last loaded like's id as the cursor. Each starts only when
 * neither task is running, so a refresh and a page load never overlap. Both loaders hand a list of
 * PhotoLike to their callbacks. A tap on a row opens that user's profile, and a tap on the follow
 * button either opens the profile or sends a follow request after a login check.
 */
package com.valbelix.xueba.ui.photo;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.api.PhotoApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.photo.FeedPhoto;
import com.valbelix.xueba.entity.photo.PhotoLike;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.request.task.FollowUserTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.FragmentPullToRefreshListBase;
import com.valbelix.xueba.ui.user.UserDetailActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.ListFootView;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentLikeUsers extends FragmentPullToRefreshListBase implements AdapterView.OnItemClickListener {
	public FeedPhoto feedPhoto;

	protected ListFootView footView;

	@Override
	protected BaseListAdapter createAdapter() {
		return new UserLikeAdapter(getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The arguments must carry extra_feed_photo; its id is what both loaders request.
		feedPhoto = (FeedPhoto) getArguments().getParcelable("extra_feed_photo");
	}

	@Override
	protected void onAdapterReady() {
		UiUtil.refreshDelayed(pullToRefreshList);
		// The item listener is set here because listView exists once the adapter is ready.
		listView.setOnItemClickListener(this);

		applyTheme();
	}

	@Override
	protected void onListConfigured() {
		// The footer added here, like any header, shifts list positions against adapter indices,
		// which onItemClick corrects for.
		footView = new ListFootView(context);
		listView.addFooterView(footView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Subtracting the header count maps a list position to an adapter index; for example, with
		// one header, position 3 is item 2.
		PhotoLike model = (PhotoLike) adapter.getItem(position - listView.getHeaderViewsCount());
		if (model != null) {
			UserDetailActivity.start(context, null, model.user);
		}
	}

	@Override
	protected void refresh() {
		// A refresh starts only when neither the refresh task nor the page task is running.
		if (dataSource == null || !dataSource.isRunning()) {
			if (cachedSource == null || !cachedSource.isRunning()) {
				dataSource = new LikeUsersLoader(context, feedPhoto.id, null);
				dataSource.setCallback(new FragmentLikeUsersRefreshCallback(this));
				dataSource.execute(new Void[0]);
			}
		}
	}

	@Override
	protected void onLoadFinished() {
		if (dataSource == null || !dataSource.isRunning()) {
			if (cachedSource == null || !cachedSource.isRunning()) {
				// The cursor is the id of the last loaded like; for example, a last id of 987
				// sends "987". When getItem gives null, the cursor stays null and the first page
				// is requested again.
				PhotoLike likeModel = (PhotoLike) adapter.getItem(adapter.getCount() - 1);
				String cursor = likeModel != null ? String.valueOf(likeModel.id) : null;
				cachedSource = new LikeUsersLoader(context, feedPhoto.id, cursor);
				cachedSource.setCallback(new FragmentLikeUsersLoadCallback(this));
				cachedSource.execute(new Void[0]);
			}
		}
	}

	class LikeUsersLoader extends BaseApiTask {
		private long photoId;
		private String cursor;

		public LikeUsersLoader(Context context, long photoId, String cursor) {
			super(context);
			this.photoId = photoId;
			this.cursor = cursor;
		}

		@Override
		protected Object request() {
			return loadLikes();
		}

		protected ApiResult loadLikes() {
			PhotoApi api = new PhotoApi(context);
			try {
				// The photo id is sent as a string; a null response leads to a
				// NullPointerException here, which the catch reports as type 1.
				JSONObject jResponse = api.getLikes(String.valueOf(photoId), cursor).getJsonObject();
				ApiResult result = parseResponse(jResponse);
				if (result != null) {
					return result;
				}

				// Likes are read from data.likes and kept in server order.
				JSONArray jLikes = jResponse.getJSONObject("data").getJSONArray("likes");
				int length = jLikes.length();
				List<PhotoLike> likeList = new ArrayList<PhotoLike>(length);

				for (int i = 0; i < length; i++) {
					likeList.add(new PhotoLike(jLikes.getJSONObject(i)));
				}

				return ApiResult.of(0, null, likeList);
			} catch (Exception e) {
				e.printStackTrace();
				return ApiResult.of(1);
			}
		}
	}

	public class UserLikeAdapter extends BaseListAdapter implements View.OnClickListener {
		private int itemMargin;

		public UserLikeAdapter(Context context) {
			// itemMargin is read once and used to inset the divider on every row except the last.
			super(context, new ArrayList<PhotoLike>());
			itemMargin = context.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserLikeViewHolder holder;

			if (convertView == null) {
				holder = new UserLikeViewHolder();
				convertView = inflater.inflate(R.layout.item_user_like, parent, false);

				holder.avatar = (CircleImageView) convertView.findViewById(R.id.item_circle_icon);
				holder.nameView = (TextView) convertView.findViewById(R.id.item_circle_name);
				holder.contentView = (TextView) convertView.findViewById(R.id.item_circle_content);

				holder.followContainer = convertView.findViewById(R.id.user_follower);
				holder.followText = (TextView) convertView.findViewById(R.id.user_follow_text);

				holder.divider = convertView.findViewById(R.id.item_circle_foot_divide);

				// The listener is attached once per inflated row; each bind puts the current row's
				// User into the tag, so recycled rows act on the right user.
				holder.followContainer.setOnClickListener(this);

				convertView.setTag(holder);
			} else {
				holder = (UserLikeViewHolder) convertView.getTag();
			}

			PhotoLike model = (PhotoLike) getItem(position);

			ImageLoaderUtil.displayImage(model.user.avatarTiny, holder.avatar);
			holder.nameView.setText(model.user.nickname);
			holder.contentView.setText(model.user.signature);
			// Both branches set background, icon and text colour, so a recycled row never keeps
			// the styling of the previous user's follow state.
			if (model.user.following) {
				holder.followContainer.setBackgroundResource(R.drawable.ic_user_followed_bg);
				holder.followText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_relation_follow_2, 0, 0, 0);
				holder.followText.setTextColor(FragmentLikeUsers.this.getResources().getColor(R.color.edit_text_hint));
			} else {
				holder.followContainer.setBackgroundResource(R.drawable.ic_user_follow_bg);
				holder.followText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_follow_action, 0, 0, 0);
				holder.followText.setTextColor(FragmentLikeUsers.this.getResources().getColorStateList(R.color.follow_text_color));
			}
			// onClick reads this User back from the button's tag.
			holder.followContainer.setTag(model.user);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.divider.getLayoutParams();
			// Every row except the last gets an inset divider, and the last runs full width; both
			// margins are reset in each branch because rows are recycled.
			if (position < getCount() - 1) {
				params.leftMargin = itemMargin;
				params.rightMargin = itemMargin;
			} else {
				params.leftMargin = 0;
				params.rightMargin = 0;
			}
			holder.divider.setLayoutParams(params);

			return convertView;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.user_follower:
				final Object obj = v.getTag();
				// This test passes for any non-null tag; getView always puts a User there.
				if (obj instanceof Object) {
					User user = (User) obj;
					// An already-followed user opens their profile instead of toggling the follow
					// state.
					if (user.following) {
						UserDetailActivity.start(context, null, user);
					} else {
						if (!AccountManager.getInstance(context).isSessionValid()) {
							DialogUtils.showLoginHint(context);
							return;
						}
						// Action code 1 is passed as-is to FollowUserTask.
						requestFollow(1, user);
					}
				}
				break;
			}
		}

		public void requestFollow(final int action, final User user) {
			FollowUserTask followTask = new FollowUserTask(context, action, user.uid);
			// The callback gets this adapter and the user, so it can update that user's state
			// after the request.
			followTask.setCallback(new LikeUserToggleCallback(this, user));
			followTask.execute(new Void[0]);
		}

	}

	static class UserLikeViewHolder {
		CircleImageView avatar;
		TextView nameView;
		TextView contentView;
		View followContainer;
		TextView followText;
		View divider;
	}

	private void applyTheme() {
		// Binds the row and footer-divider attributes inside the list and the page background on
		// the content view; the builder joins both binders into themeApplier.
		ThemeAttrBinder listBinder = new ThemeAttrBinder(listView);
		// Header
		listBinder.bindBackgroundDrawable(R.id.item_circle_head_root, R.attr.item_list_bg_color);
		// Foot
		listBinder.bindBackground(R.id.item_circle_foot_divide, R.attr.dividing_line_color);
		ThemeAttrBinder contentBinder = new ThemeAttrBinder((ViewGroup) contentView);
		contentBinder.bindBackground(R.id.listview, R.attr.page_background_color);
		themeApplier = new ThemeBuilder(this).addSetter(listBinder).addSetter(contentBinder).build();
	}
}
