/*
 * Covers asking questions in the Q&A feed through the UI against a test server with one user
 * logged in. The helpers open the feed and wait for its first server refresh, which is detected by
 * reading the activity's private refresh task through reflection. They also pick a grade and
 * course in the picker and open the ask screen. The tests cover asking with a cropped gallery
 * picture and finding the question in the right category's feed; the feed's periodic alert and
 * joining a grade's circle; refusals for a missing category or blank text; and the captcha that
 * appears on the sixth quick question, whose answer is read from the test server.
 */
package com.valbelix.xueba.ui.qa;

import static com.valbelix.xueba.ui.UiDriver.clickItem;
import static com.valbelix.xueba.ui.UiDriver.clickText;
import static com.valbelix.xueba.ui.UiDriver.findText;
import static com.valbelix.xueba.ui.UiDriver.lastToast;
import static com.valbelix.xueba.ui.UiDriver.next;
import static com.valbelix.xueba.ui.UiDriver.start;
import static com.valbelix.xueba.ui.UiDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.circle.Category2;
import com.valbelix.xueba.entity.circle.Question;
import com.valbelix.xueba.ui.UiDriver;
import com.valbelix.xueba.view.QaSelectView;
import com.valbelix.xueba.view.cropimage.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import replacement.server.ReplacementServer;

