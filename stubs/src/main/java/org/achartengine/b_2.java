/*
 * Stand-in for org.achartengine.b_2, AChartEngine's GraphicalView under the shrunk name the app's
 * chart screens use: a View that draws the chart on its canvas. It draws the series it is given as
 * bars or as a line with point marks, inside the renderer's margins and axis ranges, with the
 * renderer's text labels, colours, grid, axes and legend. It neither pans nor zooms.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import java.util.Map;

public class b_2 extends View {

    private final org.achartengine.b.d_2 dataset;
    private final org.achartengine.c.d_2 renderer;
    private final boolean bars;
    private final Paint paint = new Paint();

    b_2(Context context, org.achartengine.b.d_2 dataset, org.achartengine.c.d_2 renderer, boolean bars) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.bars = bars;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        paint.reset();
        paint.setAntiAlias(renderer.isAntialiasing());
        float textSize = renderer.getLabelsTextSize();
        int[] m = renderer.getMargins();
        int legendHeight = renderer.isShowLegend() ? (int) (renderer.getLegendTextSize() * 2) : 0;
        Rect plot = new Rect(m[1], m[0], width - m[3], height - m[2] - legendHeight);
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }
        if (renderer.getMarginsColor() != 0) {
            canvas.drawColor(renderer.getMarginsColor());
        }

        double[] range = dataRange();
        double xMin = pick(renderer.getXAxisMin(), range[0]);
        double xMax = pick(renderer.getXAxisMax(), range[1]);
        double yMin = pick(renderer.getYAxisMin(), Math.min(0, range[2]));
        double yMax = pick(renderer.getYAxisMax(), range[3]);
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }

        // Grid lines at the y text labels, or at the numeric y steps.
        Map<Double, String> yText = renderer.getYTextLabels();
        // Only horizontal lines at the y text labels are drawn here, with no lines at the x labels
        // or at numeric y steps, whereas AChartEngine also draws grid lines at the x labels.
        if (renderer.isShowGrid() && renderer.getGridColor() != 0) {
            paint.setColor(renderer.getGridColor());
            paint.setStrokeWidth(1f);
            for (double y : yText.keySet()) {
                float py = mapY(y, yMin, yMax, plot);
                canvas.drawLine(plot.left, py, plot.right, py, paint);
            }
        }

        // Series.
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            org.achartengine.b.e series = dataset.getSeriesAt(s);
            org.achartengine.c.c_2 sr = renderer.getSeriesRendererCount() == 0 ? new org.achartengine.c.c_2()
                    : renderer.getSeriesRendererAt(s % renderer.getSeriesRendererCount());
            if (bars) {
                drawBars(canvas, series, sr, s, xMin, xMax, yMin, yMax, plot);
            } else {
                drawLine(canvas, series, sr, xMin, xMax, yMin, yMax, plot);
            }
        }

        // Axes.
        if (renderer.isShowAxes() && renderer.getAxesColor() != 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(renderer.getAxesColor());
            canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
            canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        }

        // X labels: the text labels, then numeric ones when asked for.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setColor(renderer.getXLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            float px = mapX(label.getKey(), xMin, xMax, plot);
            String[] lines = label.getValue().split("\n");
            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], px, plot.bottom + textSize * (i + 1) * 1.2f, paint);
            }
        }
        // Draws n + 1 numeric labels that split the range evenly; for a range of 1 to 5 with n = 4
        // they read 1, 2, 3, 4, 5. AChartEngine instead rounds to tidy steps and treats the count
        // only as a hint.
        for (int i = 0, n = renderer.getXLabels(); n > 0 && i <= n; i++) {
            double x = xMin + (xMax - xMin) * i / n;
            canvas.drawText(format(x), mapX(x, xMin, xMax, plot), plot.bottom + textSize * 1.2f, paint);
        }

        // Y labels, aligned to the left edge of the plot.
        paint.setColor(renderer.getYLabelsColor());
        Paint.Align align = renderer.getYLabelsAlign();
        paint.setTextAlign(align);
        float labelX = align == Paint.Align.LEFT ? plot.left + 2 : plot.left - 2;
        for (Map.Entry<Double, String> label : yText.entrySet()) {
            float py = mapY(label.getKey(), yMin, yMax, plot);
            canvas.drawText(label.getValue(), labelX, py - 2, paint);
        }
        for (int i = 0, n = renderer.getYLabels(); n > 0 && i <= n; i++) {
            double y = yMin + (yMax - yMin) * i / n;
            canvas.drawText(format(y), labelX, mapY(y, yMin, yMax, plot) - 2, paint);
        }

        // Legend: one title per series in its colour.
        if (renderer.isShowLegend()) {
            float legendSize = renderer.getLegendTextSize();
            paint.setTextSize(legendSize);
            paint.setTextAlign(Paint.Align.LEFT);
            float x = plot.left;
            float y = height - legendSize * 0.5f;
            for (int s = 0; s < dataset.getSeriesCount(); s++) {
                org.achartengine.c.c_2 sr = renderer.getSeriesRendererCount() == 0 ? new org.achartengine.c.c_2()
                        : renderer.getSeriesRendererAt(s % renderer.getSeriesRendererCount());
                paint.setColor(sr.getColor());
                canvas.drawRect(x, y - legendSize * 0.6f, x + legendSize * 0.6f, y, paint);
                paint.setColor(renderer.getLabelsColor());
                String title = String.valueOf(dataset.getSeriesAt(s).getTitle());
                canvas.drawText(title, x + legendSize, y, paint);
                x += legendSize * 2 + paint.measureText(title);
            }
        }
    }

    private void drawBars(Canvas canvas, org.achartengine.b.e series, org.achartengine.c.c_2 sr, int index,
            double xMin, double xMax, double yMin, double yMax, Rect plot) {
        int seriesCount = Math.max(1, dataset.getSeriesCount());
        float unit = (float) (plot.width() / (xMax - xMin));
        float slot = unit / (float) (1 + renderer.getBarSpacing());
        float barWidth = slot / seriesCount;
        float base = mapY(Math.max(yMin, 0), yMin, yMax, plot);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < series.getItemCount(); i++) {
            float center = mapX(series.getX(i), xMin, xMax, plot);
            float left = center - slot / 2 + barWidth * index;
            float top = mapY(series.getY(i), yMin, yMax, plot);
            paint.setColor(sr.getColor());
            canvas.drawRect(left, Math.min(top, base), left + barWidth, Math.max(top, base), paint);
            drawValue(canvas, sr, series.getY(i), left + barWidth / 2, Math.min(top, base));
        }
    }

    private void drawLine(Canvas canvas, org.achartengine.b.e series, org.achartengine.c.c_2 sr,
            double xMin, double xMax, double yMin, double yMax, Rect plot) {
        org.achartengine.c.e xy = sr instanceof org.achartengine.c.e ? (org.achartengine.c.e) sr : null;
        paint.setColor(sr.getColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(xy == null ? 1f : xy.getLineWidth());
        Path path = new Path();
        for (int i = 0; i < series.getItemCount(); i++) {
            float px = mapX(series.getX(i), xMin, xMax, plot);
            float py = mapY(series.getY(i), yMin, yMax, plot);
            if (i == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        canvas.drawPath(path, paint);
        org.achartengine.a.e style = xy == null ? org.achartengine.a.e.POINT : xy.getPointStyle();
        float radius = Math.max(3f, xy == null ? 1f : xy.getPointStrokeWidth());
        for (int i = 0; i < series.getItemCount(); i++) {
            float px = mapX(series.getX(i), xMin, xMax, plot);
            float py = mapY(series.getY(i), yMin, yMax, plot);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(sr.getColor());
            switch (style) {
                case CIRCLE:
                    canvas.drawCircle(px, py, radius, paint);
                    break;
                // TRIANGLE and DIAMOND are filled as squares here, unlike AChartEngine, which
                // draws triangle and diamond shapes.
                case SQUARE:
                case DIAMOND:
                case TRIANGLE:
                    canvas.drawRect(px - radius, py - radius, px + radius, py + radius, paint);
                    break;
                case X:
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(px - radius, py - radius, px + radius, py + radius, paint);
                    canvas.drawLine(px - radius, py + radius, px + radius, py - radius, paint);
                    break;
                // POINT leaves no mark in this stub, unlike AChartEngine, which draws a dot at
                // each point; the value text is still drawn when chart values are on.
                default:
                    break;
            }
            drawValue(canvas, sr, series.getY(i), px, py - radius);
        }
    }

    private void drawValue(Canvas canvas, org.achartengine.c.c_2 sr, double value, float x, float y) {
        if (!sr.isDisplayChartValues() || sr.getChartValuesTextSize() <= 0) {
            return;
        }
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(sr.getChartValuesTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(format(value), x, y - 2, paint);
        paint.setStyle(style);
    }

    /** Smallest and largest x and y over all series: {xMin, xMax, yMin, yMax}. */
    private double[] dataRange() {
        double[] r = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        boolean any = false;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            org.achartengine.b.e series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                any = true;
                r[0] = Math.min(r[0], series.getX(i));
                r[1] = Math.max(r[1], series.getX(i));
                r[2] = Math.min(r[2], series.getY(i));
                r[3] = Math.max(r[3], series.getY(i));
            }
        }
        return any ? r : new double[] {0, 1, 0, 1};
    }

    private static double pick(double set, double fallback) {
        return Double.isNaN(set) ? fallback : set;
    }

    private static float mapX(double x, double min, double max, Rect plot) {
        return (float) (plot.left + (x - min) / (max - min) * plot.width());
    }

    private static float mapY(double y, double min, double max, Rect plot) {
        return (float) (plot.bottom - (y - min) / (max - min) * plot.height());
    }

    private static String format(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.1f", v);
    }
}
