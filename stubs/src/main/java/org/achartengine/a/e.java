/*
 * Stand-in for org.achartengine.a.e, AChartEngine's PointStyle under the shrunk name the app's
 * chart screens use: how the points of a line series are marked.
 */
package org.achartengine.a;

public enum e {
    X, CIRCLE, TRIANGLE, SQUARE, DIAMOND, POINT
}
