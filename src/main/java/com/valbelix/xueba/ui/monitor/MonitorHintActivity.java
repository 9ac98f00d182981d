/*
 * Full-screen prompt shown when today's monitored time reaches the limit. refreshHint runs on
 * creation and on every new intent, so a reused instance recomputes its message. The back key is
 * swallowed, leaving the exit and continue texts as the ways out. Continue either clears
 * MonitorManager's app switch or records the current time as the last check, depending on the
 * int_monitor_exceed preference.
 */
package com.valbelix.xueba.ui.monitor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.MonitorManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.util.AppMonitor;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.view.imageview.CoverImageView;

import java.util.HashMap;

/**
 * 到时间了
 */
public class MonitorHintActivity extends BaseFragmentActivity
    implements View.OnClickListener {
    private TextView hintText;
    private TextView exitText;
    private TextView continueText;
    private ImageView clockImage;
    private CoverImageView backgroundImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_monitor_hint);

        // 初始化控件
        hintText = (TextView) findViewById(R.id.item_monitor_text_hint);
        exitText = (TextView) findViewById(R.id.item_monitor_text_exit);
        continueText = (TextView) findViewById(R.id.item_monitor_text_continue);
        clockImage = (ImageView) findViewById(R.id.digital_clock);
        backgroundImage = (CoverImageView) findViewById(R.id.bg_image_view);
        exitText.setOnClickListener(this);
        continueText.setOnClickListener(this);
        refreshHint();
        // -1 is MATCH_PARENT, so the window fills the screen in both directions.
        getWindow().setLayout(-1, -1);
        // 背景图片
        Bitmap bitmap = CircleIcons.getMyStyleBackground(this, true);
        // The background is replaced only when a bitmap is returned; otherwise the layout's own
        // background stays.
        if (bitmap != null) {
            backgroundImage.setImageBitmap(bitmap);
            backgroundImage.setDrawCoverColor(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refreshHint();
    }

    private void refreshHint() {
        // Exceed mode 3 hides continue, so only exit remains; the default of 4 when the preference
        // is unset keeps continue visible.
        if (PreferenceHelper.getInstance(this).getInt(
                "int_monitor_exceed", 4) == 3) {
            continueText.setVisibility(View.GONE);
        } else {
            continueText.setVisibility(View.VISIBLE);
        }
        int time = (int) (TimeUtil.todayStartMillis() / 1000);
        int totalTime = DaoProvider.getCacheDao(this).getDurationSince(time);
        int timeLine = PreferenceHelper.getInstance(this).getInt(
                "int_monitor_time", 3600) ;
        // 什么时候到时间了
        HashMap<String, String> map = new HashMap<String, String>();
        // A 60-second margin separates the two messages. With a 3600 s limit, 3650 s used shows
        // the limit-reached text, while 3700 s shows "exceeded by" 100 s.
        if (totalTime - timeLine > 60) {
            clockImage.setImageResource(R.drawable.ic_monitor_time_exceed);
            hintText.setText("超过限时" + TimeUtil.formatDurationShort(totalTime - timeLine));
            map.put("name", "超时");
        } else {
            clockImage.setImageResource(R.drawable.ic_monitor_time_on);
            hintText.setText("限时"
                    + TimeUtil.formatDurationShort(timeLine)
                    + "，已到时");
            map.put("name", "到时间了");
        }
        // An event is logged on every refresh, and its name entry records which message was shown.
        Analytics.logEvent(this, "quantian_exceed", map);
    }

    /**
     * 禁止返回
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key so it cannot close the prompt; all other keys get
        // the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.item_monitor_text_continue:
            // Mode 2 clears the app switch. Every other mode stores the current time both under
            // long_time_monitor_check and in lastCheckTime, each from its own currentTimeMillis
            // call. Either way the prompt then finishes.
            if (PreferenceHelper.getInstance(this).getInt(
                    "int_monitor_exceed", 4) == 2) {
                MonitorManager.getInstance(this).clearAppSwitch();
            } else {
                PreferenceHelper.getInstance(this).putLong(
                        "long_time_monitor_check", System.currentTimeMillis());
                MonitorManager.getInstance(this).lastCheckTime =
                        System.currentTimeMillis();
            }
            finish();
            break;
        case R.id.item_monitor_text_exit:
            // Exit sends the user to the home screen through AppMonitor.goHome and then closes the
            // prompt.
            AppMonitor.goHome(this);
            finish();
            break;
        }
    }

}
