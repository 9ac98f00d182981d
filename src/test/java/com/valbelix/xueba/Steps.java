package com.valbelix.xueba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.app.usage.UsageStatsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.request.loader.ImageUpload;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.function.BooleanSupplier;

/**
 * Test helper: goes through the app's screens as a user and the host do (follows started
 * activities and services, taps list rows, reads texts, lays a screen out, reports a web page as
 * loaded, installs another app, grants usage access) and waits for the app's background work.
 */
public final class Steps {

    private Steps() {
    }

    /** Installs another app on the device under the given label. */
    public static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Signs in as the platform user and asks a question (what the ask screen sends); its id. */
    public static long ask(Context context, String platformUid, String gradeId, String courseId, String text)
            throws Exception {
        TestServer.login(context, "weibo", platformUid);
        JSONObject json = new QuestionApi(context).addQuestion(new ImageUpload(gradeId, courseId, text, null, null, null)).getJson();
        return json.getJSONObject("data").getLong("question_id");
    }

    /**
     * A study session (type 1) of the given length in seconds that began the given seconds ago,
     * as the study screen makes one.
     */
    public static MonitorTask studyTask(int secondsAgo, int length) {
        MonitorTask task = new MonitorTask();
        task.type = 1;
        task.startTime = (int) (System.currentTimeMillis() / 1000) - secondsAgo;
        task.timeOffset = length;
        task.endTime = task.startTime + length;
        return task;
    }

    /** The system's settings app offers the usage-access page. */
    public static void usageAccessPage() {
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "UsageAccessSettings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), settings);
    }

    /**
     * Usage access is granted: the system's usage stats report the package as used last at
     * lastTimeUsed (the latest such time names the app in front).
     */
    public static void used(String packageName, long lastTimeUsed) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager.class))
                .addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                        .setPackageName(packageName).setFirstTimeStamp(0)
                        .setLastTimeStamp(Long.MAX_VALUE / 2).setLastTimeUsed(lastTimeUsed).build());
    }

    /** Runs the services the app started, as the system would, and returns the last one. */
    public static Service runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Service last = null;
        Intent intent;
        int id = 1;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            try {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                last = Robolectric.buildService(type, intent).create().startCommand(0, id++).get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return last;
    }

    /** The web engine's part: reports the page it was given as loaded. */
    public static void pageLoaded(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        idle();
    }

    public static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webview);
    }

    public static <T extends Activity> T start(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    public static String text(AdapterView<?> list, int position) {
        return find(list.getAdapter().getView(position, null, list), TextView.class).getText().toString();
    }

    public static <T extends View> T row(ListView list, int position, Class<T> type) {
        return find(list.getAdapter().getView(position, null, list), type);
    }

    /** Measures and lays the screen out, so that lists make their rows. */
    public static void layout(Activity activity) {
        layout(activity.getWindow().getDecorView());
    }

    /** Measures and lays a window's root view out at 480x800. */
    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper and its clock run as TestServer.until does; fails if the condition
     * never holds.
     */
    public static void until(BooleanSupplier condition) {
        if (!TestServer.until(condition)) {
            throw new AssertionError("timed out");
        }
    }

    /** The view on the screen whose android:onClick names the handler (found by clicking none). */
    public static View withOnClick(Activity activity, String handler) {
        return withOnClick(activity.getWindow().getDecorView(), activity, handler);
    }

    private static View withOnClick(View view, Activity activity, String handler) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withOnClick(group.getChildAt(i), activity, handler);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        return view.hasOnClickListeners() && handler.equals(onClickName(view)) ? view : null;
    }

    private static String onClickName(View view) {
        Object listener = shadowOf(view).getOnClickListener();
        try {
            java.lang.reflect.Field name = listener.getClass().getDeclaredField("mMethodName");
            name.setAccessible(true);
            return (String) name.get(listener);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** The texts of the visible text views under root, list rows included, one a line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collectTexts(root, out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                collectTexts(list.getAdapter().getView(i, null, list), out);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    /** The activity the next started intent names or resolves to, started as the system would. */
    public static Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", intent != null);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : from.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ListView && ((ListView) root).getAdapter() instanceof HeaderViewListAdapter) {
            ListView list = (ListView) root;
            for (int i = 0; i < list.getHeaderViewsCount(); i++) {
                T found = find(list.getAdapter().getView(i, null, list), type);
                if (found != null) {
                    return found;
                }
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
