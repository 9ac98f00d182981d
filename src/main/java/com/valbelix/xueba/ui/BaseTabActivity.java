/*
 * Base activity for tabbed screens. onCreate builds a TabManager around this activity and calls
 * init; onDestroy releases it and clears the field. The static addTab helper adds one tab to a
 * given TabHost, keyed by the id as a string, with the given intent as its content.
 */
package com.valbelix.xueba.ui;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.valbelix.xueba.R;

/**
 * TabActivity基类
 *
 */
public class BaseTabActivity extends TabActivity {
	
	protected TabManager tabManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// TabBar
		tabManager = new TabManager(this);
		tabManager.init();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The null check keeps onDestroy from failing when the manager was never created or was
		// already released.
		if(tabManager != null) {
			tabManager.release();
			tabManager = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}
	
	/**
	 * Whatever the id, every tab gets the app name as its label and ic_tab as its icon; only the
	 * tag and the content intent differ.
	 */
	public static void addTab(TabHost tabhost, int id, Intent intent) {
		TabHost.TabSpec tabSpec = tabhost.newTabSpec(String.valueOf(id));
		tabSpec.setContent(intent);
		Context context = tabhost.getContext();
		String label = context.getString(R.string.app_name);
		
		View template = LayoutInflater.from(tabhost.getContext()).inflate(R.layout.tab_template_layout, null);
		((TextView) template.findViewById(R.id.text)).setText(label);
		ImageView mRadio = (ImageView) template.findViewById(R.id.image);
		mRadio.setImageResource(R.drawable.ic_tab);
		
		// Build.VERSION.SDK is the API level as a string. A level below 4 (for example "3") gets
		// the plain text indicator; level 4 and above get the inflated template view with text and
		// icon.
		Integer sdk = new Integer(Build.VERSION.SDK);
		if(sdk < 4) {
			tabSpec.setIndicator(label);
		} else {
			tabSpec.setIndicator(template);
		}
		tabhost.addTab(tabSpec);
	}

}
