package com.valbelix.xueba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valbelix.xueba.api.BaseApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import replacement.server.ReplacementServer;

/**
 * The README's start command: does the host's part and no more. It starts the replacement server
 * on a loopback port and points the app at it, starts the launcher activity the manifest names,
 * lets the main looper run, follows each activity the app starts, and prints the activity showing
 * with the texts on its screen. With -Dstart.png=FILE it also writes a picture of the screen.
 * Run: mvn -q test -Dtest=AppStart -Dstart.seconds=5 [-Dstart.png=target/screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String server = ReplacementServer.start();
        BaseApi.setHost(context, server);
        System.out.println("server: " + server);

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        long seconds = Long.getLong("start.seconds", 5);
        Activity showing = null;
        for (int hop = 0; intent != null && hop < 10; hop++) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            showing = Robolectric.buildActivity(screen, intent).setup().get();
            for (int second = 0; second < seconds; second++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            intent = shadowOf(showing).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                intent = null;
            }
            System.out.println("started: " + screen.getName() + (showing.isFinishing() ? " (finished)" : ""));
        }
        View root = showing.getWindow().getDecorView();
        System.out.println("showing: " + showing.getClass().getName());
        printTexts(root);
        String png = System.getProperty("start.png");
        if (png != null && !png.isEmpty()) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + png);
        }
        ReplacementServer.stop(server);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  text: " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
