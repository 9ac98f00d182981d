/*
 * Abstract base for fragments that show a pull-to-refresh list with a loading view. onCreateView
 * inflates the layout once and wires it in a fixed order. First the pull mode is set from the
 * flags, then the refresh listener, then onViewsCreated and onListConfigured, then createAdapter
 * with setAdapter and an optional scroll listener, and finally onAdapterReady. Subclasses supply
 * the adapter and override any of the hook methods, which do nothing by default.
 */
package com.valbelix.xueba.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.view.LoadingView;

public abstract class FragmentPullToRefreshListBase extends FragmentBaseNightMode{
	public LoadingView loadingView;
	public PullToRefreshListView pullToRefreshList;
	public ListView listView;
	public BaseListAdapter adapter;
	
	protected View contentView;
	public Context context;
	
	/**
	 * Called once, during the first onCreateView; its result is stored in adapter and set on the
	 * list.
	 */
	protected abstract BaseListAdapter createAdapter();
	protected BaseApiTask cachedSource;
	public BaseApiTask dataSource;
	
	/**
	 * Read only during the first onCreateView, so subclasses must set these before that point;
	 * later changes do not affect the built view.
	 */
	protected  boolean scrollListenerEnabled = true;
	protected boolean pullEnabled = true;
	protected boolean refreshEnabled = true;
	
	protected void onViewsCreated() {
		
	}
	
	protected void onListConfigured() {
		
	}
	
	protected void onAdapterReady() {
		
	}
	
	protected void onLoadFinished() {
		
	}
	
	protected void refresh() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.layout_pull_list, container,
					false);
			loadingView = (LoadingView) contentView
					.findViewById(R.id.loading_view);
			pullToRefreshList = (PullToRefreshListView) contentView
					.findViewById(R.id.listview);
			// Overscroll is turned off and scrolling stays possible while a refresh runs. Pulling
			// starts a refresh only from the top, and only when pullEnabled is true.
			pullToRefreshList.setPullToRefreshOverScrollEnabled(false);
			pullToRefreshList.setScrollingWhileRefreshingEnabled(true);
			if (pullEnabled) {
				pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
			else {
				pullToRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
			}
			pullToRefreshList
					.setOnRefreshListener(new ListBaseRefreshListener(this));
			// listView is the inner ListView wrapped by the pull-to-refresh widget; adapters and
			// scroll listeners go on it, not on the wrapper.
			listView = pullToRefreshList.getRefreshableView();
			onViewsCreated();

			// Comes before the adapter is created and set. Subclasses can change listView here,
			// for example to add header views, which older Android versions require before
			// setAdapter.
			onListConfigured();
			adapter = createAdapter();
			listView.setAdapter(adapter);
			if (scrollListenerEnabled) {
				listView.setOnScrollListener(new ListBaseScrollListener(this));
			}

			// Runs once the adapter is attached, so subclasses can start loading data into it.
			onAdapterReady();
		}
		// The cached contentView may still belong to a previous container, and adding a view that
		// already has a parent throws.
		ViewGroup parent = (ViewGroup) contentView.getParent();
		if (parent != null) {
			parent.removeView(contentView);
		}
		return contentView;
	}
}
