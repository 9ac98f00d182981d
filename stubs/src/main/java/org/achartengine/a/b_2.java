/*
 * Stand-in for org.achartengine.a.b_2, AChartEngine's BarChart under the shrunk name the app's
 * chart screens use. Only its bar Type enum (shrunk name a_2) is called.
 */
package org.achartengine.a;

public class b_2 {

    /** BarChart.Type: DEFAULT draws the series' bars side by side. */
    public enum a_2 {
        DEFAULT, STACKED
    }
}
