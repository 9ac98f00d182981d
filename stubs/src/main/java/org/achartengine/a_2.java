/*
 * Stand-in for org.achartengine.a_2, AChartEngine's ChartFactory under the shrunk name the app's
 * chart screens use: builds the chart view (shrunk name b_2) for a dataset and its renderer, as a
 * line chart (three arguments) or a bar chart (with a bar type).
 */
package org.achartengine;

import android.content.Context;

public class a_2 {

    /** A line chart of the dataset's XY series. */
    public static b_2 a(Context context, org.achartengine.b.d_2 dataset, org.achartengine.c.d_2 renderer) {
        return new b_2(context, dataset, renderer, false);
    }

    /** A bar chart of the dataset's XY series. */
    public static b_2 a(Context context, org.achartengine.b.d_2 dataset, org.achartengine.c.d_2 renderer,
            org.achartengine.a.b_2.a_2 type) {
        return new b_2(context, dataset, renderer, true);
    }
}
