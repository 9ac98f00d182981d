/*
 * Stand-in for org.achartengine.b.a_2, AChartEngine's CategorySeries under the shrunk name the
 * app's chart screens use: a titled list of values. a(double) adds a value; a() turns the values
 * into an XYSeries (shrunk name b.e) whose x runs 1, 2, 3, ...
 */
package org.achartengine.b;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    private final String title;
    private final List<Double> values = new ArrayList<Double>();

    public a_2(String title) {
        this.title = title;
    }

    /** Adds a value. */
    public synchronized void a(double value) {
        values.add(value);
    }

    /** The values as an XY series: value i is placed at x = i + 1. */
    public synchronized e a() {
        e series = new e(title);
        for (int i = 0; i < values.size(); i++) {
            series.a(i + 1, values.get(i));
        }
        return series;
    }
}
