/*
 * Shows the about screen: the version line is the app name followed by the version name from
 * ToastHelper, and judge opens this app's own market page.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;

/**
 * Activity关于
 *
 */
public class AboutActivity extends BaseActivity {

	TextView versionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		versionView = (TextView) findViewById(R.id.version);
		versionView.setText(getString(R.string.app_name) + " " + ToastHelper.getVersionName(this));
	}

	public void judge(View view) {
		try {
			// The market URI carries this app's package name, and the intent sets no action. Any
			// exception from building or starting it is caught and shown as the about_judge_error
			// toast.
			Uri uri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
			Intent intent = new Intent();
			intent.setData(uri);
			startActivity(intent);
		} catch (Exception e) {
			ToastHelper.showToast(this, R.string.about_judge_error);
		}
	}

}
