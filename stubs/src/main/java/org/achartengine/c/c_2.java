/*
 * Stand-in for org.achartengine.c.c_2, AChartEngine's SimpleSeriesRenderer under the shrunk name
 * the app's chart screens use: how one series is drawn. a(int) sets its colour, a(boolean) whether
 * the values are written on the chart, a(float) the size of those value texts.
 */
package org.achartengine.c;

import android.graphics.Color;

public class c_2 {

    private int color = Color.BLUE;
    private boolean displayChartValues;
    private float chartValuesTextSize = 10f;

    /** Sets the series colour. */
    public void a(int color) {
        this.color = color;
    }

    /** Sets whether each value is written next to its bar or point. */
    public void a(boolean display) {
        displayChartValues = display;
    }

    /** Sets the text size of the written values. */
    public void a(float textSize) {
        chartValuesTextSize = textSize;
    }

    public int getColor() {
        return color;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }

    public float getChartValuesTextSize() {
        return chartValuesTextSize;
    }
}
