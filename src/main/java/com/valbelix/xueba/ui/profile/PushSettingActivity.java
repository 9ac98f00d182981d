/*
 * Lets the user turn seven push settings on and off, each switch mapped to a numeric setting type
 * sent to the server. A toggle first changes the shared PushConfig in memory, then starts
 * UpdateSettingTask. On success the config is saved; on failure the field and its switch are
 * flipped back. All tasks share one progress dialog, created on first use and dismissed on
 * destroy.
 */
package com.valbelix.xueba.ui.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.PushConfig;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.view.SwitchButton;

public class PushSettingActivity extends BaseBrightnessActivity implements SwitchButton.OnCheckedChangeListener {
	/**
	 * Switch-to-type mapping: circle 1, question 2, hot 3, follow 4, chat 5, vibrate 6,
	 * notification 7; applySwitchStates, onCheckedChanged and the revert switch in onResult must
	 * all use this same mapping.
	 */
	private SwitchButton circleSwitch;
	private SwitchButton questionSwitch;
	private SwitchButton chatSwitch;
	private SwitchButton followSwitch;
	private SwitchButton hotSwitch;
	private SwitchButton notificationSwitch;
	private SwitchButton vibrateSwitch;

	/**
	 * Shared by every UpdateSettingTask: created on the first request and reused after that.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_push_setting);

		circleSwitch = (SwitchButton) findViewById(R.id.msg_push_switch_circle);
		questionSwitch = (SwitchButton) findViewById(R.id.msg_push_switch_question);
		chatSwitch = (SwitchButton) findViewById(R.id.msg_push_switch_chat);
		followSwitch = (SwitchButton) findViewById(R.id.msg_push_switch_follow);
		hotSwitch = (SwitchButton) findViewById(R.id.msg_push_switch_hot);
		notificationSwitch = (SwitchButton) findViewById(R.id.msg_push_switch_notification);
		vibrateSwitch = (SwitchButton) findViewById(R.id.msg_push_switch_vibrate);

		circleSwitch.setOnCheckedChangeListener(this);
		questionSwitch.setOnCheckedChangeListener(this);
		chatSwitch.setOnCheckedChangeListener(this);
		followSwitch.setOnCheckedChangeListener(this);
		hotSwitch.setOnCheckedChangeListener(this);
		notificationSwitch.setOnCheckedChangeListener(this);
		vibrateSwitch.setOnCheckedChangeListener(this);

		applySwitchStates();
	}

	/**
	 * Copies the stored PushConfig values onto the switches, passing false as the second argument,
	 * the same form used when reverting.
	 */
	private void applySwitchStates() {
		PushConfig config = PushConfig.getInstance(this);
		circleSwitch.setChecked(config.type1Enabled, false);
		questionSwitch.setChecked(config.type2Enabled, false);
		chatSwitch.setChecked(config.type5Enabled, false);
		followSwitch.setChecked(config.type4Enabled, false);
		hotSwitch.setChecked(config.type3Enabled, false);
		notificationSwitch.setChecked(config.type7Enabled, false);
		vibrateSwitch.setChecked(config.type6Enabled, false);
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			DialogUtils.dismissDialog(progressDialog);
		}
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(SwitchButton switchBtn, boolean checked) {
		// Re-applies the new state with false, as every other place in the code that sets a switch
		// does.
		switchBtn.setChecked(checked, false);
		// The config field changes before the request, so it already holds the new value while the
		// request is in flight.
		PushConfig config = PushConfig.getInstance(this);
		switch (switchBtn.getId()) {
		case R.id.msg_push_switch_chat:
			config.type5Enabled = checked;
			// Checked is sent as 1 and unchecked as 0.
			updateSetting(5, checked ? 1 : 0);
			break;
		case R.id.msg_push_switch_circle:
			config.type1Enabled = checked;
			updateSetting(1, checked ? 1 : 0);
			break;
		case R.id.msg_push_switch_follow:
			config.type4Enabled = checked;
			updateSetting(4, checked ? 1 : 0);
			break;
		case R.id.msg_push_switch_hot:
			config.type3Enabled = checked;
			updateSetting(3, checked ? 1 : 0);
			break;
		case R.id.msg_push_switch_notification:
			config.type7Enabled = checked;
			updateSetting(7, checked ? 1 : 0);
			break;
		case R.id.msg_push_switch_question:
			config.type2Enabled = checked;
			updateSetting(2, checked ? 1 : 0);
			break;
		case R.id.msg_push_switch_vibrate:
			config.type6Enabled = checked;
			updateSetting(6, checked ? 1 : 0);
			break;
		default:
			break;
		}
	}

