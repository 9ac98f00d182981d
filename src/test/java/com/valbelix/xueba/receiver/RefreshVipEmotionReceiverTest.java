/*
 * Logs in, opens AddPostActivity for a forum and counts the emotion packs in its panel: one before
 * a VipEmotionTask run against the test server and three after it. This shows that faces fetched
 * after the panel is already showing still appear in it, once the main looper has run briefly
 * after the task finishes.
 */
package com.valbelix.xueba.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.request.task.VipEmotionTask;
import com.valbelix.xueba.ui.circle.AddPostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RefreshVipEmotionReceiverTest {
    private Application app;
    private String server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(app);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    @Test
    public void theVipFacesFetchedLaterAppearInTheOpenEmotionPanel() {
        TestServer.login(app, "weibo", "9001");
        Forum forum = new Forum();
        forum.forumId = 1;
        forum.name = "语文";
        AddPostActivity post = Robolectric.buildActivity(AddPostActivity.class,
                new Intent(app, AddPostActivity.class).putExtra("extra_forum", forum)).setup().get();
        RecyclerView packs = (RecyclerView) post.findViewById(R.id.emotion_view_recyclerview);
        // Before the fetch, the panel holds a single pack.
        assertEquals(1, packs.getAdapter().getItemCount());

        VipEmotionTask task = new VipEmotionTask(app);
        task.execute();
        TestServer.finish(task);
        // idleFor advances the main looper's clock by 100 ms, so posts the finished task queued
        // with a delay run before the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // Written as 1 + 2: the one pack counted above plus two more after the fetch.
        assertEquals(1 + 2, packs.getAdapter().getItemCount());
    }
}
