/*
 * Stand-in for org.achartengine.b.e, AChartEngine's XYSeries under the shrunk name the app's chart
 * screens use: a titled list of (x, y) points. a(double, double) adds a point.
 */
package org.achartengine.b;

import java.util.ArrayList;
import java.util.List;

public class e {

    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();

    public e(String title) {
        this.title = title;
    }

    /** Adds the point (x, y). */
    public synchronized void a(double x, double y) {
        points.add(new double[] {x, y});
    }

    public String getTitle() {
        return title;
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }
}