	/**
	 * One task per toggle; nothing waits for an earlier task, so rapid toggles start several
	 * requests.
	 */
	public void updateSetting(int settingType, int settingValue) {
		UpdateSettingTask task = new UpdateSettingTask(this, settingType, settingValue);
		task.execute(new Void[0]);
	}

	class UpdateSettingTask extends BaseApiTask {
		private int settingType;
		private int settingValue;

		@Override
		protected void onPostExecute(Object o) {
			onResult((ApiResult) o);
		}

		@Override
		protected Object doInBackground() {
			return sendSetting();
		}

		public UpdateSettingTask(Context context, int settingType, int settingValue) {
			super(context);
			this.settingType = settingType;
			this.settingValue = settingValue;
		}

		/**
		 * A null from parseResponse counts as success (type 0); any exception is printed and the
		 * method returns type 1.
		 */
		protected ApiResult sendSetting() {
			UserApi api = new UserApi(context);
			ApiResult result;
			try {
				result = parseResponse(api.setPushConfig(settingType, settingValue).toJSONObject());
				if (result == null) {
					result = ApiResult.of(0);
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ApiResult.of(1);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created once and reused by later tasks through the activity field.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(getString(R.string.http_requesting));
			}
			DialogUtils.showDialog(progressDialog);
		}

		@Override
		protected void onResult(ApiResult result) {
			super.onResult(result);
			DialogUtils.dismissDialog(progressDialog);
			PushConfig config = PushConfig.getInstance(context);
			// Only success saves the config; on failure the in-memory change is undone below
			// instead.
			if (result.type == 0) {
				config.save(context);
			} else {
				// request failed: revert the switch that was toggled
				switch (settingType) {
				case 5:
					// Negating works because onCheckedChanged stored the new value just before;
					// e.g. turning chat on sets type5Enabled to true, and a failed request flips
					// it back to false and unchecks the switch.
					config.type5Enabled = !config.type5Enabled;
					chatSwitch.setChecked(config.type5Enabled, false);
					break;
				case 1:
					config.type1Enabled = !config.type1Enabled;
					circleSwitch.setChecked(config.type1Enabled, false);
					break;
				case 4:
					config.type4Enabled = !config.type4Enabled;
					followSwitch.setChecked(config.type4Enabled, false);
					break;
				case 3:
					config.type3Enabled = !config.type3Enabled;
					hotSwitch.setChecked(config.type3Enabled, false);
					break;
				case 7:
					config.type7Enabled = !config.type7Enabled;
					notificationSwitch.setChecked(config.type7Enabled, false);
					break;
				case 2:
					config.type2Enabled = !config.type2Enabled;
					questionSwitch.setChecked(config.type2Enabled, false);
					break;
				case 6:
					config.type6Enabled = !config.type6Enabled;
					vibrateSwitch.setChecked(config.type6Enabled, false);
					break;
				default:
					break;
				}
				// Only type 1 shows the failure toast; other non-zero types are reverted without a
				// toast in this method.
				if (result.type == 1) {
					ToastHelper.showToast(context, R.string.http_setting_failed);
				}
			}
		}
	}
}
