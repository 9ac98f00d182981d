package com.valbelix.xueba.ui.circle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.ui.FragmentTabForum;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.ui.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CircleScratchTest {
    private Context context;
    private String server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    static void openFromTab(MainActivity main, String name) {
        android.view.View tab = main.getSupportFragmentManager().findFragmentById(R.id.real_tabcontent).getView();
        android.widget.ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView) tab.findViewById(R.id.listview)).getRefreshableView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            GridView grid = Steps.find(rows.getAdapter().getView(i, null, rows), GridView.class);
            for (int j = 0; grid != null && j < grid.getAdapter().getCount(); j++) {
                if (name.equals(((com.valbelix.xueba.entity.circle.Forum) grid.getAdapter().getItem(j)).name)) {
                    Steps.click(grid, j);
                    return;
                }
            }
        }
        throw new AssertionError("no circle " + name);
    }

    @Test
    public void scratch() {
        TestServer.login(context, "weibo", "7001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
        Steps.idle();
        main.findViewById(R.id.tab_circle).performClick();
        Steps.idle();
        Steps.layout(main);
        Screens.waitFor(() -> Screens.withText(main.getWindow().getDecorView(), "数学") != null);
        Steps.layout(main);
        System.out.println("TAB:\n" + Steps.texts(main.getWindow().getDecorView()));
        openFromTab(main, "数学");
        Steps.idle();
        Activity list = Steps.follow(main);
        Screens.waitFor(() -> false == true);
        Steps.layout(list);
        System.out.println("LIST " + list.getClass() + ":\n" + Steps.texts(list.getWindow().getDecorView()));
    }
}
