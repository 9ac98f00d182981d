package com.valbelix.xueba.ui.qa;

import android.content.Context;
import android.net.Uri;

import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.task.ImageUploadTask;
import com.valbelix.xueba.ui.UiDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QaScratchTest {
    Context context;
    String server;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
        TestServer.login(context, "weibo", "9001");
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    ImageUploadTask t;
    Object m(String name) throws Exception {
        java.lang.reflect.Method mm = ImageUploadTask.class.getDeclaredMethod(name);
        mm.setAccessible(true);
        return mm.invoke(t);
    }

    @Test
    public void all() throws Exception {
        File f = UiDriver.picture(context.getCacheDir(), "x.jpg", 800, 600);
        t = new ImageUploadTask(context) {
            @Override
            protected Object runInBackground() {
                return null;
            }
        };
        Thread th = new Thread(() -> {
            try {
                com.valbelix.xueba.entity.circle.UploadPolicy pol = (com.valbelix.xueba.entity.circle.UploadPolicy) m("getToken");
                System.out.println("SCRATCH token=" + pol);
                String tmp = new File(context.getCacheDir(), "t.jpg").getAbsolutePath();
                System.out.println("SCRATCH compress=" + t.compressImage(context, Uri.fromFile(f), tmp) + " len=" + new File(tmp).length());
                try {
                    android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    android.graphics.BitmapFactory.decodeFile(tmp, o);
                    System.out.println("SCRATCH bounds " + o.outWidth + "x" + o.outHeight);
                    System.out.println("SCRATCH dir " + com.valbelix.xueba.common.FileConfig.getImageCacheDir() + " ext=" + com.valbelix.lib.util.FileUtils.isExternalStorageAvailable());
                    long kb = com.valbelix.lib.util.FileUtils.getFileSize(tmp);
                    System.out.println("SCRATCH size " + kb);
                } catch (Throwable e) { e.printStackTrace(System.out); }
                if (pol != null) {
                    com.valbelix.xueba.api.StudyApi api = new com.valbelix.xueba.api.StudyApi(context);
                    com.valbelix.lib.net.HttpResponse r = api.uploadFile(pol.url, pol.policy, pol.signature, tmp, null);
                    System.out.println("SCRATCH upload resp=" + (r == null ? null : r.getBody()));
                }
                com.valbelix.xueba.api.StudyApi api = new com.valbelix.xueba.api.StudyApi(context);
                com.valbelix.lib.net.HttpResponse r = api.getUploadToken("forum");
                System.out.println("SCRATCH token resp=" + (r == null ? null : r.getBody()));
                System.out.println("SCRATCH upload=" + t.uploadImage(Uri.fromFile(f)));
            } catch (Throwable e) {
                System.out.println("SCRATCH threw");
                e.printStackTrace(System.out);
            }
        });
        th.start();
        th.join();
    }
}
