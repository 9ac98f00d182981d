/*
 * Hosts the five-tab main screen and runs the startup work around it. onCreate fills the tab title
 * and flag arrays, builds the FragmentSwitcher and registers a local broadcast receiver. It then
 * calls initialize, which refreshes badges, follows deep links, shows pending push and chat
 * notices and starts background fetches; onNewIntent reruns initialize with the new intent. Tab
 * badges and red dots come from preference flags and message counts, and selectTab clears a tab's
 * flag when that tab is opened. A handler message posted one second after creation counts launches
 * toward the rating dialog, and the VIP expiry and usage-access prompts are remembered in
 * preference flags so this code does not repeat them.
 */
package com.valbelix.xueba.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.AppStatusChecker;
import com.valbelix.xueba.config.MessageCountManager;
import com.valbelix.xueba.config.PushHelper;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.BindingApp;
import com.valbelix.xueba.entity.NoticeMessage;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.util.UsageAccessUtil;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.service.MonitorService;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.ui.chat.ChatActivity;
import com.valbelix.xueba.ui.chat.EaseMobHelper;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 主界面
 */
public class MainActivity extends BaseFragmentActivity implements Handler.Callback {

    /**
     * Sub-tab hint for the message tab: handleDeepLink sets it to 1, 2 or 3 before selecting tab
     * 3, and nothing in this class reads it back.
     */
    public static int deepLinkTab = 0;
    /**
     * True from onCreate until onDestroy; because it is static, it reflects whichever instance
     * last ran either callback.
     */
    public static boolean active = false;

    /**
     * Created and registered in onCreate and released in onDestroy.
     */
    private LocalActionReceiver receiver5;

    protected com.valbelix.xueba.config.FragmentSwitcher tabHelper;
    /**
     * Indexed 0 to 4 in tab order; selectTab marks the current tab through the selected state of
     * these titles, so each index must match the id passed to tabHelper.addTab.
     */
    protected TextView tabTitles[] = new TextView[5];
    /**
     * Red-dot indicators; the refresh methods only toggle indexes 1, 2 and 4.
     */
    protected ImageView tabFlags[] = new ImageView[5];
    /**
     * Shows the combined unread chat and non-follow count written by refreshChatBadge.
     */
    protected TextView circleBadge;
    /**
     * Shows the follow count written by refreshMoreBadge.
     */
    protected TextView questionBadge;
    /**
     * -1 means no tab has been selected yet, so the first selectTab call skips deselecting a title
     * and always switches fragments.
     */
    protected int currentTab = -1;

    /**
     * Kept so fetchHotFeed does not start a second fetch while one is still running.
     */
    protected com.valbelix.xueba.task.HotPhotoTask hotFeedTask;
    /**
     * Created with this activity as its callback, so messages without a Runnable land in
     * handleMessage.
     */
    protected Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        //初始化ShareSDK
        ShareSDK.initSDK(this);
        handler = new Handler(this);

        // setTheme comes before setContentView so the inflated layout resolves this theme's
        // attributes.
        setTheme(ThemeManager.getInstance(this).getThemeResId());

        setContentView(R.layout.activity_main);

        //设置标签文字引用和提示图标引用
        tabTitles[0] = (TextView) findViewById(R.id.tab_home_string);
        tabTitles[1] = (TextView) findViewById(R.id.tab_data_string);
        tabTitles[2] = (TextView) findViewById(R.id.tab_circle_string);
        tabTitles[3] = (TextView) findViewById(R.id.tab_dashboard_string);
        tabTitles[4] = (TextView) findViewById(R.id.tab_more_string);
        tabFlags[0] = (ImageView) findViewById(R.id.tab_home_flag);
        tabFlags[1] = (ImageView) findViewById(R.id.tab_data_flag);
        tabFlags[2] = (ImageView) findViewById(R.id.tab_circle_flag);
        tabFlags[3] = (ImageView) findViewById(R.id.tab_dashboard_flag);
        tabFlags[4] = (ImageView) findViewById(R.id.tab_more_flag);
        circleBadge = (TextView) findViewById(R.id.msg_text_circle);
        questionBadge = (TextView) findViewById(R.id.msg_text_question);

