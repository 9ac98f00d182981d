/*
 * Stand-in for org.achartengine.b.d_2, AChartEngine's XYMultipleSeriesDataset under the shrunk name
 * the app's chart screens use: the XY series (shrunk name b.e) a chart draws. a(e) adds one.
 */
package org.achartengine.b;

import java.util.ArrayList;
import java.util.List;

public class d_2 {

    private final List<e> series = new ArrayList<e>();

    /** Adds a series. */
    public synchronized void a(e s) {
        series.add(s);
    }

    public synchronized int getSeriesCount() {
        return series.size();
    }

    public synchronized e getSeriesAt(int index) {
        return series.get(index);
    }
}
