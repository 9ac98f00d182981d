/*
 * Monitoring home screen. It has a summary header comparing today's monitored time with the daily
 * limit, two tabs over a ViewPager holding the day list and the week chart, and a title button for
 * settings. onResume recomputes the header from preferences and the cache DAO each time the screen
 * returns, then calls updateTabColors. updateTabColors also runs on every page change, using
 * currentPage set in onPageSelected, and colours the selected tab by the same limit test.
 * onDestroy reports the monitor settings to Analytics.
 */
package com.valbelix.xueba.ui.monitor;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.FragmentPageAdapter;
import com.valbelix.xueba.config.MonitorManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.theme.ThemeManager;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MonitorActivity extends BaseFragmentActivity
    implements ViewPager.OnPageChangeListener, View.OnClickListener {
    protected ViewPager viewPager;
    protected int currentPage;
    protected FragmentPageAdapter pagerAdapter;
    protected List pages = new ArrayList();
    private TitleView titleView;
    private View summaryView;
    private View radioOneView;
    private View radioTwoView;
    private TextView totalTimeText;
    private TextView limitText;
    private TextView timeLeftText;
    private TextView hintText;
    private TextView radioOneText;
    private TextView radioTwoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set after super.onCreate but before setContentView, so the inflated layout
        // picks up its attributes.
        setTheme(com.valbelix.xueba.config.ThemeManager.getInstance(this).getThemeResId());
        this.setContentView(R.layout.activity_monitor);
        // 初始化标题栏
        titleView = (TitleView) findViewById(R.id.title);
        titleView.setOnRightClickListener(new OpenSettingClickListener(this));
        // 初始化头部子标题栏
        summaryView = findViewById(R.id.item_monitor_linear);
        totalTimeText = (TextView) findViewById(R.id.item_monitor_total_time);
        limitText = (TextView) findViewById(R.id.item_monitor_time);
        timeLeftText = (TextView) findViewById(R.id.item_monitor_time_left);
        hintText = (TextView) findViewById(R.id.item_monitor_text_hint);
        radioOneText = (TextView) findViewById(R.id.item_monitor_text_one);
        radioTwoText = (TextView) findViewById(R.id.item_monitor_text_two);
        // 初始化ViewPager与其Adapter
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Page order matters: index 0 is the day list and index 1 the week chart, matching the tab
        // clicks in onClick and the cases in updateTabColors.
        pages.add(new FragmentPageAdapter.PageInfo(FragmentAllDayList.class, null, null));
        pages.add(new FragmentPageAdapter.PageInfo(FragmentAllDayWeek.class, null, null));
        pagerAdapter = new FragmentPageAdapter(this,
                getSupportFragmentManager(), pages);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        radioOneView = findViewById(R.id.item_monitor_radio_one);
        radioTwoView = findViewById(R.id.item_monitor_radio_two);
        radioOneView.setOnClickListener(this);
        radioTwoView.setOnClickListener(this);
        summaryView.setOnClickListener(this);
        applyThemeAttrs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean monitorOn;
        // KITKAT_WATCH is API 20, so on API 21 and later the switch reads as off when unset, and
        // below that as on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            // android 5.0以上默认关闭监督
            monitorOn  = PreferenceHelper.getInstance(this)
                    .getBoolean("boolean_monitor_on", false);
        } else {
            monitorOn  = PreferenceHelper.getInstance(this)
                    .getBoolean("boolean_monitor_on", true);
        }
        if (monitorOn) {
            // The day start is passed in seconds, matching the cache DAO calls in the fragments.
            int time = (int) (TimeUtil.todayStartMillis() / 1000);
            int timeTotal = DaoProvider.getCacheDao(this).getDurationSince(time);
            // The daily limit defaults to 3600 seconds when the preference is unset.
            int monitorTime = PreferenceHelper.getInstance(this)
                    .getInt("int_monitor_time", 3600);
            // Math.abs makes timeLeftText show the gap in either direction. With a 3600 s limit,
            // both 3000 s used and 4200 s used show 600 s, and the colour and hint below tell
            // which case applies.
            int timeLeft = Math.abs(monitorTime - timeTotal);
            totalTimeText.setText(TimeUtil.formatDuration(
                            getString(R.string.monitor_time_left), timeTotal));
            limitText.setText(TimeUtil.formatDuration(
                            getString(R.string.monitor_time_exceed), monitorTime));
            timeLeftText.setText(TimeUtil.formatDuration(
                            getString(R.string.monitor_time), timeLeft));

            logger.log("timeTotal=" + timeTotal + ", monitorTime=" + monitorTime);

            // Only usage strictly above the limit counts as exceeded; usage equal to the limit
            // stays green.
            if (timeTotal > monitorTime) {
                titleView.setBackgroundColor(
                    getResources().getColor(R.color.bg_color_red));
                summaryView.setBackgroundColor(
                        getResources().getColor(R.color.bg_color_red));
                hintText.setText(R.string.monitor_time_hint_exceed);
            } else {
                titleView.setBackgroundColor(
                    getResources().getColor(R.color.bg_color_green_1));
                summaryView.setBackgroundColor(
                        getResources().getColor(R.color.bg_color_green_1));
                hintText.setText(R.string.monitor_time_hint_left);
            }
        } else {
            // With monitoring off, the header stays green and all three times show placeholders.
            titleView.setBackgroundColor(
                    getResources().getColor(R.color.bg_color_green_1));
            summaryView.setBackgroundColor(
                    getResources().getColor(R.color.bg_color_green_1));
            hintText.setText(R.string.monitor_off);
            totalTimeText.setText("--:--");
            limitText.setText("--:--");
            timeLeftText.setText("--:--");
        }
        updateTabColors();
    }

    /**
     * Colours the selected tab red when today's limit is exceeded and green otherwise, and gives
     * the other tab the theme's item_home_menu_text_color. It queries the cache DAO and
     * preferences itself instead of reusing the values from onResume.
     */
    private void updateTabColors() {
        // 更新tab文字颜色
        boolean exceed = false;
        // The preference defaults to off on API 21+ and to on below, as in onResume.
        if (PreferenceHelper.getInstance(this).getBoolean("boolean_monitor_on",
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)) {
            int time = (int) (TimeUtil.todayStartMillis() / 1000);
            int timeTotal = DaoProvider.getCacheDao(this).getDurationSince(time);
            int monitorTime = PreferenceHelper.getInstance(this)
                    .getInt("int_monitor_time", 3600);
            if (timeTotal > monitorTime) {
                exceed = true;
            }
        }
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.item_home_menu_text_color,
                typedValue, true);
        // currentPage is 0 until a page is selected, so the first tab is highlighted at start; any
        // value other than 0 or 1 leaves both colours unchanged.
        switch (currentPage) {
        case 0:
            if (exceed) {
                radioOneText.setTextColor(getResources().getColor(R.color.bg_color_red));
            } else {
                radioOneText.setTextColor(getResources().getColor(R.color.bg_color_green_1));
            }
            radioTwoText.setTextColor(typedValue.data);
            break;
        case 1:
            radioOneText.setTextColor(typedValue.data);
            if (exceed) {
                radioTwoText.setTextColor(getResources().getColor(R.color.bg_color_red));
            } else {
                radioTwoText.setTextColor(getResources().getColor(R.color.bg_color_green_1));
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HashMap<String, String> map = new HashMap<String, String>();
        // 是否开启
        map.put("开关", PreferenceHelper.getInstance(this)
                        .getBoolean("boolean_monitor_on", Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) ? "开" : "关");
        // 时间
        int time = MonitorManager.getInstance(this).monitorDuration / 60;
        String timeStr = String.valueOf(time / 60) + ":"
                + String.valueOf((time % 60) / 10);
        map.put("时间", timeStr);
        // 处理方式
        int exceedTime = MonitorManager.getInstance(this).exceedMode;
        // Only modes 1, 2 and 3 add the 超时处理 entry; any other value leaves it out of the event.
        if (exceedTime == 1) {
            map.put("超时处理", getString(R.string.item_monitor_time_exceed_one));
        } else if (exceedTime == 2) {
            map.put("超时处理", getString(R.string.item_monitor_time_exceed_more));
        } else if (exceedTime == 3) {
            map.put("超时处理", getString(R.string.item_monitor_time_exceed_prevent));
        }
        Analytics.logEvent(this, "quantian_jiandu", map);
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
        // The summary header opens MonitorSettingActivity. The two tab views switch pages, and the
        // tab colours then follow through onPageSelected.
        case R.id.item_monitor_linear:
            intent = new Intent(this, MonitorSettingActivity.class);
            startActivity(intent);
            break;
        case R.id.item_monitor_radio_one:
            viewPager.setCurrentItem(0);
            break;
        case R.id.item_monitor_radio_two:
            viewPager.setCurrentItem(1);
            break;
        }
    }

    // ViewPager状态改变监听事件
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The page is stored before recolouring because updateTabColors picks its case from
        // currentPage.
        this.currentPage = position;
        updateTabColors();
    }

    private void applyThemeAttrs() {
        // Sets the page background and divider colours from theme attributes.
        themeApplier = new ThemeManager.ThemeBuilder(this).backgroundColor(R.id.root,
                R.attr.page_background_color).backgroundColor(R.id.divide,
                R.attr.dividing_line_color).build();

    }

}
