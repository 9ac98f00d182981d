/*
 * Stand-in for org.achartengine.c.d_2, AChartEngine's XYMultipleSeriesRenderer under the shrunk
 * names the app's chart screens call: axis ranges, text labels, colours, margins and switches for
 * a whole chart, plus one series renderer (shrunk name c.c_2) per series.
 *
 * The shrunk names carry no meaning of their own; the role of each is read from how the callers
 * use it (ranges set just before the labels that fit them, colours given theme text colours, ...)
 * and written beside it. Values the callers never set keep AChartEngine's defaults.
 */
package org.achartengine.c;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class d_2 {

    private final List<c_2> renderers = new ArrayList<c_2>();
    private double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN;
    private double barSpacing = 0;
    private float labelsTextSize = 10f;
    private float axisTitleTextSize = 12f;
    private float legendTextSize = 12f;
    private boolean showGrid;
    private boolean antialiasing = true;
    private boolean applyBackgroundColor;
    private boolean showAxes = true;
    private boolean showLegend = true;
    private boolean zoomButtonsVisible;
    private boolean clickEnabled;
    private boolean panX = true, panY = true, zoomX = true, zoomY = true;
    private int labelsColor = Color.LTGRAY;
    private int xLabelsColor = Color.LTGRAY;
    private int yLabelsColor = Color.LTGRAY;
    private int axesColor = Color.LTGRAY;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private int marginsColor = Color.TRANSPARENT;
    private int xLabels = 5;
    private int yLabels = 5;
    /** top, left, bottom, right */
    private int[] margins = new int[] {20, 30, 10, 20};
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();
    private final Map<Double, String> yTextLabels = new TreeMap<Double, String>();

    /** Adds the renderer of the next series. */
    public void a(c_2 renderer) {
        renderers.add(renderer);
    }

    /** Sets the smallest x shown (left edge). */
    public void a(double min) {
        xMin = min;
    }

    /** Sets the largest x shown (right edge). */
    public void b(double max) {
        xMax = max;
    }

    /** Sets the smallest y shown (bottom edge). */
    public void c(double min) {
        yMin = min;
    }

    /** Sets the largest y shown (top edge). */
    public void d(double max) {
        yMax = max;
    }

    /** Sets the gap between bars as a share of the bar width. */
    public void e(double spacing) {
        barSpacing = spacing;
    }

    /** Sets the text size of the axis labels. */
    public void a(float size) {
        labelsTextSize = size;
    }

    /** Sets the text size of the axis titles. */
    public void b(float size) {
        axisTitleTextSize = size;
    }

    /** Sets the text size of the legend. */
    public void d(float size) {
        legendTextSize = size;
    }

    /** Sets whether grid lines are drawn at the y labels. */
    public void a(boolean show) {
        showGrid = show;
    }

    /** Sets whether drawing is antialiased. */
    public void b(boolean enabled) {
        antialiasing = enabled;
    }

    /** Sets whether a background colour is painted behind the plot. */
    public void c(boolean apply) {
        applyBackgroundColor = apply;
    }

    /** Sets whether the axes are drawn. */
    public void d(boolean show) {
        showAxes = show;
    }

    /** Sets whether the legend is drawn. */
    public void e(boolean show) {
        showLegend = show;
    }

    /** Sets whether zoom buttons are shown (the stand-in has none). */
    public void f(boolean visible) {
        zoomButtonsVisible = visible;
    }

    /** Sets whether the chart reacts to clicks (the stand-in never does). */
    public void g(boolean enabled) {
        clickEnabled = enabled;
    }

    /** Sets whether the chart pans along x and y (the stand-in never pans). */
    public void a(boolean x, boolean y) {
        panX = x;
        panY = y;
    }

    /** Sets whether the chart zooms along x and y (the stand-in never zooms). */
    public void b(boolean x, boolean y) {
        zoomX = x;
        zoomY = y;
    }

    /** Sets the colour of the y labels of the given scale (the stand-in has one scale). */
    public void a(int scale, int color) {
        yLabelsColor = color;
    }

    /** Sets the grid colour. */
    public void b(int color) {
        gridColor = color;
    }

    /** Sets the colour of the axis titles and the legend. */
    public void c(int color) {
        labelsColor = color;
    }

    /** Sets the axes colour. */
    public void d(int color) {
        axesColor = color;
    }

    /** Sets how many numeric x labels are drawn (0: only the text labels). */
    public void p(int count) {
        xLabels = count;
    }

    /** Sets how many numeric y labels are drawn (0: only the text labels). */
    public void r(int count) {
        yLabels = count;
    }

    /** Sets the colour painted around the plot (the margins). */
    public void s(int color) {
        marginsColor = color;
    }

    /** Sets the colour of the x labels. */
    public void w(int color) {
        xLabelsColor = color;
    }

    /** Sets the margins in pixels: top, left, bottom, right. */
    public void a(int[] margins) {
        this.margins = margins;
    }

    /** Sets how the y labels are aligned to the left edge of the plot. */
    public void a(Paint.Align align) {
        yLabelsAlign = align;
    }

    /** Adds a text label under x. A '\n' starts a second line. */
    public synchronized void a(double x, String text) {
        xTextLabels.put(x, text);
    }

    /** Adds a text label at y. */
    public synchronized void b(double y, String text) {
        yTextLabels.put(y, text);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public c_2 getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public double getXAxisMin() {
        return xMin;
    }

    public double getXAxisMax() {
        return xMax;
    }

    public double getYAxisMin() {
        return yMin;
    }

    public double getYAxisMax() {
        return yMax;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public boolean isAntialiasing() {
        return antialiasing;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public int getYLabelsColor() {
        return yLabelsColor;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public int getGridColor() {
        return gridColor;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public int getXLabels() {
        return xLabels;
    }

    public int getYLabels() {
        return yLabels;
    }

    public int[] getMargins() {
        return margins;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public synchronized Map<Double, String> getXTextLabels() {
        return new TreeMap<Double, String>(xTextLabels);
    }

    public synchronized Map<Double, String> getYTextLabels() {
        return new TreeMap<Double, String>(yTextLabels);
    }
}
