/*
 * Shows the knowledge tab as a ViewPager of channel pages, with a tab indicator kept in step with
 * the pager. The channel list is a JSON array read from preferences, or from a bundled asset if
 * preferences hold none. reloadChannels turns each entry into a page descriptor in the shared
 * channels list, which the adapter reads. At most once a day, creating the view starts
 * ChannelUpdateTask in the background. That task stores the server's list and, if it changed,
 * calls reloadChannels again so the pager and tabs rebuild. The selected tab index is saved on
 * destroy and restored on create.
 */
package com.valbelix.xueba.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valbelix.lib.CommonBaseFragment;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.ApiClient;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.FragmentPageAdapter;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.model.Page;
import com.valbelix.xueba.ui.knowledge.FavorActivity;
import com.valbelix.xueba.ui.knowledge.FragmentData;
import com.valbelix.xueba.ui.knowledge.FragmentNews;
import com.valbelix.xueba.view.TabKnowledgePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentKnowledge extends CommonBaseFragment implements ViewPager.OnPageChangeListener,
		View.OnClickListener {
	protected Context context;

	protected View rootView;
	protected ViewPager viewPager;
	protected TabKnowledgePageIndicator tabIndicator;

	protected int currentIndex;
	/**
	 * Shared with pagerAdapter, which is built on this same list, so it is cleared and refilled in
	 * place rather than replaced.
	 */
	protected List channels = new ArrayList();
	protected FragmentPageAdapter pagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this.getActivity();
		// The list is filled here, before onCreateView builds the adapter on it, so the first
		// adapter already has its pages.
		this.reloadChannels();
		// Defaults to index 1 when no tab has been saved yet.
		this.currentIndex = PreferenceHelper.getInstance(context).getInt("index_knowledge", 1);
	}

	/**
	 * Called first from onCreate, when pagerAdapter and tabIndicator are still null, and later
	 * from the update task, when both exist and are refreshed.
	 */
	public void reloadChannels() {
		this.channels.clear();

		String channelContent = PreferenceHelper.getInstance(context).getString("channel_content", null);
		if (channelContent == null) {
			channelContent = AppUtils.readAssetText(context, "channels");
		}

		if (channelContent != null) {
			try {
				JSONArray array = new JSONArray(channelContent);
				int count = array.length();
				for (int i = 0; i < count; i++) {
					Page page = new Page(array.getJSONObject(i));
					// The entry whose id is "0" gets the FragmentData page with no arguments;
					// every other entry gets a FragmentNews page that carries its Page under
					// "extra_page".
					if ("0".equals(page.id)) {
						channels.add(new FragmentPageAdapter.PageInfo(FragmentData.class, null, page.title));
					} else {
						Bundle bundle = new Bundle();
						bundle.putParcelable("extra_page", page);
						channels.add(new FragmentPageAdapter.PageInfo(FragmentNews.class, bundle, page.title));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (pagerAdapter != null) {
			pagerAdapter.notifyDataSetChanged();
		}

		if (tabIndicator != null) {
			tabIndicator.populateTabs();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is built only once and reused when the fragment's view is recreated, so
		// the pager, adapter and indicator survive.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_knowledge, null);
			viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
			rootView.findViewById(R.id.title_right).setOnClickListener(this);

			pagerAdapter = new FragmentPageAdapter(context, getChildFragmentManager(), channels);
			viewPager.setAdapter(pagerAdapter);

			tabIndicator = (TabKnowledgePageIndicator) rootView.findViewById(R.id.indicator);
			tabIndicator.setViewPager(viewPager);
			tabIndicator.setOnPageChangeListener(this);
			tabIndicator.setCurrentItem(currentIndex);
			
			// refresh the channel list from the server at most once a day
			if (Math.abs(PreferenceHelper.getInstance(context).getLong("channel_update_time", 0L) - System.currentTimeMillis()) > 24 * 3600 * 1000) {
				// The time is stored before the request runs, so a failed fetch still waits
				// another day.
				PreferenceHelper.getInstance(context).putLong("channel_update_time", System.currentTimeMillis());
				
				ChannelUpdateTask task = new ChannelUpdateTask(context);
				task.execute();
			}
		}

		// A reused root may still be attached to its old container, and Android refuses to add a
		// view that already has a parent.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug("FragmentKnowledge", "=======onActivityResult=======");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saved here so the next onCreate opens the same tab.
		PreferenceHelper.getInstance(context).putInt("index_knowledge", currentIndex);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_right:
				startActivity(new Intent(getActivity(), FavorActivity.class));
				Analytics.onEvent(context, "click_favor_topbar");
				break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Kept so onDestroy can persist it.
		currentIndex = position;

		tabIndicator.setCurrentItem(currentIndex);
	}
	
	class ChannelUpdateTask extends ApiRequest {
		private Context context;
		
		public ChannelUpdateTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Casts the background result and passes it to the Integer overload below.
			onPostExecute((Integer) result);
		}
		
		@Override
		protected Object doInBackground() {
			return fetchChannels();
		}
		
	    protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			if (result == 1) {
				// Runs on the UI thread after the background fetch, so rebuilding the pager here
				// is allowed.
				reloadChannels();
			}
	    }
		
		// returns 1 when the channel list changed, 0 otherwise
	    protected Integer fetchChannels() {
			int resultCode = 0;
			
			try {
				ApiClient api = new ApiClient(context);
				HttpResponse response = api.getChannels();
				if (response == null) {
					resultCode = 0;
				} else {
					JSONObject result = response.toJSONObject();
					if (!result.has("code")) {
						resultCode = 0;
					} else {
						int code = result.getInt("code");
						if (code != 0) {
							resultCode = 0;
						} else {
							// A response without a "data" array throws and falls into the catch,
							// which returns 0.
							JSONArray array = result.getJSONArray("data");
							String responseStr = array.toString();
							String oldResponse = PreferenceHelper.getInstance(context).getString("channel_content", context.getString(R.string.channels_content));
							// The new list is stored even when it is unchanged, so reloadChannels
							// reads it next time.
							PreferenceHelper.getInstance(context).putString("channel_content", responseStr);
							if (oldResponse == null || !oldResponse.equals(responseStr)) {
								resultCode = 1;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				resultCode = 0;
			}
			
			return resultCode;
	    }
		
	}
}