        // The view arrays must already be filled here: setupTabs ends with selectTab(0), which
        // sets tabTitles[0] selected, and the later refresh calls touch tabFlags and both badges.
        tabHelper = new com.valbelix.xueba.config.FragmentSwitcher(this, getSupportFragmentManager(), R.id.real_tabcontent);
        setupTabs();
        // register ignores a second call, and onDestroy undoes it through unregister.
        receiver5 = new LocalActionReceiver();
        receiver5.register();

        // initialize also runs from onNewIntent, so everything it starts can be triggered more
        // than once per activity.
        initialize();
        com.valbelix.xueba.task.PushConfigTask.fetchPushConfigIfNeeded(this);
        EMChat.getInstance().setAppInited();

        com.valbelix.xueba.ui.chat.EaseMobHelper.loginAndSync(this);
        checkDetectGuide();
        fetchDownloadConfig();

        //延迟检查应用使用次数，达到次数后弹出评价对话框
        handler.sendEmptyMessageDelayed(0, 1000);
        //检查当前VIP到期时间，并弹出提示框。
        checkVipExpiry();

        setupThemeAttrs();
        UpdateDataService.startRecordUpdate(this);
        // Runs MainRefreshTask half a second after creation on the main looper.
        new Handler().postDelayed(new MainRefreshTask(this), 500);
    }

    //检查VIP到期时间，到期前7天显示弹框，3天前显示弹框，以及没有续费时弹框。
    public void checkVipExpiry() {
        // Only logged-in users whose user object has a vip entry are checked.
        if (!AccountManager.getInstance(this).isSessionValid()) {
            return;
        }
        User user = AccountManager.getInstance(this).getUser();
        if (user.vip == null) {
            return;
        }
        // The stored expiry is compared against seconds since the epoch, so it is kept in seconds;
        // the default 0 means no expiry is known and nothing is shown.
        long vipTime = com.valbelix.lib.util.PreferenceHelper.getInstance(this).getLong("vip_expire_time", 0L);
        if (vipTime != 0) {
            long nowTime = System.currentTimeMillis() / 1000;
            // Checks run from the nearest deadline outward and each branch returns, so at most one
            // dialog appears per call. Example: with vipTime = now + 5 days (432000 s), the 3-day
            // test fails because now + 259200 is below it, and the 7-day test passes because now +
            // 604800 exceeds it, so the week hint is shown.
            if (nowTime > vipTime) {
                // Each stage has its own flag, set before its dialog is shown, so the expired,
                // 3-day and 7-day messages can each appear once.
                if (com.valbelix.lib.util.PreferenceHelper.getInstance(this).getBoolean("vip_expire_hint", false)) {
                    return;
                }
                com.valbelix.lib.util.PreferenceHelper.getInstance(this).putBoolean("vip_expire_hint", true);
                showHintDialog("您的会员已到期，请续费哦~");
                return;
            }
            if (nowTime + 24 * 60 * 60 * 3 > vipTime) {
                if (com.valbelix.lib.util.PreferenceHelper.getInstance(this).getBoolean("vip_3days_hint", false)) {
                    return;
                }
                com.valbelix.lib.util.PreferenceHelper.getInstance(this).putBoolean("vip_3days_hint", true);
                String str = String.format("尊敬的会员大人，您的会员将于%s到期，请续费哦~", user.vip.expireDate);
                SpannableString hint = new SpannableString(str);
                // The red span covers the fixed character offsets 14 to 25 of the formatted
                // string, whatever the length of expireDate.
                hint.setSpan(new ForegroundColorSpan(0xFFFF0000), 14, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                showHintDialog(hint);
                return;
            }
            if (nowTime + 24 * 60 * 60 * 7 > vipTime) {
                if (com.valbelix.lib.util.PreferenceHelper.getInstance(this).getBoolean("vip_week_hint", false)) {
                    return;
                }
                com.valbelix.lib.util.PreferenceHelper.getInstance(this).putBoolean("vip_week_hint", true);
                String str = String.format("尊敬的会员大人，您的会员将于%s到期，请续费哦~", user.vip.expireDate);
                SpannableString hint = new SpannableString(str);
                hint.setSpan(new ForegroundColorSpan(0xFFFF0000), 14, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                showHintDialog(hint);
                return;
            }
        }
    }

    public void showHintDialog(CharSequence msg) {
        // Builds the dialog from a custom layout; cancel goes to MainDismissListener and ok to
        // MainAlipayListener, and both listeners receive the dialog instance.
        final Dialog dialog = new Dialog(this, R.style.dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_xufei_hit, null);
        TextView text1 = (TextView) view.findViewById(R.id.dialog_textview1);
        text1.setText(msg);
        dialog.setContentView(view);
        view.findViewById(R.id.dialog_btn_cancel).setOnClickListener(new MainDismissListener(this, dialog));
        View ok = view.findViewById(R.id.dialog_btn_ok);
        MainAlipayListener alipayListener = new MainAlipayListener(this, dialog);
        ok.setOnClickListener(alipayListener);

        Window dialogWindow = dialog.getWindow();
        // ColorDrawable(0) is fully transparent and replaces the window's default background.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // Width is 7/8 of the screen width, for example 945 px on a screen 1080 px wide.
        p.width = ToastHelper.getScreenWidth(this) * 7 / 8;
        dialogWindow.setAttributes(p);

        dialog.show();
    }

    private void setupTabs() {
        // These indexes are the ids that selectTab and onClick pass on to setCurrentTabById; index
        // 3 is the tab that deep links open.
        tabHelper.addTab(0, "tab1",
                FragmentTabHome.class, null);
        tabHelper.addTab(1, "tab2",
                FragmentTabExplore.class, null);
        tabHelper.addTab(2, "tab3",
                FragmentTabForum.class, null);
        tabHelper.addTab(3, "tab4",
                FragmentTabMessage.class, null);
        tabHelper.addTab(4, "tab5",
                FragmentTabProfile.class, null);
        // Shows the home tab first; because currentTab is still -1, this switches the fragment
        // rather than calling onTabChanged.
        selectTab(0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Counts launches. The default 1 is incremented and stored on each call below 5, so calls
        // that read 1, 2, 3 and 4 store 2 through 5, and the fifth call reaches the judge dialog.
        // After that the count stays at 5 and app_judge_flag alone decides whether the dialog
        // appears.
        int useTime = com.valbelix.lib.util.PreferenceHelper.getInstance(this).getInt("app_use_time", 1);
        if (useTime >= 5) {
            if (!com.valbelix.lib.util.PreferenceHelper.getInstance(this).getBoolean("app_judge_flag", false)) {
                showJudgeDialog();
            }
        } else {
            com.valbelix.lib.util.PreferenceHelper.getInstance(this).putInt("app_use_time", ++useTime);
        }
        // Returning false lets the Handler's own handleMessage run as well, which does nothing for
        // a plain Handler.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // setIntent replaces the stored intent so that handleDeepLink, which reads getIntent,
            // sees the new link.
            this.setIntent(intent);
            initialize();
        }
        // Each new intent also posts the launch-count message, so bringing the activity back
        // counts as another use.
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    private void showJudgeDialog() {
        if (!isFinishing()) {
            // The flag is stored before the dialog is shown, so the question is asked only once
            // even if it is dismissed without an answer.
            com.valbelix.lib.util.PreferenceHelper.getInstance(this).putBoolean("app_judge_flag", true);
            DialogUtils.showImageDialog(
                    this,
                    R.drawable.ic_dialog_judge_1,
                    "喜欢我要当学霸吗？",
                    "喜欢",
                    "不喜欢",
                    new MainActionCallback(this));
        }
    }

    /**
     * Asks for a market rating; the user's answer is handled by MainMarketCallback.
     */
    final void showRateDialog() {
        DialogUtils.showImageDialog(
                this,
                R.drawable.ic_dialog_judge_2,
                "给我们一个好评，鼓励我们做得更好吧！",
                "好哒",
                "不了",
                new MainMarketCallback(this));
    }

    /**
     * Asks for feedback; the user's answer is handled by MainFeedbackCallback.
     */
    final void showSuggestDialog() {
        DialogUtils.showImageDialog(
                this,
                R.drawable.ic_dialog_judge_3,
                "给我们提提建议，督促我们做得更好吧！",
                "好哒",
                "不了",
                new MainFeedbackCallback(this));
    }

    final void showBindingDialog() {
        // Three gates come before the dialog: show_binding_app_home must be true, the activity
        // must not be finishing, and show_binding_app must still be false. Then the record
        // returned by BindingApp.findFirstPic2 is shown, and a null result shows nothing.
        if (!com.valbelix.lib.util.PreferenceHelper.getInstance(this).getBoolean("show_binding_app_home", false)) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        if (com.valbelix.lib.util.PreferenceHelper.getInstance(this).getBoolean("show_binding_app", false)) {
            return;
        }
        BindingApp bindingApp = BindingApp.findFirstPic2(this);
        if (bindingApp == null) {
            return;
        }
        DialogUtils.showHomeAdDialog(this, bindingApp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs in to chat again on every resume, passing null as the second argument.
        EaseMobHelper.loginEaseMob(this, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering happens after super.onDestroy; unregister returns early if register never
        // ran.
        receiver5.unregister();
        active = false;
    }

    /**
     * Runs at creation and again for every new intent, so it redraws badges, rechecks the deep
     * link and restarts the fetches each time.
     */
    private void initialize() {
        log.info("==============MainActivity init===============");
        refreshBadges();
        //处理深度链接
        handleDeepLink();
        // Android 5.0以下使用监听服务检测当前应用
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            //开启监听服务
            MonitorService.requestStart(this);
        }
        //拉取最热图片数据
        fetchHotFeed();
        com.valbelix.xueba.task.ExploreItemsTask.refresh(this, false);
        //获取用户信息
        syncUserInfo();
        refresh();
        //先检查本地推送消息
        String noticeMessageJSON = com.valbelix.lib.util.PreferenceHelper.getInstance(this).getString("push_message", null);
        // Parse failures are caught and printed, so malformed stored push JSON does not stop the
        // rest of initialize.
        if (!TextUtils.isEmpty(noticeMessageJSON)) {
            try {
                JSONObject o = new JSONObject(noticeMessageJSON);
                NoticeMessage noticeMessage = new NoticeMessage(o);
                com.valbelix.xueba.util.NotificationHelper.showPushMessage(this, noticeMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //检查本地聊天推送消息
        String chatMessageID = com.valbelix.lib.util.PreferenceHelper.getInstance(this).getString("push_message_chat", null);
        if (!TextUtils.isEmpty(chatMessageID)) {
            // The stored chat message id is cleared before the lookup, so a later initialize does
            // not show the same message again; a message that cannot be found shows nothing.
            com.valbelix.lib.util.PreferenceHelper.getInstance(this).putString("push_message_chat", null);
            EMMessage message = EMChatManager.getInstance().getMessage(chatMessageID);
            if (message != null) {
                com.valbelix.xueba.util.NotificationHelper.showNoteMessage(this, message);
            }
        }
        // The package check and the installed-app report run on every initialize, including the
        // runs from onNewIntent.
        AppStatusChecker.getInstance(this).checkPackages(true);
        AppStatusChecker.getInstance(this).reportInstalledApps();
        com.valbelix.xueba.request.task.VipEmotionTask.requestIfStale(this, false);
    }

    public void handleDeepLink() {
        // Any status other than 1 sends the user to the splash screen and closes this activity.
        // Links are only followed with a valid session and the "valbelix" scheme.
        if (AppStatus.getStatus(this) == 1) {
            if (AccountManager.getInstance(this).isSessionValid()) {
                Intent intent = getIntent();
                if (intent == null) {
                    return;
                }
                String scheme = intent.getScheme();
                if (!"valbelix".equals(scheme)) {
                    return;
                }
                Uri uri = intent.getData();
                if (uri == null) {
                    return;
                }
                String link = uri.toString();
                log.e(link);
                // Prefixes are tested in order. Forum, photo, chat list, system and chat detail
                // links all open tab 3, with deepLinkTab set to 1, 2, 3, 3 and 3, and a chat
                // detail link also opens ChatActivity with the same URI. Links that match no
                // prefix change nothing. The session was already checked above, which matches the
                // login rule onClick applies to tab 3.
                if (link.startsWith("valbelix://app.example/forum/message")) {
                    deepLinkTab = 1;
                    this.selectTab(3);
                } else if (link.startsWith("valbelix://app.example/photo/message")) {
                    deepLinkTab = 2;
                    this.selectTab(3);
                } else if (link.startsWith("valbelix://app.example/chat/list")) {
                    deepLinkTab = 3;
                    this.selectTab(3);
                } else if (link.startsWith("valbelix://app.example/system/message")) {
                    deepLinkTab = 3;
                    this.selectTab(3);
                } else if (link.startsWith("valbelix://app.example/chat/detail")) {
                    deepLinkTab = 3;
                    this.selectTab(3);
                    Intent intent2 = new Intent(this, ChatActivity.class);
                    intent2.setData(uri);
                    startActivity(intent2);
                }
            }
        } else {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
    }

    private void refresh() {
        // Runs in order: feedback sync, the update check (which one channel skips), three
        // UpdateDataService jobs, then push registration.
        FeedbackAgent fb = new FeedbackAgent(this);
        fb.sync();
        checkUpdate();
        UpdateDataService.startUseDaysUpdate(this);
        UpdateDataService.startDailyUpdate(this);
        UpdateDataService.startMsgCountUpdate(this);
        PushHelper.registerPush(this);
    }

    public void onClick(View v) {
        // Tabs 3 and 4 need a valid session and otherwise show the login hint; each branch logs
        // its analytics event whether or not the tab actually opened.
        switch (v.getId()) {
            case R.id.tab_home:
                selectTab(0);
                com.valbelix.lib.util.Analytics.onEvent(this, "tab_checked_xueba");
                break;
            case R.id.tab_data:
                selectTab(1);
                com.valbelix.lib.util.Analytics.onEvent(this, "tab_checked_knowledge");
                break;
            case R.id.tab_circle:
                selectTab(2);
                com.valbelix.lib.util.Analytics.onEvent(this, "tab_checked_forum");
                break;
            case R.id.tab_dashboard:
                if (AccountManager.getInstance(this).isSessionValid()) {
                    selectTab(3);
                } else {
                    DialogUtils.showLoginHint(this);
                }
                com.valbelix.lib.util.Analytics.onEvent(this, "tab_checked_message");
                break;
            case R.id.tab_more:
                if (AccountManager.getInstance(this).isSessionValid()) {
                    selectTab(4);
                } else {
                    DialogUtils.showLoginHint(this);
                }
                com.valbelix.lib.util.Analytics.onEvent(this, "tab_checked_me");
                break;
        }
    }

    private void refreshBadges() {
        refreshChatBadge();
        refreshCircleDot();
        refreshMoreBadge();
        refreshDataDot();
    }

    private void refreshChatBadge() {
        // Example: 3 unread chat messages plus 2 non-follow notices show a badge of 5, and a total
        // of 0 hides the badge.
        int unreadMessageCount = EMChatManager.getInstance().getUnreadMsgsCount();
        unreadMessageCount += MessageCountManager.getInstance(this).getCountWithoutFollow();
        if (unreadMessageCount > 0) {
            circleBadge.setVisibility(View.VISIBLE);
            circleBadge.setText(StringUtils.formatUnreadBadge(unreadMessageCount));
        } else {
            circleBadge.setVisibility(View.GONE);
        }
    }

    private void refreshCircleDot() {
        boolean hasNewCircle = com.valbelix.lib.util.PreferenceHelper.getInstance(this).getBoolean("msg_new_circle", false);
        if (hasNewCircle) {
            tabFlags[2].setVisibility(View.VISIBLE);
        } else {
            tabFlags[2].setVisibility(View.INVISIBLE);
        }
    }

    private void refreshMoreBadge() {
        int count = MessageCountManager.getInstance(this).getFollowCount();
        if (count > 0) {
            questionBadge.setVisibility(View.VISIBLE);
            questionBadge.setText(StringUtils.formatUnreadBadge(count));
        } else {
            questionBadge.setVisibility(View.GONE);
            // The red dot is only considered when the follow count is 0. red_dot_market defaults
            // to true, so the dot shows until that preference holds false, even when msg_new_more
            // is false.
            boolean needShowDot = com.valbelix.lib.util.PreferenceHelper.getInstance(this).getBoolean("msg_new_more", false);
            if (needShowDot || com.valbelix.lib.util.PreferenceHelper.getInstance(this).getBoolean("red_dot_market", true)) {
                tabFlags[4].setVisibility(View.VISIBLE);
            } else {
                tabFlags[4].setVisibility(View.INVISIBLE);
            }
        }
    }

    private void refreshDataDot() {
        // The bbk channel never shows the data dot. Elsewhere msg_new_data defaults to true, so
        // the dot shows until tab 1 is first opened through selectTab, which stores false.
        String channelName = AppUtils.getOwnMetaData(this, "UMENG_CHANNEL");
        if (!TextUtils.isEmpty(channelName) && "bbk".equals(channelName)) {
            //bbk渠道去掉数据tab的new提示
            tabFlags[1].setVisibility(View.INVISIBLE);
        } else {
            boolean hasNewData = com.valbelix.lib.util.PreferenceHelper.getInstance(this).getBoolean("msg_new_data", true);
            if (hasNewData) {
                tabFlags[1].setVisibility(View.VISIBLE);
            } else {
                tabFlags[1].setVisibility(View.INVISIBLE);
            }
        }
    }

    private void selectTab(int index) {
        // Opening tab 1, 2 or 4 clears that tab's new-content flag and redraws its dot; tab 3 only
        // redraws its count.
        switch (index) {
            case 1:
                com.valbelix.lib.util.PreferenceHelper.getInstance(this).putBoolean("msg_new_data", false);
                refreshDataDot();
                break;
            case 2:
                com.valbelix.lib.util.PreferenceHelper.getInstance(this).putBoolean("msg_new_circle", false);
                refreshCircleDot();
                break;
            case 3:
                refreshChatBadge();
                break;
            case 4:
                com.valbelix.lib.util.PreferenceHelper.getInstance(this).putBoolean("msg_new_more", false);
                refreshMoreBadge();
                break;
        }
        // Reselecting the current tab does not switch fragments; it forwards onTabChanged to the
        // shown fragment if that fragment implements TabListener.
        if (currentTab == index) {
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentById(R.id.real_tabcontent);
            if (fragment instanceof com.valbelix.xueba.config.FragmentSwitcher.TabListener) {
                ((com.valbelix.xueba.config.FragmentSwitcher.TabListener) fragment).onTabChanged();
            }
        } else {
            // The bounds checks skip the starting value -1 and any index outside the five titles.
            if (currentTab >= 0 && currentTab < tabTitles.length) {
                tabTitles[currentTab].setSelected(false);
            }
            if (index >= 0 && index < tabTitles.length) {
                tabTitles[index].setSelected(true);
            }
            tabHelper.setCurrentTabById(index);
            currentTab = index;
        }
    }

    public void fetchHotFeed() {
        long lastFetchTime = com.valbelix.lib.util.PreferenceHelper.getInstance(this).getLong("hot_feedphoto_time", 0L);
        long currentTime = System.currentTimeMillis();
        // Fetches only when more than 300000 ms (5 minutes) separate now from the stored time.
        // Math.abs also triggers a fetch when the stored time lies in the future. The default 0
        // means the first call always fetches.
        if (Math.abs(currentTime - lastFetchTime) > 5 * 60 * 1000) {
            // A task that is still running is left alone rather than replaced.
            if (hotFeedTask == null || !hotFeedTask.isRunning()) {
                hotFeedTask = new com.valbelix.xueba.task.HotPhotoTask(this);
                hotFeedTask.executeTask(new Void[0]);
            }
        }
    }

    private void checkUpdate() {
        // The bbk channel skips the Umeng update check entirely.
        String channelName = AppUtils.getOwnMetaData(this, "UMENG_CHANNEL");
        if (!TextUtils.isEmpty(channelName) && "bbk".equals(channelName)) {
            return;
        }
        UmengUpdateAgent.setDefault();
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        // With auto popup off, update results go to MainUpdateListener and download progress to
        // MainDownloadListener.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new MainUpdateListener(this));
        UmengUpdateAgent.setDownloadListener(new MainDownloadListener(this));
        UmengUpdateAgent.update(this);
    }

    public void syncUserInfo() {
        if (!AccountManager.getInstance(this).isSessionValid()) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // enter_app_time defaults to now, so with no stored time the gap test is false and the
        // refresh depends on the other conditions. The time is written only when a refresh starts,
        // so the gap is measured from the last refresh.
        long lastEnterTime = PreferenceHelper.getInstance(this).getLong("enter_app_time", currentTime);
        User user = AccountManager.getInstance(this).getUser();
        // A refresh is requested when the user id is not positive, when update_user_info is set
        // (it defaults to true), when the chat id or password is empty, or when
        // TimeUtil.isGapOver24Hours reports a gap.
        if (user.userId <= 0
                || PreferenceHelper.getInstance(this).getBoolean("update_user_info", true)
                || TextUtils.isEmpty(user.hxId)
                || TextUtils.isEmpty(user.hxPassword)
                || TimeUtil.isGapOver24Hours(lastEnterTime, currentTime)) {
            //获取用户信息
            UpdateDataService.startUserInfoRefresh(this);
            PreferenceHelper.getInstance(this).putLong("enter_app_time", currentTime);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first runs the default handling, then logs out of chat and requests garbage
        // collection.
        super.onBackPressed();
        //退出聊天登录
        EMChatManager.getInstance().logout();
        System.gc();
    }

    public void checkDetectGuide() {
        // Runs only above KITKAT_WATCH, the reverse of the MonitorService branch in initialize. It
        // returns early once detect_check_count is positive, when usage-access settings are
        // unavailable, or when access is already granted.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            return;
        }
        int checked = PreferenceHelper.getInstance(this).getInt("detect_check_count", 0);
        if (checked > 0) {
            return;
        }
        //检测权限
        if (!UsageAccessUtil.isUsageAccessSettingsAvailable(this)) {
            return;
        }
        if (UsageAccessUtil.hasUsageStats(this)) {
            return;
        }

        boolean hasDetectPermission = false;
        boolean opendFullDayMonitorMode = PreferenceHelper.getInstance(this).getBoolean("boolean_monitor_on", false);
        boolean opendEarlyDayFollow = false;
        boolean opendTimedLearnMode = false;
        //检查早睡
        List<Alarm> listEarly = DaoProvider.getCircleStore(this).getAlarmsByType(1);
        if (listEarly != null && !listEarly.isEmpty()) {
            opendEarlyDayFollow = true;
        }
        //检查定时学习锁屏
        List<Alarm> listLearning = DaoProvider.getCircleStore(this).getAlarmsByType(3);
        if (listLearning != null && !listLearning.isEmpty()) {
            for (Alarm alarm : listLearning) {
                if (alarm.studyRude) {
                    opendTimedLearnMode = true;
                    break;
                }
            }
        }
        List<String> modes = new ArrayList<String>();
        if (opendFullDayMonitorMode) {
            modes.add("全天监督");
        }
        if (opendEarlyDayFollow) {
            modes.add("早睡");
        }
        if (opendTimedLearnMode) {
            modes.add("定时学习");
        }
        if (!modes.isEmpty()) {
            hasDetectPermission = true;
        }
        if (hasDetectPermission) {
            // Example: with full-day monitoring and early sleep on, the loop builds 您已开启全天监督、早睡、
            // and deleteCharAt drops the trailing 、 separator. modes is non-empty on this path, so
            // there is always a separator to remove.
            StringBuilder text = new StringBuilder();
            text.append("您已开启");
            for (String m : modes) {
                text.append(m + "、");
            }
            text.deleteCharAt(text.length() - 1);
            text.append("功能，请为学霸开启“允许使用访问记录”权限。如下图所示：");
            DialogUtils.showDetectDialog(this, R.drawable.ic_detect_guide, text.toString(), "去开启", new MainUsageAccessCallback(this));
            // The counter is set only after the dialog has been shown, so later launches keep
            // checking until at least one mode is on.
            PreferenceHelper.getInstance(this).putInt("detect_check_count", 1);
        }
    }

    public void fetchDownloadConfig() {
        // Skips when the stored fetch time falls on the same day as now, and the default 0 lets
        // the first call through. This method never writes that time itself.
        if (TimeUtil.isSameDay(System.currentTimeMillis(), com.valbelix.lib.util.PreferenceHelper.getInstance(this).getLong("get_download_config_time", 0L))) {
            return;
        }
        com.valbelix.xueba.task.DownloadConfigTask task = new com.valbelix.xueba.task.DownloadConfigTask(MainActivity.this);
        task.executeTask(new Void[0]);
    }

    private void setupThemeAttrs() {
        // Binds the bottom bar background and each tab title's text color list to theme
        // attributes, and stores the result in the inherited themeApplier field.
        themeApplier = new ThemeBuilder(this)
                .backgroundDrawable(R.id.tab_bottom, R.attr.item_home_bottom_menu_background)
                .textColorList(R.id.tab_home_string, R.attr.item_home_bottom_menu_text_color)
                .textColorList(R.id.tab_data_string, R.attr.item_home_bottom_menu_text_color)
                .textColorList(R.id.tab_circle_string, R.attr.item_home_bottom_menu_text_color)
                .textColorList(R.id.tab_dashboard_string, R.attr.item_home_bottom_menu_text_color)
                .textColorList(R.id.tab_more_string, R.attr.item_home_bottom_menu_text_color)
                .build();
    }

    class LocalActionReceiver extends BroadcastReceiver {

        /**
         * Tracks registration so that a repeated register or unregister call returns early.
         */
        boolean registered = false;
        @Override
        public void onReceive(Context context, Intent intent) {
            // REFRESH_MSG redraws every badge and REFRESH_CHAT only the chat count, while LOGIN
            // and UPDATE_USER both repeat the chat login; any other action is ignored.
            String action = intent.getAction();
            if (action != null) {
                if ("com.valbelix.xueba.action.br.REFRESH_MSG".equals(action)) {
                    refreshBadges();
                } else if ("com.valbelix.xueba.action.br.REFRESH_CHAT".equals(action)) {
                    refreshChatBadge();
                } else if ("com.valbelix.xueba.action.br.LOGIN".equals(action)) {
                    EaseMobHelper.loginEaseMob(context, null);
                } else {
                    if ("com.valbelix.xueba.action.br.UPDATE_USER".equals(action)) {
                        EaseMobHelper.loginEaseMob(context, null);
                    }
                }
            }
        }

        public void register() {
            if (registered) {
                return;
            }
            registered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.valbelix.xueba.action.br.REFRESH_MSG");
            intentFilter.addAction("com.valbelix.xueba.action.br.REFRESH_CHAT");
            intentFilter.addAction("com.valbelix.xueba.action.br.LOGIN");
            intentFilter.addAction("com.valbelix.xueba.action.br.UPDATE_USER");
            // LocalBroadcastManager delivers only broadcasts sent within this app's process.
            LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(this, intentFilter);
        }

        public void unregister() {
            if (!registered) {
                return;
            }
            registered = false;
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(this);
        }
    }
}
