package com.valbelix.xueba.ui.circle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.view.TitleView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the circles tab of the main screen as a user sees it (its two groups, my circles
 * and recommended circles), and the rows of the circle screens' lists.
 */
final class CircleTab {
    final MainActivity main;

    private CircleTab(MainActivity main) {
        this.main = main;
    }

    /** Opens the main screen and taps the circles tab; waits until the recommended group shows. */
    static CircleTab open(Context context) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class))
                .setup().get();
        Steps.idle();
        main.findViewById(R.id.tab_circle).performClick();
        Steps.idle();
        CircleTab tab = new CircleTab(main);
        Steps.until(() -> !tab.group(1).isEmpty());
        return tab;
    }

    private ListView rows() {
        View view = main.getSupportFragmentManager().findFragmentById(R.id.real_tabcontent).getView();
        return ((PullToRefreshListView) view.findViewById(R.id.listview)).getRefreshableView();
    }

    private GridView grid(int group) {
        ListView rows = rows();
        return Steps.find(rows.getAdapter().getView(group, null, rows), GridView.class);
    }

    /** The circle names of a group: 0 my circles, 1 recommended. */
    List<String> group(int group) {
        GridView grid = grid(group);
        List<String> names = new ArrayList<String>();
        for (int i = 0; grid.getVisibility() == View.VISIBLE && i < grid.getAdapter().getCount(); i++) {
            names.add(((Forum) grid.getAdapter().getItem(i)).name);
        }
        return names;
    }

    /** Taps the circle in either group and starts the screen it opens. */
    Activity openCircle(String name) {
        for (int group = 0; group < 2; group++) {
            int at = group(group).indexOf(name);
            if (at >= 0) {
                Steps.click(grid(group), at);
                return Steps.follow(main);
            }
        }
        throw new AssertionError("no circle " + name + " on the tab");
    }

    /** Taps the add button of the tab's title bar and starts the circle directory. */
    CustomCircleActivity openDirectory() {
        View view = main.getSupportFragmentManager().findFragmentById(R.id.real_tabcontent).getView();
        ((TitleView) view.findViewById(R.id.title)).rightButton.performClick();
        return Steps.start(main, CustomCircleActivity.class);
    }

    /** The position of the row whose text view with the id shows the text. */
    static int rowWith(AdapterView<?> list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View label = row.findViewById(textId);
            if (label instanceof android.widget.TextView
                    && text.contentEquals(((android.widget.TextView) label).getText())) {
                return i;
            }
        }
        return -1;
    }

    /** The drawable resource an image view of a list row shows. */
    static int image(ListView list, int position, int viewId) {
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(((ImageView) row.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    /** Clicks a view of a list row, as a finger on that view of the row does. */
    static void clickInRow(ListView list, int position, int viewId) {
        View row = list.getAdapter().getView(position, null, list);
        assertTrue(row.findViewById(viewId).performClick());
        Steps.idle();
    }
}
