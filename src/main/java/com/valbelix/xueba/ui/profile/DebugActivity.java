/*
 * Provides a debug screen for switching the API host among BaseApi.hosts. Picking a host stores
 * it, refreshes the label and starts ClearLocalDataTask with a callback that holds this activity.
 * clearCacheAndLogout dismisses the progress dialog and clears the WebView cache. Only when the
 * screen was started with extra_go_login set does it also sign the user out and open the login
 * screen.
 */
package com.valbelix.xueba.ui.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.OptionListAdapter;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.config.PushHelper;
import com.valbelix.xueba.task.ClearLocalDataTask;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.ui.login.LoginActivity;
import com.valbelix.xueba.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 调试界面，提供一个界面用来修改客户端的一些配置参数
 *
 */
public class DebugActivity extends BaseFragmentActivity implements DialogUtils.ItemSelectListener {
	ProgressDialog progressDialog;
	
	TextView apiText;
	
	boolean goLogin = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		
		apiText = (TextView) findViewById(R.id.item_debug_api);
		
		// Defaults to false when the extra is absent, so a plain launch never logs out.
		goLogin = getIntent().getBooleanExtra("extra_go_login", false);
		apiText.setText(BaseApi.getHost(this));
	}
	
	/**
	 * 选择要请求的api地址
	 */
	public void selectApi(View v) {
		// Sized to the host count; each option carries only the host string as its label.
		List<OptionListAdapter.OptionItem> items = new ArrayList<OptionListAdapter.OptionItem>(BaseApi.hosts.length);
		
		for (String host : BaseApi.hosts) {
			OptionListAdapter.OptionItem item = new OptionListAdapter.OptionItem();
			item.label = host;
			items.add(item);
		}
		
		DialogUtils.showSelectDialog(this, "API", items, null, this);
	}
	
	@Override
	public void onItemSelected(OptionListAdapter.OptionItem item) {
		BaseApi.setHost(this, item.label);
		// The label is read back from BaseApi rather than from item.label, so it shows whatever
		// setHost stored.
		apiText.setText(BaseApi.getHost(this));
		
		ClearLocalDataTask task = new ClearLocalDataTask(this);
		task.setCallback(new DebugApiSwitchCallback(this));
		task.execute();
	}
	
	public void clearCacheAndLogout() {
		DialogUtils.dismissDialog(progressDialog);
		
		//webview clear cache
		WebView webView = new WebView(this);
		// The WebView above exists only to clear the app-wide WebView cache, including disk files,
		// and is destroyed right after.
		webView.clearCache(true);
		webView.clearHistory();
		webView.destroy();
		
		//需要时退出登录并跳转至登录界面
		if (goLogin) {
			PushHelper.unregisterPush(this);
			EMChatManager.getInstance().logout();
			// Sent through LocalBroadcastManager, so only receivers registered with it in this
			// process get the logout action.
			Intent intent = new Intent("com.valbelix.xueba.action.br.LOGOUT");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			
			Intent loginIntent = new Intent(this, LoginActivity.class);
			startActivity(loginIntent);
		}
	}
	
}
