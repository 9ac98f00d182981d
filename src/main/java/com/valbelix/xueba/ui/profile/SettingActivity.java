/*
 * Account settings screen whose public methods taking a View open other screens (push settings,
 * blacklist, help, about, feedback), add launcher shortcuts or begin logout. Three methods take
 * part in logout: logout(View) shows a confirmation with SettingLogoutCallback, logout() runs
 * ClearLocalDataTask with SettingLogoutProgressCallback, and clearLocalData() clears WebView data,
 * push registration and the chat session, then sends a local LOGOUT broadcast and opens
 * LoginActivity. applyTheme maps the layout's views to theme attributes.
 */
package com.valbelix.xueba.ui.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;

import com.easemob.chat.EMChatManager;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.PushHelper;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.task.ClearLocalDataTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.login.LoginActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ShortcutUtils;
import com.umeng.fb.FeedbackAgent;

/**
 * 用户账户设置界面
 * 
 */
public class SettingActivity extends BaseBrightnessActivity {
	protected ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout resolves its attributes
        // against it.
        setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_setting);
		applyTheme();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 创建快捷方式
	 */
	public void todoShortcut(View view) {
		ShortcutUtils.addAppShortcut(this);
		ShortcutUtils.addStudyShortcut(this);
		ShortcutUtils.addTodoShortcut(this);
		ShortcutUtils.addQaShortcut(this);
		ToastHelper.show(this, R.string.toast_todo_shortcut);
	}

	/**
	 * 消息提醒设置
	 */
	public void messageSetting(View view) {
		startActivity(new Intent(this, PushSettingActivity.class));
	}

	public void blacklist(View view) {
		startActivity(new Intent(this, BlackListActivity.class));
	}

	/**
	 * 跳转到帮助页面
	 */
	public void gotoHelp(View view) {
		startActivity(new Intent(this, HelpActivity.class));
	}

	/**
	 * 跳转到关于页面
	 */
	public void gotoAbout(View view) {
		startActivity(new Intent(this, AboutActivity.class));
	}

	/**
	 * 提意见
	 */
	public void feedback(View view) {
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.setWelcomeInfo("童鞋你好，我是程序员哥哥，欢迎你留言反馈意见和建议~");
		agent.startFeedbackActivity();
	}

	/**
	 * 注销当前用户
	 */
	public void logout(View view) {
		// Only shows the confirmation dialog; SettingLogoutCallback receives the user's answer.
		DialogUtils.showTwoButtonHint(this, "退出登录", getString(R.string.btn_cancel), getString(R.string.app_name), "退出登录不会删除数据，下次登录依然可以使用",
				new SettingLogoutCallback(this));
	}

    /**
     * Separate from logout(View): it clears local data through ClearLocalDataTask, with
     * SettingLogoutProgressCallback receiving the task's callbacks.
     */
    public void logout() {
        ClearLocalDataTask clearDataTask = new ClearLocalDataTask(this);
        clearDataTask.setCallback(new SettingLogoutProgressCallback(this));
        clearDataTask.execute(new Void[0]);
    }

    public void clearLocalData() {
        // A throwaway WebView exists only to call clearCache(true), which also deletes the on-disk
        // cache shared by the app's WebViews, and clearHistory; the view is destroyed right after.
        WebView webview = new WebView(this);
        webview.clearCache(true);
        webview.clearHistory();
        webview.destroy();
        DialogUtils.dismissDialog(progressDialog);

        PushHelper.unregisterPush(this);

        EMChatManager.getInstance().logout();

		// Sent through LocalBroadcastManager, so only receivers registered with it inside this app
		// get the logout signal.
		Intent intent = new Intent("com.valbelix.xueba.action.br.LOGOUT");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Opens the login screen; this activity itself is not finished here.
        startActivity(new Intent(this, LoginActivity.class));
    }

	private void applyTheme() {
		// Each call binds a view id in activity_setting to a theme attribute, and build() yields
		// the applier kept in the inherited themeApplier field. A new item row needs its ids added
		// here to follow the theme.
		themeApplier = new ThemeBuilder(this)
				.backgroundColor(R.id.tt_title, R.attr.title_background_color)
				.backgroundColor(R.id.sv_root, R.attr.page_background_color)

		.backgroundDrawable(R.id.ll_item1, R.attr.item_background_drawable).backgroundDrawable(R.id.tv_item1, R.attr.item_background_color)
		.textColor(R.id.tv_item1, R.attr.item_text_color).backgroundColor(R.id.v_divide1, R.attr.dividing_line_color)

		.backgroundDrawable(R.id.tv_item2, R.attr.item_background_color).textColor(R.id.tv_item2, R.attr.item_text_color)
		.backgroundDrawable(R.id.ll_item2, R.attr.item_background_drawable)

		.backgroundDrawable(R.id.tv_item3, R.attr.item_background_color).textColor(R.id.tv_item3, R.attr.item_text_color)
		.backgroundColor(R.id.v_divide2, R.attr.dividing_line_color).backgroundDrawable(R.id.tv_item4, R.attr.item_background_color)
		.textColor(R.id.tv_item4, R.attr.item_text_color).backgroundDrawable(R.id.ll_item3, R.attr.item_background_drawable)
		.backgroundDrawable(R.id.tv_item6, R.attr.item_background_color).textColor(R.id.tv_item6, R.attr.item_text_color)
		.backgroundColor(R.id.v_divide4, R.attr.dividing_line_color).backgroundDrawable(R.id.tv_item7, R.attr.item_background_color)
		.textColor(R.id.tv_item7, R.attr.item_text_color).build();
	}
}
