/*
 * Lists recommended apps. An AppListAdapter and an AppItemClickListener, both built around this
 * activity, back the list, and ApiClient.loadApps hands its result to an AppListLoadListener.
 * openAppUrl records a click_app analytics event with the app name, then asks the system to view
 * the URL.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import com.valbelix.xueba.ApiClient;
import com.valbelix.xueba.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 软件推荐
 *
 */
public class AppsActivity extends BaseActivity {

	ListView appList;
	
	AppListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apps);
		
		appList = (ListView) findViewById(R.id.list);
		adapter = new AppListAdapter(this, this);
		appList.setAdapter(adapter);
		appList.setOnItemClickListener(new AppItemClickListener(this));
		
		new ApiClient(this).loadApps(new AppListLoadListener(this));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The adapter is released and both references are dropped when the screen is destroyed, so
		// nothing may use them after onDestroy.
		adapter.release();
		adapter = null;
		
		appList = null;
	}
	
	public final void openAppUrl(String url, String appName) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", appName);
		MobclickAgent.onEvent(this, "click_app", map);
		// The analytics event is already sent at this point; a bad URL or a missing viewer only
		// hits the empty catch, so nothing visible happens.
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} catch(Exception e) { }
	}

}
