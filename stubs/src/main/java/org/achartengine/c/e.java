/*
 * Stand-in for org.achartengine.c.e, AChartEngine's XYSeriesRenderer under the shrunk name the
 * app's chart screens use: a series renderer for line charts. c(float) sets the line width,
 * b(float) the stroke width of the point marks, a(PointStyle) how points are marked.
 */
package org.achartengine.c;

public class e extends c_2 {

    private float lineWidth = 1f;
    private float pointStrokeWidth = 1f;
    private org.achartengine.a.e pointStyle = org.achartengine.a.e.POINT;

    /** Sets the line width in pixels. */
    public void c(float width) {
        lineWidth = width;
    }

    /** Sets the stroke width of the point marks in pixels. */
    public void b(float width) {
        pointStrokeWidth = width;
    }

    /** Sets how points are marked. */
    public void a(org.achartengine.a.e style) {
        pointStyle = style;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public float getPointStrokeWidth() {
        return pointStrokeWidth;
    }

    public org.achartengine.a.e getPointStyle() {
        return pointStyle;
    }
}
