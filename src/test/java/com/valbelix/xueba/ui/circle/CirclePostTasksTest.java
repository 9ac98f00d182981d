package com.valbelix.xueba.ui.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;

import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.view.VerifyCodeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import replacement.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CirclePostTasksTest {
    private Context context;
    private String server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
        TestServer.login(context, "weibo", "7001");
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    private static ApiResult result(AsyncTask<?, ?, ?> task) throws Exception {
        TestServer.finish(task);
        return (ApiResult) task.get();
    }

    /** The circle's post list as UiUtil.openForumList opens it, after its first load. */
    private PostListActivity openCircle(int forumId) {
        Intent intent = new Intent(context, PostListActivity.class).putExtra("extra_forum_id", forumId);
        PostListActivity circle = Robolectric.buildActivity(PostListActivity.class, intent).setup().get();
        assertTrue(TestServer.until(() -> circle.refreshTask != null
                && circle.refreshTask.getStatus() == AsyncTask.Status.FINISHED));
        return circle;
    }

    private Post listed(PostListActivity circle, String title) throws Exception {
        circle.refresh();
        ApiResult loaded = result(circle.refreshTask);
        assertEquals(0, loaded.type);
        for (Object o : (List<?>) loaded.data) {
            if (title.equals(((Post) o).title)) {
                return (Post) o;
            }
        }
        return null;
    }

    /** Types a post on the circle's add-post screen and sends it. */
    private AddPostActivity publish(Forum forum, String title, String content) {
        Intent intent = new Intent(context, AddPostActivity.class).putExtra("extra_forum", forum);
        AddPostActivity screen = Robolectric.buildActivity(AddPostActivity.class, intent).setup().get();
        screen.titleInput.setText(title);
        screen.contentInput.setText(content);
        screen.submitPost();
        return screen;
    }

    @Test
    public void aPublishedPostIsListedInItsCircleAndAReplyCountsOnIt() throws Exception {
        PostListActivity circle = openCircle(1);
        AddPostActivity add = publish(circle.forum, "今天的作业", "第三题怎么做？");
        assertEquals(0, result(add.publishTask).type);
        assertTrue(add.isFinishing());

        Post post = listed(circle, "今天的作业");
        assertNotNull(post);
        assertEquals(0, post.commentNum);

        Intent intent = new Intent(context, CommentListActivity.class).putExtra("extra_post", post);
        CommentListActivity thread = Robolectric.buildActivity(CommentListActivity.class, intent).setup().get();
        thread.contentEdit.setText("先画图");
        thread.sendComment();
        assertEquals(0, result(thread.sendTask).type);

        assertEquals(1, listed(circle, "今天的作业").commentNum);
    }

    private static void answer(VerifyCodeDialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.edittext)).setText(code);
        dialog.findViewById(R.id.dialog_btn_ok).performClick();
    }

    @Test
    public void aBurstOfPostsAsksForTheCaptchaAndOnlyItsCodeLetsThePostThrough() throws Exception {
        PostListActivity circle = openCircle(1);
        for (int i = 1; i <= 5; i++) {
            assertEquals(0, result(publish(circle.forum, "第" + i + "帖", "打卡").publishTask).type);
        }
        AddPostActivity add = publish(circle.forum, "第6帖", "打卡");
        ApiResult asked = result(add.publishTask);
        assertEquals(ApiResult.TYPE_CHALLENGE_FAILED, asked.type);
        assertEquals(2004, asked.code);
        assertTrue(((String) asked.data).startsWith(server));
        VerifyCodeDialog dialog = (VerifyCodeDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        answer(dialog, "abcd");
        ApiResult wrong = result(add.publishTask);
        assertEquals(ApiResult.TYPE_CHALLENGE_REQUEST, wrong.type);
        assertNotEquals(asked.data, wrong.data);
        assertEquals(null, listed(circle, "第6帖"));

        answer((VerifyCodeDialog) ShadowDialog.getLatestDialog(),
                ReplacementServer.captchaCode((String) wrong.data));
        assertEquals(0, result(add.publishTask).type);
        assertTrue(add.isFinishing());
        assertNotNull(listed(circle, "第6帖"));
    }
}
