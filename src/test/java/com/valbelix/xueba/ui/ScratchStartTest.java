package com.valbelix.xueba.ui;

import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.config.AccountManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchStartTest {
    static void png(Activity a, String f) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    @Test
    public void shots() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String server = TestServer.start(context);
        AccountManager.getInstance(context).logout();
        TestServer.login(context, "weibo", "9001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
        for (int i = 0; i < 200; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5); }
        png(main, "/tmp/xb/start/main_home.png");
        main.findViewById(R.id.tab_circle).performClick();
        for (int i = 0; i < 200; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5); }
        png(main, "/tmp/xb/start/main_circle.png");
        GuideGradeActivity g = Robolectric.buildActivity(GuideGradeActivity.class, new Intent(context, GuideGradeActivity.class)).setup().get();
        png(g, "/tmp/xb/start/grade.png");
        shadowOf((GridView) g.findViewById(R.id.gridview)).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        png(g, "/tmp/xb/start/sex.png");
        TestServer.stop(server);
    }
}
