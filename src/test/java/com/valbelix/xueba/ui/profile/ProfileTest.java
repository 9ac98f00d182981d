/*
 * Tests the "Me" screens against the local test server as logged-in account 9001. The profile test
 * edits the nickname, grade, school and avatar, then destroys the screen and runs started services
 * so that the update is sent. It ends by reading the new values back from the user page. The other
 * tests cover the settings entries, sharing from About, the favourites, publications and rank
 * screens, and the style screen's sleep hint and background. Each screen is built by hand, and
 * results pass between activities through Robolectric's receiveResult; the edit helper does this
 * for the shared text editor.
 */
package com.valbelix.xueba.ui.profile;

import static com.valbelix.xueba.Steps.follow;
import static com.valbelix.xueba.Steps.idle;
import static com.valbelix.xueba.Steps.texts;
import static com.valbelix.xueba.Steps.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.entity.favor.Favor;
import com.valbelix.xueba.entity.favor.FavorWeb;
import com.valbelix.xueba.request.loader.ImageUpload;
import com.valbelix.xueba.request.loader.ThreadPayload;
import com.valbelix.xueba.ui.UiDriver;
import com.valbelix.xueba.ui.monitor.MonitorHintActivity;
import com.valbelix.xueba.util.HintUtils;
import com.valbelix.xueba.view.cropimage.CropImageActivity;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.ui.Screens;
import com.valbelix.xueba.ui.SplashActivity;
import com.valbelix.xueba.ui.login.LoginActivity;
import com.valbelix.xueba.util.UrlRouter;
import com.valbelix.xueba.view.SwitchButton;
import com.valbelix.xueba.view.TitleView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/** The "Me" screens: my profile with its pickers, and the settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    private Application app;
    /**
     * Server address; the avatar URL is expected to begin with it, and it is handed back to stop.
     */
    private String server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(app);
        TestServer.login(app, "weibo", "9001");
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    private static String screen(Activity activity) {
        // Collects the texts of the whole window's view tree through Steps.texts; callers only
        // check it with contains.
        return texts(activity.getWindow().getDecorView());
    }

    /** Opens the text editor the row starts, types the text and saves it; returns the editor. */
    private static TextInputActivity edit(Activity from, String text) {
        // Reads the activity that the last click started, so a row or button must have been
        // clicked just before the call.
        Intent request = shadowOf(from).getNextStartedActivity();
        TextInputActivity input = Robolectric.buildActivity(TextInputActivity.class, request).setup().get();
        ((EditText) input.findViewById(R.id.edittext)).setText(text);
        ((TitleView) input.findViewById(R.id.title)).rightButton.performClick();
        // The result is delivered only when the editor finishes; a refused input leaves the caller
        // unchanged, and the returned editor lets the test check isFinishing.
        if (input.isFinishing()) {
            shadowOf(from).receiveResult(request, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        }
        return input;
    }

    @Test
    public void aNicknameChangedInMyProfileIsOnTheServerAfterTheUpdateRunsAndAnEmptyOneIsRefused() throws Exception {
        // Kept so that the loaded user can be told apart from the stored one by object identity.
        Object stored = AccountManager.getInstance(app).getUser();
        ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class,
                new Intent(app, MyProfileActivity.class)).setup();
        MyProfileActivity profile = controller.get();
        // the profile the screen loads replaces the stored one (and so any edit made before it came)
        until(() -> profile.user != stored && screen(profile).contains("语文圈主"));

        profile.findViewById(R.id.profile_username_linear).performClick();
        // Text of two spaces counts as empty, so the editor stays open and shows the "不能为空" toast.
        TextInputActivity empty = edit(profile, "  ");
        assertFalse(empty.isFinishing());
        assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
        profile.findViewById(R.id.profile_username_linear).performClick();
        edit(profile, "语文小能手");
        // onResume runs again so the screen shows the returned nickname before the label is read.
        controller.resume();
        assertEquals("语文小能手", ((TextView) profile.findViewById(R.id.profile_username)).getText().toString());

        // the school row asks for a grade first, then for the school, level by level
        profile.findViewById(R.id.profile_university_linear).performClick();
        Intent gradeRequest = shadowOf(profile).getNextStartedActivity();
        SelectGradeActivity grades = Robolectric.buildActivity(SelectGradeActivity.class, gradeRequest).setup().get();
        ListView gradeList = ((SelectGradeActivity.FragmentGrade) grades.getSupportFragmentManager()
                .findFragmentById(R.id.content)).listView;
        until(() -> texts(gradeList).contains("高一"));
        // Row index 3 is expected to be 高一, as the assertion after the school pick confirms.
        Steps.click(gradeList, 3);
        assertTrue(grades.isFinishing());
        shadowOf(profile).receiveResult(gradeRequest, shadowOf(grades).getResultCode(), shadowOf(grades).getResultIntent());
        // Receiving the grade result is what starts the school picker, so its intent is the next
        // one started.
        Intent schoolRequest = shadowOf(profile).getNextStartedActivity();
        SelectSchoolActivity schools = Robolectric.buildActivity(SelectSchoolActivity.class, schoolRequest).setup().get();
        ListView schoolList = (ListView) schools.findViewById(R.id.listview);
        for (String level : new String[] {"北京", "北京市", "海淀区", "海淀实验中学"}) {
            until(() -> texts(schoolList).contains(level));
            // The row index is the number of line breaks before the level's text, assuming each
            // row contributes one line. For "A\nB\n北京…" the prefix "A\nB\n" splits into three
            // parts with limit -1, giving row 2; without -1 the trailing empty part would be
            // dropped and the index would be off by one.
            int row = texts(schoolList).substring(0, texts(schoolList).indexOf(level)).split("\n", -1).length - 1;
            Steps.click(schoolList, row);
        }
        assertTrue(schools.isFinishing());
        shadowOf(profile).receiveResult(schoolRequest, shadowOf(schools).getResultCode(), shadowOf(schools).getResultIntent());
        controller.resume();
        assertEquals("高一", ((TextView) profile.findViewById(R.id.profile_grade)).getText().toString());
        assertEquals("海淀实验中学", ((TextView) profile.findViewById(R.id.profile_university)).getText().toString());

        // a picture from the album, cropped, becomes the avatar on the server
        profile.findViewById(R.id.profile_icon_linear).performClick();
        // Dialog item 1 is the album choice, which starts a pick for a result.
        UiDriver.chooseDialogItem(1);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        File photo = UiDriver.picture(app.getCacheDir(), "me.jpg", 400, 400);
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picked picture makes the profile ask for a crop next.
        Intent cropRequest = shadowOf(profile).getNextStartedActivityForResult().intent;
        CropImageActivity crop = UiDriver.start(cropRequest);
        // Saving is only pressed once the crop highlight exists.
        assertTrue(UiDriver.until(() -> crop.cropHighlight != null));
        UiDriver.clickText(crop, app.getString(R.string.btn_save));
        shadowOf(profile).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        until(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // After the upload, the stored user's avatar is a URL on the test server.
        assertTrue(AccountManager.getInstance(app).getUser().avatar.startsWith(server));

        // leaving the screen sends the changes
        controller.pause().stop().destroy();
        Steps.runStartedServices();
        // The flag defaults to true here, so the wait ends only once "user_update" has been stored
        // as false.
        until(() -> !PreferenceHelper.getInstance(app).getBoolean("user_update", true));
        // A bare activity hosts the route to the user page, which follow then returns.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        UrlRouter.routeUrl(home, "valbelix://app.example/user/detail?uid=10001", null);
        Activity mine = follow(home);
        // The user page must show the new nickname, and the school and grade together in one line.
        until(() -> screen(mine).contains("语文小能手") && screen(mine).contains("海淀实验中学 高一"));
    }

    @Test
    public void settingsSendPushChoicesOpenHelpAndAboutAndLoggingOutSendsTheNextStartToLogin() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        Screens.withText(settings.getWindow().getDecorView(), app.getString(R.string.setting_message)).performClick();
        PushSettingActivity push = (PushSettingActivity) follow(settings);
        SwitchButton circle = (SwitchButton) push.findViewById(R.id.msg_push_switch_circle);
        // The circle push switch starts out on.
        assertTrue(circle.isChecked());
        circle.performClick();
        // Turning the switch off shows a dialog, and the state is checked only after that dialog
        // closes.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(circle.isChecked());
        JSONArray configs = new UserApi(app).getPushConfigs().asJSONObject().getJSONObject("data").getJSONArray("configs");
        // The server now reports status 0 for the first push config.
        assertEquals(0, configs.getJSONObject(0).getInt("status"));

        Screens.withText(settings.getWindow().getDecorView(), app.getString(R.string.setting_help)).performClick();
        HelpActivity help = (HelpActivity) follow(settings);
        Screens.withText(help.getWindow().getDecorView(), app.getString(R.string.help_how_it_works)).performClick();
        // The help entry starts a page for the bundled HTML asset, passed in the "url" extra.
        assertEquals("file:///android_asset/html/help/shuoming.html", shadowOf(help).getNextStartedActivity().getStringExtra("url"));

        Screens.withText(settings.getWindow().getDecorView(), app.getString(R.string.setting_about)).performClick();
        AboutActivity about = (AboutActivity) follow(settings);
        // The About screen shows the app name followed by a space.
        assertTrue(screen(about).contains(app.getString(R.string.app_name) + " "));
        about.findViewById(R.id.check_update).performClick();
        // After idling, the update check's toast must say the installed version is the newest.
        idle();
        assertEquals(app.getString(R.string.about_newest_version), ShadowToast.getTextOfLatestToast());

        Screens.withText(settings.getWindow().getDecorView(), app.getString(R.string.setting_shortcut)).performClick();
        assertEquals(app.getString(R.string.toast_todo_shortcut), ShadowToast.getTextOfLatestToast());
        // The shortcut entry sends four INSTALL_SHORTCUT broadcasts.
        assertEquals(4, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count());

        Screens.withText(settings.getWindow().getDecorView(), app.getString(R.string.setting_logout)).performClick();
        // The logout confirmation dialog's OK button performs the logout.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        // The login screen is started after the click, so its intent is awaited before it is read.
        until(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AccountManager.getInstance(app).isSessionValid());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Five seconds of main-looper time let the splash screen start its next activity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Other started intents, including any with no component, are skipped until one names
        // LoginActivity.
        while (next != null && !LoginActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aboutSharesTheAppWithItsBannerPicture() throws Exception {
        // Mounted external storage and one registered ACTION_SEND target for images give the share
        // dialog an entry to pick.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo weibo = new ResolveInfo();
        weibo.activityInfo = new ActivityInfo();
        weibo.activityInfo.packageName = "com.sina.weibo";
        weibo.activityInfo.name = "com.sina.weibo.ComposerDispatchActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), weibo);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Screens.withText(settings.getWindow().getDecorView(), app.getString(R.string.setting_about)).performClick();
        AboutActivity about = (AboutActivity) follow(settings);

        Screens.withText(about.getWindow().getDecorView(), app.getString(R.string.item_setting_share)).performClick();
        // Item 0 of the share dialog is the registered target, and the sent intent is addressed to
        // its package.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent share = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.sina.weibo", share.getComponent().getPackageName());
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must be byte-for-byte the bundled banner.png asset.
        assertArrayEquals(app.getAssets().open("banner.png").readAllBytes(), Files.readAllBytes(new File(picture.getPath()).toPath()));
    }

    @Test
    public void myFavouritesPublicationsAndRankShowWhatIsMine() throws Exception {
        // The stored uid is a string, parsed here for the favourite's owner field.
        long uid = Long.parseLong(AccountManager.getInstance(app).getUser().uid);
        // a favourite kept from another phone, and a post and a question written earlier
        new UserApi(app).pushFavorites(Collections.<Favor>singletonList(
                new FavorWeb("Exam tips", server + "/tips", uid, 2)));
        new ForumApi(app).addPost(new ThreadPayload("1", "我发的帖子", "自己写的", null, null, null, null));
        new QuestionApi(app).addQuestion(new ImageUpload("1", "2", "我问的问题", null, null, null));

        MyFavorActivity favor = Robolectric.buildActivity(MyFavorActivity.class).setup().get();
        // The favourites screen's started services are run before waiting for the favourite from
        // the server.
        Steps.runStartedServices();
        until(() -> screen(favor).contains("Exam tips"));

        MyPublishActivity publish = Robolectric.buildActivity(MyPublishActivity.class).setup().get();
        until(() -> screen(publish).contains("我发的帖子"));
        ((View) Screens.withText(publish.getWindow().getDecorView(), "问题")).performClick();
        until(() -> screen(publish).contains("我问的问题"));

        RankActivity rank = Robolectric.buildActivity(RankActivity.class).setup().get();
        WebView friends = (WebView) rank.findViewById(R.id.webview);
        // The default tab loads the friends rank page from the test server.
        assertTrue(shadowOf(friends).getLastLoadedUrl().startsWith(server + "/ranklist/friends"));
        ((View) Screens.withText(rank.getWindow().getDecorView(), app.getString(R.string.title_rank_quanqiu))).performClick();
        idle();
        // After idling, the second tab's fragment, tagged "tab2", holds its own WebView with the
        // global rank page.
        WebView global = (WebView) rank.getSupportFragmentManager().findFragmentByTag("tab2").getView().findViewById(R.id.webview);
        assertTrue(shadowOf(global).getLastLoadedUrl().startsWith(server + "/ranklist/global"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void myStyleKeepsACustomSleepHintAndABackgroundThatTheTimesUpScreenShows() throws Exception {
        MyStyleActivity style = Robolectric.buildActivity(MyStyleActivity.class).setup().get();
        style.findViewById(R.id.item_mys_hintcustom).performClick();
        HintCustomActivity hints = (HintCustomActivity) follow(style);
        // Before editing, the sleep hint row reads as not set.
        assertEquals(app.getString(R.string.text_custom_set_no),
                ((TextView) hints.findViewById(R.id.item_custom_sleep_text)).getText().toString());
        hints.findViewById(R.id.item_custom_sleep).performClick();
        Intent listRequest = shadowOf(hints).getNextStartedActivity();
        HintListActivity list = Robolectric.buildActivity(HintListActivity.class, listRequest).setup().get();
        ((TitleView) list.findViewById(R.id.title)).rightButton.performClick();
        edit(list, "早点睡，明天才有精神");
        assertTrue(texts(list.findViewById(R.id.listview)).contains("早点睡，明天才有精神"));
        list.finish();
        // The list's result is delivered only after it finishes, and the hint screen then shows
        // the hint as set.
        shadowOf(hints).receiveResult(listRequest, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals(app.getString(R.string.text_custom_set_yes),
                ((TextView) hints.findViewById(R.id.item_custom_sleep_text)).getText().toString());
        // The saved text is what HintUtils returns as the custom sleep hint.
        assertEquals("早点睡，明天才有精神", HintUtils.getCustomSleepHint(app));

        style.findViewById(R.id.item_mys_mybg).performClick();
        HintBackgroundActivity background = (HintBackgroundActivity) follow(style);
        background.findViewById(R.id.item_mybg_album).performClick();
        Intent pick = shadowOf(background).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = UiDriver.picture(app.getCacheDir(), "sky.jpg", 480, 800);
        shadowOf(background).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent cropRequest = shadowOf(background).getNextStartedActivityForResult().intent;
        CropImageActivity crop = UiDriver.start(cropRequest);
        assertTrue(UiDriver.until(() -> crop.cropHighlight != null));
        UiDriver.clickText(crop, app.getString(R.string.btn_save));
        shadowOf(background).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // After the crop result, the background preview holds a drawable.
        assertTrue(((ImageView) background.findViewById(R.id.imageView_bg)).getDrawable() != null);

        MonitorHintActivity timesUp = Robolectric.buildActivity(MonitorHintActivity.class).setup().get();
        // A new times-up screen shows that background.
        assertTrue(((ImageView) timesUp.findViewById(R.id.bg_image_view)).getDrawable() != null);
        background.findViewById(R.id.item_mybg_open).performClick();
        // The switch stores "my_background" as false, so the true default is not returned and the
        // next times-up screen shows no background.
        assertFalse(PreferenceHelper.getInstance(app).getBoolean("my_background", true));
        timesUp = Robolectric.buildActivity(MonitorHintActivity.class).setup().get();
        assertTrue(((ImageView) timesUp.findViewById(R.id.bg_image_view)).getDrawable() == null);

        // a wallpaper of the server's makes the background and turns it on again
        background.findViewById(R.id.item_mybg_sucai).performClick();
        SuCaiActivity wallpapers = (SuCaiActivity) follow(background);
        ListView groups = (ListView) wallpapers.findViewById(R.id.listview);
        until(() -> texts(groups).contains("天蓝"));
        // Each wallpaper group row holds a GridView; the first picture view is built from its
        // adapter and clicked.
        GridView first = Steps.row(groups, 0, GridView.class);
        first.getAdapter().getView(0, null, first).findViewById(R.id.item_img_sucai).performClick();
        until(() -> "背景设置成功".equals(ShadowToast.getTextOfLatestToast()));
        // Choosing a wallpaper stores "my_background" as true again.
        assertTrue(PreferenceHelper.getInstance(app).getBoolean("my_background", false));
    }
}
