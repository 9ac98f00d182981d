/*
 * Shows a full-screen hint in one of two styles, chosen by the "data_mode" extra. Mode 1, the
 * default, uses a red theme with an icon for a social app or a random icon. Any other mode uses a
 * blue theme with a messaging-app icon. applyIntent is run both from onCreate and from
 * onNewIntent, so an instance that is already running is restyled with the new extras. The OK
 * button and Back both finish the screen and start the home launcher. Leaving by any other route,
 * such as pressing Home, only finishes it.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.util.AppUtils;

import java.util.HashMap;

public class HintActivity extends BaseActivity {
    /**
     * These are the eight fallback drawables, picked by AppUtils.randomIndex over the array
     * length.
     */
    public static final int[] randomIcons = {
            R.drawable.hint_icon_ant, R.drawable.hint_icon_baby,
            R.drawable.hint_icon_bee, R.drawable.hint_icon_books,
            R.drawable.hint_icon_panda, R.drawable.hint_icon_panjiu,
            R.drawable.hint_icon_researcher, R.drawable.hint_icon_child
    };

    /**
     * Both maps are filled lazily on first use and are shared by every instance. They map a
     * package name to an Integer drawable id, and because they are raw types the lookups must
     * cast.
     */
    public static HashMap socialIcons;
    public static HashMap messagingIcons;

    View rootView;
    ImageView icon;
    ImageView badge;
    Button actionButton;

    public int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hint);
        rootView = findViewById(R.id.container);
        icon = (ImageView) findViewById(R.id.icon);
        badge = (ImageView) findViewById(R.id.logo);
        actionButton = (Button) findViewById(R.id.btn_ok);
        applyIntent(getIntent());
    }

    @Override
    protected void onUserLeaveHint() {
        // The screen finishes as soon as the user navigates away, so it does not linger in
        // recents.
        super.onUserLeaveHint();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and sends the user to the launcher instead of the previous activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            goHome();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        applyIntent(intent);
    }

    private void applyIntent(Intent intent) {
        if (intent == null) return;
        String appPackage = intent.getStringExtra("appPackage");
        // When "data_mode" is missing, the red hint style is used.
        mode = intent.getIntExtra("data_mode", 1);
        int iconRes;
        if (mode == 1) {
            // An empty package gives a random icon right away. Otherwise -1 marks that the package
            // still has to be looked up in the map.
            iconRes = TextUtils.isEmpty(appPackage) ? randomIcons[AppUtils
                    .randomIndex(randomIcons.length)] : -1;

            if (iconRes == -1) {
                if (socialIcons == null) {
                    socialIcons = new HashMap();
                    socialIcons.put("com.tencent.mm", R.drawable.hint_icon_wechat);
                    socialIcons.put("com.sina.weibo", R.drawable.hint_icon_weibo);
                    socialIcons.put("com.renren.mobile.android", R.drawable.hint_icon_renren);
                    socialIcons.put("com.renren.xiaonei.android", R.drawable.hint_icon_renren);
                }
                // For example, "com.sina.weibo" maps to the weibo hint icon, while an unmapped
                // package falls back to a random icon.
                iconRes = socialIcons.containsKey(appPackage) ? (Integer) socialIcons.get(appPackage) : randomIcons[AppUtils
                        .randomIndex(randomIcons.length)];
            }

            icon.setImageResource(iconRes);
            badge.setImageResource(R.drawable.hint_hint);
            rootView.setBackgroundColor(getResources().getColor(R.color.color_hint_background_red));
            actionButton.setBackgroundResource(R.drawable.ok_red_btn_bg);
            actionButton.setTextColor(getResources().getColor(R.color.color_hint_background_red));
        } else {
            // The unknown-message icon is kept when the package is empty or is not in the map.
            iconRes = R.drawable.hint_message_unknown;
            if (!TextUtils.isEmpty(appPackage)) {
                if (messagingIcons == null) {
                    messagingIcons = new HashMap();
                    messagingIcons.put("com.tencent.mobileqq", R.drawable.app_icon_qq);
                    messagingIcons.put("com.tencent.mm", R.drawable.app_icon_wechat);
                    messagingIcons.put("com.immomo.momo", R.drawable.app_icon_momo);
                    messagingIcons.put("com.sina.weibo", R.drawable.app_icon_weibo);
                    messagingIcons.put("com.renren.mobile.android", R.drawable.app_icon_renren);
					messagingIcons.put("com.renren.xiaonei.android", R.drawable.app_icon_renren);
                }

				iconRes = messagingIcons.containsKey(appPackage) ? (Integer) messagingIcons.get(appPackage)
                        : R.drawable.hint_message_unknown;
            }
            icon.setImageResource(iconRes);
            badge.setImageResource(R.drawable.hint_message);
            rootView.setBackgroundColor(getResources().getColor(R.color.color_hint_background_blue));
            actionButton.setBackgroundResource(R.drawable.ok_blue_btn_bg);
            actionButton.setTextColor(getResources().getColor(R.color.color_hint_background_blue));
        }
    }

    public void onBtnOk(View v) {
        goHome();
    }

    private void goHome() {
        // The activity finishes first. Launching home needs FLAG_ACTIVITY_NEW_TASK, and any launch
        // failure is only printed.
        finish();
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
