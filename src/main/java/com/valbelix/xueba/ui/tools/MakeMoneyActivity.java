/*
 * Shows the signed-in user's point balance, with entries for earning and exchanging points.
 * onCreate closes the screen when the session is not valid; otherwise it builds the views, shows
 * the balance cached in preferences and applies the theme. Every onResume then starts a
 * MoneyRefreshTask whose callback receives this activity. Clicks go to ActivityHooks, the
 * authenticated mall page or a web page.
 */
package com.valbelix.xueba.ui.tools;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.PointInfo;
import com.valbelix.xueba.task.MoneyRefreshTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.WebNativeLikeActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.util.ActivityHooks;
import com.valbelix.xueba.view.TitleView;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeMoneyActivity extends BaseBrightnessActivity implements View.OnClickListener {
	TitleView titleView;
	TextView moneyText;
	View item1Layout, item2Layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!AccountManager.getInstance(this).isSessionValid()) {
			finish();
			return;
		}

		// The theme is set before setContentView so the inflated views pick up its attributes.
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_makemoney);
		moneyText = (TextView) findViewById(R.id.make_money_text_left);
		findViewById(R.id.make_money_item_makemoney).setOnClickListener(this);
		findViewById(R.id.make_money_item_makemoney1).setOnClickListener(this);
		findViewById(R.id.make_money_item_duihuan).setOnClickListener(this);
		item1Layout = findViewById(R.id.ll_makemoney1);
		item2Layout = findViewById(R.id.ll_makemoney2);

		titleView = (TitleView) findViewById(R.id.title);
		titleView.setOnRightClickListener(this);

		showMoney();
		applyTheme();
		ActivityHooks.onPause(this);
	}

	private void applyTheme() {
		// Maps each view id to a theme attribute for its background or text colour, and keeps the
		// built result in the inherited themeApplier field.
		themeApplier = new ThemeBuilder(this).backgroundColor(R.id.sv_root, R.attr.page_background_color)
				.backgroundColor(R.id.title, R.attr.title_background_color)
				.backgroundColor(R.id.ll_balance, R.attr.title_background_color)
				.backgroundColor(R.id.ll_makemoney1, R.attr.item_background_drawable)
				.backgroundColor(R.id.ll_makemoney2, R.attr.item_background_drawable)
				.backgroundColor(R.id.ll_duihuan, R.attr.item_background_drawable)
				.backgroundColor(R.id.v_divide1, R.attr.dividing_line_color)
				.backgroundColor(R.id.v_divide2, R.attr.dividing_line_color)
				.backgroundColor(R.id.v_divide4, R.attr.dividing_line_color)
				.textColor(R.id.tv_makemoney1, R.attr.item_text_color)
				.textColor(R.id.tv_makemoney2, R.attr.item_text_color)
				.textColor(R.id.tv_duihuan, R.attr.item_text_color).build();
	}

	public void showMoney() {
		// The balance is cached as a JSON string under "money". A missing value and a JSON parse
		// failure both fall back to showing "0".
		String moneyInfo = PreferenceHelper.getInstance(this).getString(
				"money", null);
		PointInfo info = null;
		if (moneyInfo != null) {
			try {
				info = new PointInfo(new JSONObject(moneyInfo));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		moneyText.setText(info == null ? "0" : String.valueOf(info.point));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The balance is fetched on each return to the screen, not only on creation, so it is
		// fetched again after the user comes back from the opened pages.
		fetchMoney();
	}

	public void fetchMoney() {
		MoneyRefreshTask moneyRefreshTask = new MoneyRefreshTask(this);
		moneyRefreshTask.setCallback(new MakeMoneyTaskCallback(this));
		moneyRefreshTask.execute(new Void[0]);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.make_money_item_makemoney:
			ActivityHooks.onStop(this);
			break;
		case R.id.make_money_item_makemoney1:
			ActivityHooks.onResume(this);
			break;
		case R.id.make_money_item_duihuan:
			// The mall URL is built with buildAuthUrl while the title link uses buildUrl, so only
			// the exchange page is opened through the authenticated URL.
			String url = BaseApi.buildAuthUrl(this, "/mall");
			Logger.debug("url = " + url);
			WebNativeLikeActivity.start(this, url, null, true);
			break;
		case R.id.title_right:
			WebViewActivity.startUrl(this, BaseApi.buildUrl(this, "/page/zhuanqian"));
			break;

		default:
			break;
		}
	}
}
