/*
 * Shows and edits the monitor settings kept in PreferenceHelper: the on/off switch, the daily time
 * limit and what happens when it is exceeded. The time and exceed rows open dialogs whose
 * callbacks, TimeDialogCallback and ExceedDialogCallback, save the new value and then call
 * refreshTime or refreshExceed to redraw the label. Turning the switch on goes through
 * onCheckedChanged. On API 21 and later it requires usage access before it saves the flag and
 * starts MonitorService. The other handlers open the whitelist or the privacy page, or switch
 * monitoring on and close the screen.
 */
package com.valbelix.xueba.ui.monitor;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.OptionListAdapter;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.service.MonitorService;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.FragmentContentActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.util.UsageAccessUtil;
import com.valbelix.xueba.view.SwitchButton;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.List;

public class MonitorSettingActivity extends BaseBrightnessActivity implements SwitchButton.OnCheckedChangeListener {

	private TitleView titleView;
	private SwitchButton switchButton;
	private TextView timeText, exceedText, guideStep1Text, guideStep2Text, guideStep3Text;
	private View descLayout, switchGuideView, guideStep1Layout, deleteLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setTheme comes before setContentView so the layout inflates with the current theme's
		// attributes.
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_monitor_setting);

		titleView = (TitleView) findViewById(R.id.title);
		switchButton = (SwitchButton) findViewById(R.id.switch_button);
		// KITKAT_WATCH is API 20, so this branch covers API 21 and later, where the saved flag
		// defaults to false. Older versions default to true.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			switchButton.setChecked(PreferenceHelper.getInstance(this).getBoolean("boolean_monitor_on", false));
		} else {
			switchButton.setChecked(PreferenceHelper.getInstance(this).getBoolean("boolean_monitor_on", true));
		}
		// The listener is attached only after the saved state is restored, so restoring it does
		// not run onCheckedChanged.
		switchButton.setOnCheckedChangeListener(this);
		timeText = (TextView) findViewById(R.id.item_monitor_time);
		exceedText = (TextView) findViewById(R.id.item_monitor_exceed);
		guideStep1Text = (TextView) findViewById(R.id.item_monitor_guide_step1);
		guideStep2Text = (TextView) findViewById(R.id.item_monitor_guide_step2);
		guideStep3Text = (TextView) findViewById(R.id.item_monitor_guide_step3);
		guideStep1Layout = findViewById(R.id.item_monitor_guide_step1_linear);
		descLayout = findViewById(R.id.item_monitor_guide_shuoming_linear);
		deleteLayout = findViewById(R.id.linear_delete);
		switchGuideView = findViewById(R.id.item_monitor_guide_switch);
		
		refreshTime();
		refreshExceed();
		// The guide steps and the delete row are always hidden, and the switch and description
		// rows are always shown. Nothing in this class changes them later.
		guideStep1Text.setVisibility(View.GONE);
		guideStep2Text.setVisibility(View.GONE);
		guideStep3Text.setVisibility(View.GONE);
		deleteLayout.setVisibility(View.GONE);		
		switchGuideView.setVisibility(View.VISIBLE);
		titleView.setTitle(R.string.title_monitor_setting);

		guideStep1Layout.setVisibility(View.GONE);
		descLayout.setVisibility(View.VISIBLE);
		setupThemeAttrs();
	}

	/**
	 * Reads the daily limit in seconds, defaulting to 3600 (one hour). TimeDialogCallback calls
	 * this after it saves a new value.
	 */
	final void refreshTime() {
		int time = PreferenceHelper.getInstance(this).getInt("int_monitor_time", 3600);
		timeText.setText(TimeUtil.formatDuration("%02d:%02d", time));
	}

	/**
	 * Maps the stored mode to its label. Values 1, 2 and 3 have their own strings, and any other
	 * value, including the default 4, shows the notification label.
	 */
	final void refreshExceed() {
		int option = PreferenceHelper.getInstance(this).getInt("int_monitor_exceed", 4);
		if (1 == option) {
			exceedText.setText(R.string.item_monitor_time_exceed_one);
		} else if (2 == option) {
			exceedText.setText(R.string.item_monitor_time_exceed_more);
		} else if (3 == option) {
			exceedText.setText(R.string.item_monitor_time_exceed_prevent);
		} else {
			exceedText.setText(R.string.item_monitor_time_exceed_notif);
		}
	}

	public void monitorSwitch(View v) {
		switchButton.setChecked(!switchButton.isChecked());
	}

	public void dayTime(View v) {
		// Converts seconds to whole minutes and splits them. The default 3600 gives 60 minutes,
		// which is hour 1, minute 0. A value of 5400 gives 90, which is hour 1, minute 30.
		// Leftover seconds are dropped.
		int time = PreferenceHelper.getInstance(this).getInt("int_monitor_time", 60 * 60) / 60;
		int hour = time / 60;
		int minute = time % 60;
		DialogUtils.showTimePicker(this, getString(R.string.dialog_title_monitor_time), hour, 0, 3, minute, new TimeDialogCallback(this));
	}

	public void exceedTime(View v) {
		// Options are listed in the order 4, 1, 2, 3. Their values must match the cases in
		// refreshExceed so the saved choice gets the right label.
		List<OptionListAdapter.OptionItem> items = new ArrayList<OptionListAdapter.OptionItem>();
		OptionListAdapter.OptionItem notifItem = new OptionListAdapter.OptionItem();
		notifItem.label = getString(R.string.item_monitor_time_exceed_notif);
		notifItem.value = 4;
		items.add(notifItem);

		OptionListAdapter.OptionItem aloneItem = new OptionListAdapter.OptionItem();
		aloneItem.label = getString(R.string.item_monitor_time_exceed_one);
		aloneItem.value = 1;
		items.add(aloneItem);

		OptionListAdapter.OptionItem mainItem = new OptionListAdapter.OptionItem();
		mainItem.label = getString(R.string.item_monitor_time_exceed_more);
		mainItem.value = 2;
		items.add(mainItem);

		OptionListAdapter.OptionItem preventItem = new OptionListAdapter.OptionItem();
		preventItem.label = getString(R.string.item_monitor_time_exceed_prevent);
		preventItem.value = 3;
		items.add(preventItem);

		// The stored mode, defaulting to 4, is passed as the preselected value, boxed to match the
		// Integer values of the items.
		int selected = PreferenceHelper.getInstance(this).getInt("int_monitor_exceed", 4);
		DialogUtils.showSelectDialog(this, getString(R.string.dialog_title_monitor_exceed), items, Integer.valueOf(selected), new ExceedDialogCallback(this));
	}

	public void whitelist(View v) {
		// Status 6 only shows a toast. Any other status opens FragmentContentActivity with
		// extra_type 2.
		if (AppStatus.getStatus(this) == 6) {
			ToastHelper.show(this, R.string.monitor_whiltelist_add);
		} else {
			Intent it = new Intent(this, FragmentContentActivity.class);
			it.putExtra("extra_type", 2);
			startActivity(it);
		}
	}

	public void viewPrivacy(View v) {
		WebViewActivity.startUrl(this, BaseApi.buildUrl(this, "/page/quantian"));
	}

	/**
	 * Saves the flag and starts the service directly, without the usage-access checks in
	 * onCheckedChanged, then closes this screen.
	 */
	public void monitorOn(View v) {
		PreferenceHelper.getInstance(this).putBoolean("boolean_monitor_on", true);
		MonitorService.requestStart(this);
		finish();
	}

	@Override
	public void onCheckedChanged(SwitchButton view, boolean checked) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			if (checked) {
				// When the usage access settings exist, the flag is saved and the service started
				// only if usage stats are already granted. Otherwise nothing is saved.
				if (UsageAccessUtil.isUsageAccessSettingsAvailable(this)) {
					if (UsageAccessUtil.hasUsageStats(this)) {
						PreferenceHelper.getInstance(this).putBoolean("boolean_monitor_on", checked);
						MonitorService.requestStart(this);
					} else {
						// Revert the switch until usage access has been granted
						view.setCheckedNoNotify(!checked);
						UsageAccessUtil.showUsageAccessGuide(this);
					}
				} else {
					// When the usage access settings are missing, a warning dialog is shown.
					// Saving the flag and starting the service wait for the user to confirm it
					// through SwitchConfirmCallback.
					DialogUtils.showDetectDialog(this, 0, "你的手机很特别，监督功能可能会失效，程序员哥哥正在解决...", "知道惹", new SwitchConfirmCallback(this, checked));
				}
			} else {
				// Turning monitoring off needs no permission, so the flag is saved and the service
				// stopped at once.
				PreferenceHelper.getInstance(this).putBoolean("boolean_monitor_on", checked);
				MonitorService.requestStop(this);
			}
		} else {
			// Before API 21 there is no usage-access step. The flag is saved and the service is
			// started or stopped to match.
			PreferenceHelper.getInstance(this).putBoolean("boolean_monitor_on", checked);
			if (checked) {
				MonitorService.requestStart(this);
			} else {
				MonitorService.requestStop(this);
			}
		}
	}
	
	/**
	 * Fills the inherited themeApplier with pairs of view id and theme attribute for every row,
	 * the title and the divider, so a theme change recolors the whole page. A view added to the
	 * layout needs an entry here to follow the theme.
	 */
	private void setupThemeAttrs() {
		themeApplier = new ThemeBuilder(this)
				.backgroundColor(R.id.root, R.attr.page_background_color)
				.backgroundColor(R.id.title, R.attr.title_background_color)
				.textColor(R.id.item_monitor_guide_step1, R.attr.item_text_color)
				.backgroundColor(R.id.item_monitor_guide_step1_linear, R.attr.item_background_drawable)
				.backgroundDrawable(R.id.ll_monitor, R.attr.item_background_color)
				.textColor(R.id.tv_monitor, R.attr.item_text_color)
				.textColor(R.id.item_monitor_guide_step2, R.attr.item_text_color)
				.backgroundColor(R.id.ll_item2_root, R.attr.item_background_drawable)
				.backgroundDrawable(R.id.ll_item_time, R.attr.item_background_color)
				.textColor(R.id.tv_item_time, R.attr.item_text_color)
				.backgroundColor(R.id.divide, R.attr.dividing_line_color)
				.backgroundDrawable(R.id.ll_itme_exceesd, R.attr.item_background_color)
				.textColor(R.id.tv_itme_exceesd, R.attr.item_text_color)
				.textColor(R.id.item_monitor_guide_step3, R.attr.item_text_color)
				.backgroundColor(R.id.item3, R.attr.item_background_drawable)
				.backgroundDrawable(R.id.ll_app_white, R.attr.item_background_color)
				.textColor(R.id.tv_app_white, R.attr.item_text_color)
				.backgroundColor(R.id.item_monitor_guide_shuoming_linear, R.attr.item_background_drawable)
				.backgroundDrawable(R.id.ll_item_desc, R.attr.item_background_color)
				.textColor(R.id.tv_desc, R.attr.item_text_color)
				.backgroundColor(R.id.item_monitor_guide_switch, R.attr.item_background_drawable)
				.backgroundDrawable(R.id.ll_item_switch, R.attr.item_background_color)
				.textColor(R.id.tv_switch, R.attr.item_text_color)
				.build();
	}
}