/**
 * Native graphics mode lets the picture be decoded and cropped for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AskQuestionTest {
    private Context context;
    private String server;

    @Before
    public void setUp() {
        // the feed's guide arrow restarts its animation for ever: frames run only as time passes
        ShadowChoreographer.setPaused(true);
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
        // Every test in this class runs as the same logged-in user, so questions asked in one step
        // are that user's.
        TestServer.login(context, "weibo", "9001");
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /** Opens the Q&A feed the way the home header does and waits for its first page. */
    private QuestionListActivity openFeed() {
        // as UiUtil.openForumList starts forum 9999 from the home screen
        QuestionListActivity feed = start(new Intent(context, QuestionListActivity.class).putExtra("extra_from", "首页"));
        // The feed may first show a cached page, so waiting only for items is not enough; the
        // refresh must have finished and have at least one question.
        assertTrue(until(() -> refreshed(feed) && feed.adapter.getCount() > 0));
        return feed;
    }

    /** Whether the feed's first refresh from the server (after its cached page) is done. */
    static boolean refreshed(QuestionListActivity feed) {
        // The refresh task is a private field, read through reflection. Null means no refresh has
        // started yet, which counts as not refreshed. A renamed field throws IllegalStateException
        // instead of silently returning false.
        try {
            java.lang.reflect.Field task = QuestionListActivity.class.getDeclaredField("refreshTask");
            task.setAccessible(true);
            android.os.AsyncTask<?, ?, ?> refresh = (android.os.AsyncTask<?, ?, ?>) task.get(feed);
            return refresh != null && refresh.getStatus() == android.os.AsyncTask.Status.FINISHED
                    && !feed.pullListView.isRefreshing();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the grade/course picker, taps the grade and the course and confirms. */
    private static void choose(QaSelectView select, String grade, String course) {
        // Child 1 of each grid container is taken as the grid itself, so a layout change there
        // breaks the cast. After OK the test idles 300 ms for the picker's collapse.
        pick((AdapterView<?>) ((ViewGroup) select.findViewById(R.id.item_qa_gradegrid)).getChildAt(1), grade);
        pick((AdapterView<?>) ((ViewGroup) select.findViewById(R.id.item_qa_coursegrid)).getChildAt(1), course);
        select.findViewById(R.id.btn_ok).performClick();
        UiDriver.idle(300);
    }

    /**
     * The idle lets the grid's adapter fill before searching. Items are matched by their category
     * name and clicked through the adapter. An unknown name fails with AssertionError naming it.
     */
    private static void pick(AdapterView<?> grid, String name) {
        UiDriver.idle(100);
        for (int i = 0; i < grid.getCount(); i++) {
            if (name.equals(((Category2) grid.getItemAtPosition(i)).name)) {
                clickItem(grid, i);
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    /** Opens the ask screen from the feed; its grade/course picker opens by itself. */
    private AddQuestionActivity openAsk(QuestionListActivity feed, String text, String grade, String course) {
        // The ask screen expands its picker on its own, so the test waits for that before
        // choosing. The text is set last, after the picker has closed.
        clickText(feed, "提问");
        AddQuestionActivity ask = next(feed);
        assertTrue(until(ask.selectView::isExpanded));
        choose(ask.selectView, grade, course);
        ((EditText) ask.findViewById(R.id.item_post_input_content)).setText(text);
        return ask;
    }

    /**
     * This searches only the adapter's loaded items, matching the question text exactly; null
     * means it is not in the current page.
     */
    private static Question find(QuestionListActivity feed, String text) {
        for (int i = 0; i < feed.adapter.getCount(); i++) {
            Question q = feed.adapter.getQuestion(i);
            if (q != null && text.equals(q.content)) {
                return q;
            }
        }
        return null;
    }

    @Test
    public void aQuestionAskedWithAPictureShowsInTheFeedOfItsCategory() throws Exception {
        QuestionListActivity feed = openFeed();
        AddQuestionActivity ask = openAsk(feed, "这道几何题怎么证明？", "初二", "数学");
        // The chosen grade and course are joined into the title text.
        assertEquals("初二数学", ((android.widget.TextView) ask.findViewById(R.id.item_post_input_title)).getText().toString());

        // the phone has a camera and storage: the ask screen opens its own camera screen, whose
        // album button picks a picture from the gallery, then crops it on the app's crop screen
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The camera feature, mounted storage and camera permission are all set first, so the ask
        // screen takes its own camera path rather than another one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ask.findViewById(R.id.item_post_input_image).performClick();
        Intent cameraIntent = UiDriver.nextForResult(ask);
        TakePictureActivity camera = start(cameraIntent);
        // The guide button is pressed first so the album button becomes reachable.
        camera.findViewById(R.id.qa_camera_guide_btn).performClick();
        camera.findViewById(R.id.qa_camera_album).performClick();
        Intent pick = UiDriver.nextForResult(camera);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A generated 800x600 picture stands in for the gallery result.
        File photo = UiDriver.picture(context.getCacheDir(), "geometry.jpg", 800, 600);
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent cropIntent = UiDriver.nextForResult(camera);
        CropImageActivity crop = start(cropIntent);
        // Save is pressed only after the crop highlight exists; earlier it would have nothing to
        // crop.
        assertTrue(until(() -> crop.cropHighlight != null));
        clickText(crop, context.getString(R.string.btn_save));
        assertTrue(crop.isFinishing());
        // Results are passed back by hand in the order crop, then camera, then ask, since
        // Robolectric does not deliver one activity's result to another by itself.
        shadowOf(camera).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(camera.isFinishing());
        shadowOf(ask).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // A tag on the image view shows the ask screen accepted the picture.
        assertNotNull(ask.findViewById(R.id.item_post_input_image).getTag());

        ask.findViewById(R.id.title_right).performClick();
        // The ask screen finishes once publishing succeeds; the last toast explains any failure.
        assertTrue(String.valueOf(lastToast()), until(ask::isFinishing));
        assertEquals(context.getString(R.string.http_publish_ok), lastToast());

        // the feed of that grade and course lists it, with its picture
        feed.findViewById(R.id.title_txt_layout).performClick();
        choose((QaSelectView) feed.findViewById(R.id.item_comment_top), "初二", "数学");
        // Switching the feed to the same grade and course reloads it, and the test waits until the
        // new question is present and the refresh has ended.
        assertTrue(until(() -> find(feed, "这道几何题怎么证明？") != null && !feed.pullListView.isRefreshing()));
        Question asked = find(feed, "这道几何题怎么证明？");
        assertEquals(1, asked.pics.length);
        assertEquals("初二数学", ((android.widget.TextView) feed.findViewById(R.id.title_txt)).getText().toString());
        assertTrue(until(() -> findText(feed, "这道几何题怎么证明？") != null));

        // another course's feed does not
        feed.findViewById(R.id.title_txt_layout).performClick();
        choose((QaSelectView) feed.findViewById(R.id.item_comment_top), "初二", "英语");
        // In another course's feed the question must be absent after that feed's refresh ends.
        assertTrue(until(() -> !feed.pullListView.isRefreshing() && find(feed, "这道几何题怎么证明？") == null));
    }

    @Test
    public void theFeedAlertsOnEveryThirdVisitAndOffersTheGradesCircleToJoin() {
        // the server's alert comes every third visit, starting with the first
        QuestionListActivity feed = openFeed();
        // The first visit shows the server's alert; the test matches it by its button text.
        assertTrue(until(() -> UiDriver.dialog() != null
                && findText(UiDriver.dialog().getWindow().getDecorView(), "去看看") != null));
        UiDriver.dialog().dismiss();
        feed.finish();
        QuestionListActivity again = openFeed();
        // The second visit waits a full second to make sure no alert appears, since the alert
        // comes every third visit.
        UiDriver.idle(1000);
        assertNull(UiDriver.dialog());

        // a grade's feed shows that grade's circle, which can be joined from the header
        again.findViewById(R.id.title_txt_layout).performClick();
        choose((QaSelectView) again.findViewById(R.id.item_comment_top), "高一", "数学");
        // The header, forum and finished refresh must all be ready before the circle name and
        // follow button are read.
        assertTrue(until(() -> again.forum != null && again.headerView.getVisibility() == android.view.View.VISIBLE
                && !again.pullListView.isRefreshing()));
        assertEquals(again.forum.name, again.circleName.getText().toString());
        // This checks the circle table before and after the follow click, so a change proves the
        // join came from the button. Both checks pass 1 as the user argument.
        assertFalse(DaoProvider.getCircleDao(context).isJoined(1, again.forum.forumId));
        again.followButton.performClick();
        assertTrue(until(() -> DaoProvider.getCircleDao(context).isJoined(1, again.forum.forumId)));
    }

    @Test
    public void aQuestionWithoutGradeAndCourseOrWithoutTextIsRefused() {
        QuestionListActivity feed = openFeed();
        clickText(feed, "提问");
        AddQuestionActivity ask = next(feed);
        assertTrue(until(ask.selectView::isExpanded));
        // a course is needed before the picker lets go
        pick((AdapterView<?>) ((ViewGroup) ask.selectView.findViewById(R.id.item_qa_gradegrid)).getChildAt(1), "初三");
        ask.selectView.findViewById(R.id.btn_ok).performClick();
        assertEquals("请选择年级和科目", lastToast());
        assertTrue(ask.selectView.isExpanded());
        // Back closes the picker without a choice, so sending with text still lacks a category and
        // gets a different toast.
        ask.onBackPressed();
        UiDriver.idle(300);
        ((EditText) ask.findViewById(R.id.item_post_input_content)).setText("有字了");
        ask.findViewById(R.id.title_right).performClick();
        assertEquals("请选择年级、学科", lastToast());

        ask.findViewById(R.id.ll_grade).performClick();
        choose(ask.selectView, "初三", "化学");
        ((EditText) ask.findViewById(R.id.item_post_input_content)).setText("   ");
        ask.findViewById(R.id.title_right).performClick();
        assertEquals(context.getString(R.string.qa_content_empty), lastToast());
        UiDriver.idle(500);
        assertFalse(ask.isFinishing());
        // A fresh feed shows neither refused text, proving nothing reached the server.
        QuestionListActivity again = openFeed();
        assertNull(find(again, "有字了"));
        assertNull(find(again, "   "));
    }

    @Test
    public void theSixthQuestionWithinAMinuteAsksForTheCaptchaAndTheResendCarriesIt() {
        QuestionListActivity feed = openFeed();
        // Five questions are sent back to back in the same category, each waiting for its screen
        // to finish.
        for (int i = 1; i <= 5; i++) {
            AddQuestionActivity ask = openAsk(feed, "问题" + i, "高一", "物理");
            ask.findViewById(R.id.title_right).performClick();
            assertTrue(until(ask::isFinishing));
        }
        AddQuestionActivity ask = openAsk(feed, "问题6", "高一", "物理");
        ask.findViewById(R.id.title_right).performClick();
        // The sixth send shows a captcha dialog instead of finishing.
        assertTrue(until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.valbelix.xueba.view.VerifyCodeDialog));
        com.valbelix.xueba.view.VerifyCodeDialog dialog = (com.valbelix.xueba.view.VerifyCodeDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(ask.isFinishing());
        // The expected code is looked up from the test server by the image URL the dialog loaded.
        String code = ReplacementServer.captchaCode(captchaUrl(dialog));
        ((EditText) dialog.findViewById(R.id.edittext)).setText(code);
        dialog.findViewById(R.id.dialog_btn_ok).performClick();
        assertTrue(until(ask::isFinishing));
        // The resent request carries the typed code in its link field.
        assertEquals(code, ask.pendingRequest.link);
    }

    /**
     * The dialog's image URL is private and read through reflection; a missing field becomes
     * IllegalStateException.
     */
    private static String captchaUrl(com.valbelix.xueba.view.VerifyCodeDialog dialog) {
        try {
            java.lang.reflect.Field f = com.valbelix.xueba.view.VerifyCodeDialog.class.getDeclaredField("imageUrl");
            f.setAccessible(true);
            return (String) f.get(dialog);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
