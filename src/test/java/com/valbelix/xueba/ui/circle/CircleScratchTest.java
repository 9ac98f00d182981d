package com.valbelix.xueba.ui.circle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CircleScratchTest {
    @Test
    public void scratch() throws Exception {
        Class<?> store = Class.forName("replacement.server.Store");
        java.lang.reflect.Method now = store.getDeclaredMethod("now");
        now.setAccessible(true);
        System.out.println("T0 " + System.currentTimeMillis() + " server " + now.invoke(null) + " loader " + store.getClassLoader());
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 24 * 3600 * 1000L);
        System.out.println("T1 " + System.currentTimeMillis() + " server " + now.invoke(null));
        Thread t = new Thread(() -> {
            try { System.out.println("T2 thread server " + now.invoke(null) + " " + System.currentTimeMillis()); } catch (Exception e) { e.printStackTrace(); }
        });
        t.start(); t.join();
    }
}
