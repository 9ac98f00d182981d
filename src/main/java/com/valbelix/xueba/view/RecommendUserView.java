/*
 * Shows a grid of recommended users taken from a FeedItem, and lets the user open a profile,
 * follow or unfollow someone, or open a web page from the refresh view. setData hands the item's
 * users list to the UserAdapter, which binds each cell and handles every follow-button click
 * itself. Following starts a FollowUserTask at once, while unfollowing first shows a confirmation
 * dialog. RecommendTask fetches a fresh recommendation list, writes it back into the same
 * FeedItem's users list and refreshes the adapter, so setData must have been called before a
 * result arrives.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.entity.FeedItem;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.request.task.FollowUserTask;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.ui.user.UserDetailActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendUserView extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Context context;
	private MyGridView gridView;
	private UserAdapter adapter;
	/**
	 * The item last passed to setData. RecommendTask's onResult writes into its users list, so
	 * this must be non-null by the time a fetch completes.
	 */
	private FeedItem data;
	private RecommendTask loadTask = null;

	private View refreshView;

	public RecommendUserView(Context context) {
		super(context);
		this.context = context;
		initView(context);
	}

	public RecommendUserView(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		initView(context);
	}

	private void initView(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_home_recommend_gridview, this, true);
		gridView = (MyGridView) view.findViewById(R.id.gridview);
		// Tapping this view opens a web page through onClick. It does not reload the grid.
		refreshView = view.findViewById(R.id.item_recommend_user_refresh);
		refreshView.setOnClickListener(this);
		adapter = new UserAdapter(context);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
	}

	public void setData(FeedItem data) {
		this.data = data;
		// Needs a non-null item. Its users list becomes the grid's rows.
		adapter.refresh(this.data.users);
	}

	@Override
	public void onClick(View v) {
		// This view's only click source is refreshView. A click opens an authenticated URL built
		// from the elite-users path.
		WebViewActivity.startWithoutOptions(context,
				BaseApi.buildAuthUrl(context, "/user_elite/index"));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A null item means the tap is ignored.
		User user = (User) adapter.getItem(position);
		if (user != null) {
			UserDetailActivity.start(getContext(), null, user);
		}
	}

	/**
	 * Binds one cell per User. It is also the single click listener for every cell's follow button
	 * and finds the row's user through the button's tag.
	 */
	static class UserAdapter extends BaseListAdapter implements OnClickListener {

		public UserAdapter(Context context) {
			super(context, new ArrayList<User>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled. A new row is inflated and its views are cached in a ViewHolder
			// tag only once, and recycled rows reuse that holder.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_home_recommend_user, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.item_circle_icon);
				holder.name = (TextView) convertView.findViewById(R.id.item_circle_name);
				holder.content = (TextView) convertView.findViewById(R.id.item_circle_content);
				holder.followButton = convertView.findViewById(R.id.linearlayout_follow);
				holder.followIcon = (ImageView) convertView.findViewById(R.id.imageview);
				holder.followButton.setOnClickListener(this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			User user = (User) getItem(position);
			ImageLoaderUtil.displayImage(user.avatarTiny, holder.icon);
			holder.name.setText(user.nickname);
			// INVISIBLE rather than GONE keeps the description's space, so cells with and without
			// text stay the same height.
			if (TextUtils.isEmpty(user.eliteDescription)) {
				holder.content.setVisibility(View.INVISIBLE);
			} else {
				holder.content.setText(user.eliteDescription);
				holder.content.setVisibility(View.VISIBLE);
			}
			// Three icons: following and followed back, following only, and not following.
			if (user.following) {
				if (user.followMe) {
					holder.followIcon.setImageResource(R.drawable.ic_user_follow_3);
				} else {
					holder.followIcon.setImageResource(R.drawable.ic_user_follow_2);
				}
			} else {
				holder.followIcon.setImageResource(R.drawable.ic_user_follow_1);
			}
			// The tag is rebound on every bind, so a recycled button always points at the user its
			// row currently shows.
			holder.followButton.setTag(user);

			return convertView;
		}

		@Override
		public void onClick(View v) {
			Object obj = v.getTag();
			if (obj != null) {
				final User user = (User) obj;
				// Unfollowing asks for confirmation first, and the dialog callback receives this
				// adapter and the user. Following skips the dialog and calls requestFollow with
				// type 1.
				if (user.following) {
					DialogUtils.showTwoButtonHint(context,
							context.getString(R.string.btn_ok),
							context.getString(R.string.btn_cancel),
							user.nickname,
							context.getString(R.string.user_unfollow_hint),
							new RecommendUserAddCallback(this, user));
				} else {
					requestFollow(1, user);
				}
			}
		}

		/**
		 * Builds the task from the user's uid. The toggle callback gets the adapter and the user
		 * so it can handle the outcome.
		 */
		public void requestFollow(int type, final User user) {
			FollowUserTask mFollowUserTask = new FollowUserTask(context, type, user.uid);
			mFollowUserTask.setCallback(new RecommendUserToggleCallback(this, user));
			mFollowUserTask.execute();
		}

	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView content;
		View followButton;
		ImageView followIcon;
	}

	/**
	 * This is an inner class, so it reads the view's context, data and adapter directly.
	 * doInBackground returns fetchUsers' ApiResult, and onPostExecute forwards it to onResult.
	 */
	class RecommendTask extends BaseApiTask {

		protected RecommendTask() {
			super(null);
		}

		@Override
		protected Object doInBackground() {
			return fetchUsers();
		}

		@Override
		protected void onPostExecute(Object result) {
			onResult((ApiResult) result);
		}

		protected ApiResult fetchUsers() {
			ApiResult apiResult;
			try {
				JSONObject res = new StudyApi(context).getUserRecommendList().asJsonObject();

				// A non-null result from parseResponse is returned as it is, and the parsing below
				// is skipped.
				apiResult = parseResponse(res);
				if (apiResult != null) {
					return apiResult;
				}

				// org.json's getJSONObject and getJSONArray throw when the key is missing. That
				// lands in the catch below and yields a type 1 result.
				JSONObject dataObj = res.getJSONObject("data");

				JSONArray usersJson = dataObj.getJSONArray("users");
				if (usersJson != null) {
					int count = usersJson.length();
					// Only a non-empty array succeeds. For example, 3 entries give a type 0 result
					// carrying 3 users, while an empty array falls through to type 1.
					if (count > 0) {
						List<User> users = new ArrayList<User>(count);

						for (int i = 0; i < count; i++) {
							// optJSONObject returns null for an entry that is not an object, and
							// that null is passed to User unchanged.
							JSONObject json = usersJson.optJSONObject(i);
							User user = new User(json);
							users.add(user);
						}

						return ApiResult.of(0, null, users);
					}
				}
				apiResult = ApiResult.of(1);
			} catch (Exception e) {
				e.printStackTrace();
				apiResult = ApiResult.of(1);
			}

			return apiResult;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onResult(ApiResult apiResult) {
			super.onResult(apiResult);
			// Only type 0 changes anything. The fetched users replace the contents of data.users
			// in place, so the FeedItem keeps the same list object, and the grid is refreshed with
			// the fetched list.
			if (apiResult.type == 0) {
				List<User> users = (List<User>) apiResult.data;

				data.users.clear();
				data.users.addAll(users);
				adapter.refresh(users);
			}
		}

	}

}
