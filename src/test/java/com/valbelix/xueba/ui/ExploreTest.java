/*
 * Signs in during setUp, opens MainActivity, switches to the Explore tab and waits until the
 * server's rows are shown. One test taps rows and checks which activity each would start,
 * following the more-tools row one screen further. The other lays the screen out with native
 * graphics and checks that a row's icon, name and description, and one entry of the top grid, are
 * fully visible. Rows are found by their text and then by climbing to the row container.
 */
package com.valbelix.xueba.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.ui.monitor.MonitorActivity;
import com.valbelix.xueba.ui.tools.AppsActivity;
import com.valbelix.xueba.ui.tools.CountDownActivity;
import com.valbelix.xueba.ui.tools.MakeMoneyActivity;
import com.valbelix.xueba.ui.tools.ToolsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The Explore tab's rows that the server lists, as a signed-in user taps them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreTest {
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
    }

    /** The Explore tab of the main screen, once the server's rows are shown. */
    private static View exploreTab(MainActivity main) {
        // The click switches the fragment; idling commits it before the container's view is read.
        main.findViewById(R.id.tab_data).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View tab = main.getSupportFragmentManager().findFragmentById(R.id.real_tabcontent).getView();
        // The more-tools text appears only once the rows have loaded, so waiting for it marks the
        // tab as ready.
        assertTrue(Screens.waitFor(() -> Screens.withText(tab, "更多工具") != null));
        return tab;
    }

    /** The row that shows the name. */
    private static View row(View tab, String name) {
        View row = Screens.withText(tab, name);
        // Climbs from the text view to the enclosing row with id item_explore_dashboard; a text
        // outside any such row ends in an exception rather than a wrong view.
        while (row.getId() != R.id.item_explore_dashboard) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static void tapRow(View tab, String name) {
        row(tab, name).performClick();
    }

    @Test
    public void eachListedRowOpensItsScreenAndMoreToolsLeadsToTheCountDownList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        View tab = exploreTab(main);

        String[] names = {"赚学币", "应用推荐", "专注监督"};
        Class<?>[] screens = {MakeMoneyActivity.class, AppsActivity.class, MonitorActivity.class};
        for (int i = 0; i < names.length; i++) {
            tapRow(tab, names[i]);
            // Resolving through the package manager compares the activity the intent would
            // actually open, whether or not the intent names a component.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        }

        tapRow(tab, "更多工具");
        // Steps.follow turns main's last start into an activity, which must be the tools list.
        Activity tools = Steps.follow(main);
        assertTrue(tools instanceof ToolsActivity);
        // Idle before clicking so pending main-thread work on the new screen has run.
        shadowOf(Looper.getMainLooper()).idle();
        tools.findViewById(R.id.item_countdown).performClick();
        assertEquals(CountDownActivity.class.getName(),
                shadowOf(tools).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowsShowIconNameAndDescriptionWithinTheirHeightAndTheTopEntryItsName() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        View tab = exploreTab(main);
        // Layout first so the views have real sizes for the shownWhole checks.
        Steps.layout(main);
        View row = row(tab, "专注监督");
        Screens.shownWhole(row.findViewById(R.id.item_explore_icon));
        Screens.shownWhole(Screens.withText(row, "专注监督"));
        Screens.shownWhole(Screens.withText(row, "让手机帮你专心"));
        // The top entry sits in the grid view, so it is looked up there rather than in the row.
        Screens.shownWhole(Screens.withText(tab.findViewById(R.id.fragment_tab_explore_gridview), "学霸商城"));
    }
}
