/*
 * Robolectric tests of profile and tool screens: the text editor's trimming, blank check, discard
 * prompt and delete; the four home-screen shortcuts from settings; cropping a picked background
 * photo; the image viewer's paging and save; and favouriting a browser page. setUp starts a
 * TestServer and signs in the same user for every test, and tearDown stops the server and resets
 * AppSingletons. nicknameEditor builds the editor with the extras the profile screen sends, and
 * submit taps the title bar's right button.
 */
package com.valbelix.xueba.ui;

import static com.valbelix.xueba.Steps.idle;
import static com.valbelix.xueba.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.xueba.AppSingletons;
import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.entity.circle.Image;
import com.valbelix.xueba.ui.knowledge.FavorDataActivity;
import com.valbelix.xueba.ui.profile.HintBackgroundActivity;
import com.valbelix.xueba.ui.profile.SettingActivity;
import com.valbelix.xueba.ui.profile.TextInputActivity;
import com.valbelix.xueba.ui.qa.QuestionListActivity;
import com.valbelix.xueba.ui.study.StudyActivity;
import com.valbelix.xueba.ui.study.TodoActivity;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.view.TitleView;
import com.valbelix.xueba.view.cropimage.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
    private Application app;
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
        AppSingletons.reset();
    }

    /** The nickname editor as "my profile" opens it. */
    private TextInputActivity nicknameEditor() {
        // One line, starting text 语文圈主, a length of 10 and a title. extra_text_content_null is
        // false, and with it the editor refuses blank text, as the second test shows.
        Intent intent = new Intent(app, TextInputActivity.class).putExtra("extra_line_number", 1)
                .putExtra("extra_text_content", "语文圈主").putExtra("extra_text_content_length", 10)
                .putExtra("extra_title", "修改昵称").putExtra("extra_text_content_null", false);
        return Robolectric.buildActivity(TextInputActivity.class, intent).setup().get();
    }

    private static void submit(Activity editor) {
        ((TitleView) editor.findViewById(R.id.title)).rightButton.performClick();
    }

    @Test
    public void theTextEditorReturnsTheTrimmedText() {
        TextInputActivity editor = nicknameEditor();
        EditText text = (EditText) editor.findViewById(R.id.edittext);
        assertEquals("语文圈主", text.getText().toString());
        // Leading and trailing spaces are dropped from the result text.
        text.setText("  古诗词爱好者  ");
        submit(editor);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("古诗词爱好者", shadowOf(editor).getResultIntent().getStringExtra("extra_result_text"));
    }

    @Test
    public void theTextEditorRefusesBlankWhereNeededAsksBeforeDroppingChangesAndCanDelete() {
        TextInputActivity editor = nicknameEditor();
        EditText text = (EditText) editor.findViewById(R.id.edittext);
        // Text made only of spaces counts as empty. The editor shows 不能为空 and stays open.
        text.setText("   ");
        submit(editor);
        assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        text.setText("新昵称");
        // Pressing back with unsaved changes shows a dialog instead of finishing. Its OK button
        // saves the new text as the result.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick(); // save
        assertEquals("新昵称", shadowOf(editor).getResultIntent().getStringExtra("extra_result_text"));

        // a hint being edited can be deleted
        Intent hint = new Intent(app, TextInputActivity.class).putExtra("extra_text_content", "好好学习")
                .putExtra("extra_can_delete", true);
        // With extra_can_delete true the editor shows a delete row. Confirming it finishes the
        // editor with extra_result_deleted set.
        TextInputActivity hintEditor = Robolectric.buildActivity(TextInputActivity.class, hint).setup().get();
        ((ViewGroup) hintEditor.findViewById(R.id.linear_delete)).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        assertTrue(hintEditor.isFinishing());
        assertTrue(shadowOf(hintEditor).getResultIntent().getBooleanExtra("extra_result_deleted", false));
    }

    @Test
    public void settingsAddTheFourHomeScreenShortcuts() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // This settings item sends the shortcut broadcasts checked below.
        settings.findViewById(R.id.tv_item3).performClick();
        List<String> screens = new ArrayList<String>();
        // Each INSTALL_SHORTCUT broadcast must carry an ACTION_MAIN intent for an exported
        // activity. Each is recorded as the class name plus the shortcut label.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                Intent open = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                assertEquals(Intent.ACTION_MAIN, open.getAction());
                screens.add(open.getComponent().getClassName() + " " + sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
                // the launcher starts the screen from outside the app
                assertTrue(app.getPackageManager().resolveActivity(open, 0).activityInfo.exported);
            }
        }
        // Exactly four shortcuts: splash, study, to-do and Q&A, each with its string-resource
        // label.
        assertEquals(4, screens.size());
        assertTrue(screens.toString(), screens.contains(SplashActivity.class.getName() + " " + app.getString(R.string.app_name)));
        assertTrue(screens.toString(), screens.contains(StudyActivity.class.getName() + " " + app.getString(R.string.title_study)));
        assertTrue(screens.toString(), screens.contains(TodoActivity.class.getName() + " " + app.getString(R.string.title_todolist)));
        assertTrue(screens.toString(), screens.contains(QuestionListActivity.class.getName() + " " + app.getString(R.string.title_qa)));
        assertEquals(app.getString(R.string.toast_todo_shortcut), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhotoPickedForTheBackgroundIsCroppedToTheChosenRegion() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Writes a solid-colour 300×200 PNG into DCIM on the mounted external storage, to act as
        // the user's photo.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/desk.png");
        photo.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(90, 160, 210));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        HintBackgroundActivity background = Robolectric.buildActivity(HintBackgroundActivity.class).setup().get();
        // The album item starts an ACTION_PICK intent.
        background.findViewById(R.id.item_mybg_album).performClick();
        Intent gallery = shadowOf(background).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // the gallery answers with the photo the user chose
        shadowOf(background).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Once the pick result arrives, the screen starts the crop activity, which is built from
        // that intent.
        Intent cropping = shadowOf(background).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        // Waits until the crop highlight exists before its rectangle is read.
        until(() -> crop.cropHighlight != null);
        Rect region = crop.cropHighlight.getCropRect();
        // The crop region must be non-empty and fit inside the 300×200 source.
        assertTrue(region.toString(), region.width() > 0 && region.width() <= 300 && region.height() <= 200);

        // Saving returns RESULT_OK with the output file path in extra_out_path.
        Steps.withOnClick(crop, "onClickSave").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String path = shadowOf(crop).getResultIntent().getStringExtra("extra_out_path");
        try (DataInputStream png = new DataInputStream(new FileInputStream(path))) {
            png.skipBytes(16); // signature, IHDR length and type
            // In IHDR the width and then the height follow as big-endian 4-byte ints, so the saved
            // PNG must match the crop rectangle in pixels.
            assertEquals(region.width(), png.readInt());
            assertEquals(region.height(), png.readInt());
        }

    }

    @Test
    public void theImageViewerSwipesBetweenPicturesAndSavesOneOnLongPress() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity post = Robolectric.buildActivity(Activity.class).setup().get();
        Image sky = new Image();
        // Both pictures are served by the test server.
        sky.url = server + "/media/wallpaper/sky.png";
        Image green = new Image();
        green.url = server + "/media/wallpaper/green.png";
        ImagePagerActivity.start(post, new Image[] {sky, green});
        ImagePagerActivity viewer = (ImagePagerActivity) Steps.follow(post);
        TextView indicator = (TextView) viewer.findViewById(R.id.indicator);
        // The indicator reads position 1 of 2 at first, and 2 of 2 after moving to index 1.
        assertEquals(viewer.getString(R.string.image_viewpager_indicator, 1, 2), indicator.getText().toString());
        viewer.viewPager.setCurrentItem(1);
        idle();
        assertEquals(viewer.getString(R.string.image_viewpager_indicator, 2, 2), indicator.getText().toString());

        // Fragment index 1 is taken to be the second picture's page.
        FragmentImageDetail page = (FragmentImageDetail) viewer.getSupportFragmentManager().getFragments().get(1);
        // Waits for both the drawable and the loader's cached file, because the saved copy is
        // compared with that file.
        until(() -> page.imageView.getDrawable() != null && ImageLoaderUtil.getCachedFilePath(viewer, green.url) != null);
        // press and hold
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent. Advancing the looper clock by one second lets the long-press
        // timeout fire, which opens the save dialog.
        page.imageView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("保存到手机", shadowOf(save).getItems()[0].toString());
        shadowOf(save).clickOnItem(0);
        // The toast reads 保存到 followed by the saved file's path, and that file must be as long as
        // the cached image.
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.startsWith("保存到 "));
        File saved = new File(toast.substring("保存到 ".length()));
        assertEquals(new File(ImageLoaderUtil.getCachedFilePath(viewer, green.url)).length(), saved.length());
    }

    @Test
    public void aPageFavouritedInTheBrowserIsListedWithTheKnowledgeAndOpensAgain() {
        // A page on the test server, loaded in the in-app browser.
        String url = server + "/page/qa_rules";
        Activity article = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.startWithOptions(article, url, null, true, true, false); // a link in an article
        WebViewActivity browser = (WebViewActivity) Steps.follow(article);
        Steps.pageLoaded(Steps.webView(browser));
        ((TitleView) browser.findViewById(R.id.title)).rightButton.performClick();
        GridView menu = Steps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        assertEquals("收藏", Steps.text(menu, 0));
        Steps.click(menu, 0);
        assertEquals(app.getString(R.string.favor_add), ShadowToast.getTextOfLatestToast());

        FavorDataActivity favours = Robolectric.buildActivity(FavorDataActivity.class).setup().get();
        ListView rows = Steps.find(favours.getWindow().getDecorView(), ListView.class);
        // Waits until the favourites list has exactly one row.
        until(() -> rows.getAdapter().getCount() == 1);
        assertTrue(Steps.texts(rows).contains(url)); // the page's title, as the engine reported it
        Steps.click(rows, 0);
        WebViewActivity again = (WebViewActivity) Steps.follow(favours);
        // Tapping the row reopens the browser on the same URL.
        assertEquals(url, shadowOf(Steps.webView(again)).getLastLoadedUrl());
    }
}
