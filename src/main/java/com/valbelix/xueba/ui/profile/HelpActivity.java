/*
 * Help screen whose handlers open two bundled help pages in a web view, each also setting a
 * preference flag, and a third page on the server whose address is built by BaseApi.
 */
package com.valbelix.xueba.ui.profile;

import android.os.Bundle;
import android.view.View;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.WebViewActivity;

public class HelpActivity extends BaseBrightnessActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView, so the inflated views take the chosen theme.
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_help);
	}
	
	/**
	 * Takes a View so it can serve as a click handler. It opens the bundled help page and records
	 * the "whether_dialog_dismiss" flag as true.
	 */
	public void gotoHelp(View view){
		WebViewActivity.startWithoutOptions(this, "file:///android_asset/html/help/shuoming.html");
		PreferenceHelper.getInstance(this).putBoolean("whether_dialog_dismiss", true);
	}
	
	public void fanqie(View view){
		WebViewActivity.startWithoutOptions(this, "file:///android_asset/html/fanqie/fanqie.html");
		// Opening this page sets "whether_show_tomato_dialog" to true.
		PreferenceHelper.getInstance(this).putBoolean("whether_show_tomato_dialog", true);
	}
	
	public void monitor(View view){
		// BaseApi.buildUrl turns the relative path into a full address.
		WebViewActivity.startUrl(this, BaseApi.buildUrl(this, "/page/quantian"));
	}
	
}
