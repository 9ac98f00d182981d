/*
 * Hosts two FragmentFollower pages in a ViewPager, friends at index 0 and followers at index 1,
 * with a tab above for each. onCreate sends the user to the splash screen unless the app status is
 * 1. It then reads an optional deep link that picks the start page, and finishes when there is no
 * valid session. Tab labels start with counts from the cached account. The fragments later replace
 * them through updateCounts, which also saves the counts on the account. finish is overridden so
 * that a screen opened from a link, with the main screen not active, opens the splash screen on
 * closing.
 */
package com.valbelix.xueba.ui.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.FragmentPageAdapter;
import com.valbelix.xueba.adapter.FragmentPageAdapter.PageInfo;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.ui.SplashActivity;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.List;

public class FriendActivity extends BaseFragmentActivity implements
        OnPageChangeListener, OnClickListener {

    protected TitleView titleView;
    protected ViewPager viewPager;
    protected FragmentPageAdapter pageAdapter;
    protected TextView friendTab;
    protected TextView followerTab;

    /**
     * Page order here must match the index checks in onClick and highlightTab.
     */
    protected List<PageInfo> pages = new ArrayList<PageInfo>();
    protected int startPage = 0;
    /**
     * Set when the activity is opened through its custom scheme; finish reads it.
     */
    protected boolean launchedByUri = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // any status other than 1 sends the user through the splash screen
        int status = AppStatus.getStatus(this);
        if (status != 1) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            // parseIntent has not run yet, so launchedByUri is still false and the finish override
            // does not start a second splash screen.
            finish();
            return;
        }

        parseIntent();
        // Without a valid session the activity closes before inflating anything; if it was opened
        // by link and the main screen is not active, finish still opens the splash screen.
        if (!AccountManager.getInstance(this).isSessionValid()) {
            finish();
        } else {
            setTheme(ThemeManager.getInstance(this).getThemeResId());
            setContentView(R.layout.activity_friend);
            titleView = (TitleView) findViewById(R.id.title);
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            friendTab = (TextView) findViewById(R.id.user_friend);
            followerTab = (TextView) findViewById(R.id.user_follower);
            friendTab.setOnClickListener(this);
            followerTab.setOnClickListener(this);

            // Both pages use FragmentFollower and differ only by the mode argument: 2 lists
            // friends, 1 lists followers.
            Bundle bundleFriend = new Bundle();
            bundleFriend.putInt("mode", 2);
            Bundle bundleFollower = new Bundle();
            bundleFollower.putInt("mode", 1);
            pages.add(new PageInfo(FragmentFollower.class, bundleFriend, ""));
            pages.add(new PageInfo(FragmentFollower.class, bundleFollower, ""));

            pageAdapter = new FragmentPageAdapter(this, getSupportFragmentManager(), pages);
            viewPager.setAdapter(pageAdapter);
            viewPager.setOnPageChangeListener(this);
            // Setting item 0 on a fresh pager reports no page change, so the tab colours are also
            // set directly here.
            viewPager.setCurrentItem(startPage);
            highlightTab(startPage);

            titleView.rightText.setOnClickListener(new AddFriendClickListener(this));

            // Counts start from the cached account, or 0 without one, until a fragment's load
            // calls updateCounts with fresh totals.
            User account = AccountManager.getInstance(this).getUser();
            if (account != null) {
                updateCounts(account.friendNum, account.followerNum);
            } else {
                updateCounts(0, 0);
            }
            applyTheme();
        }
    }

    private void parseIntent() {
        Intent intent = getIntent();
        // Only intents with the custom scheme and data are handled; anything else leaves startPage
        // at 0 and launchedByUri false.
        if (intent == null || !"valbelix".equals(intent.getScheme())) {
            return;
        }
        final Uri data = intent.getData();
        if (data == null) {
            return;
        }
        String uri = data.toString();
        // A path that matches neither keeps page 0 but still marks the launch as coming from a
        // link.
        if ("valbelix://app.example/user/friend".equals(uri)) {
            startPage = 0;
        } else if ("valbelix://app.example/user/follower".equals(uri)) {
            startPage = 1;
        }
        launchedByUri = true;
    }

    @Override
    public void finish() {
        // When MainActivity.active is false, no main screen is open to fall back to, so the splash
        // screen is started before closing.
        if (!MainActivity.active && launchedByUri) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_follower:
                viewPager.setCurrentItem(1);
                break;
            case R.id.user_friend:
                viewPager.setCurrentItem(0);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int pos) {
        highlightTab(pos);
    }

    public void highlightTab(int index) {
        // The selected tab is drawn in a fixed red and the other in the theme's item text colour;
        // any index other than 0 counts as the follower tab.
        if (index == 0) {
            friendTab.setTextColor(getResources().getColor(R.color.bg_color_red));
            TypedValue value = new TypedValue();
            getTheme().resolveAttribute(R.attr.item_text_color, value, true);
            followerTab.setTextColor(value.data);
        } else {
            TypedValue value = new TypedValue();
            getTheme().resolveAttribute(R.attr.item_text_color, value, true);
            friendTab.setTextColor(value.data);
            followerTab.setTextColor(getResources().getColor(R.color.bg_color_red));
        }
    }

    /**
     * A negative count leaves that tab alone: updateCounts(-1, 37) sets only the follower label,
     * using the formatted 37. The account is saved whenever it exists, even when neither count
     * changed.
     */
    public void updateCounts(int friendCount, int followerCount) {
        User userAccount = AccountManager.getInstance(this).getUser();
        if (friendCount >= 0) {
            if (userAccount != null) {
                userAccount.friendNum = friendCount;
            }
            friendTab.setText(String.format("关注(%s)", StringUtils.formatCount(friendCount)));
        }
        if (followerCount >= 0) {
            if (userAccount != null) {
                userAccount.followerNum = followerCount;
            }
            followerTab.setText(String.format("粉丝(%s)", StringUtils.formatCount(followerCount)));
        }
        if (userAccount != null) {
            userAccount.saveLocally(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void applyTheme() {
        themeApplier = new ThemeBuilder(this)
                .backgroundColor(R.id.title, R.attr.title_background_color)
                .backgroundColor(R.id.v_divide1, R.attr.dividing_line_color)
                .backgroundColor(R.id.ll_count_bg, R.attr.item_message_post_background)
                .build();
    }
}
