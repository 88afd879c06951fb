/*
 * Draws a line series whose points can be marked by their answer type instead of plain data-point
 * dots. With the flag off, draw hands everything to LineGraphSeries; with it on, the base class
 * draws only the line, and this class then maps each visible point to canvas pixels and draws its
 * marker. One Paint is shared by every marker and restyled per point, so draw runs in one pass
 * over the points in the viewport's x range. getDataPointByX is a separate lookup that searches
 * every point of the series.
 */
package com.jjoe64.graphview.invictus;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.Iterator;

/**
 * Line series of InvictusDataPoints. With setDrawInvictusDataPoints(true) each point is drawn by
 * its type in place of the plain data points: a filled circle for MOST_OF_THE_TIME, a ring for
 * NOT_ALL_THE_TIME, a small dot for I_DONT_USE_ANY and nothing for NONE; a point with trigger
 * details gets an outer ring.
 */
public class InvictusLineGraphSeries extends LineGraphSeries<InvictusDataPoint> {

    /**
     * False by default, so a new series draws exactly like a plain LineGraphSeries until the flag
     * is set.
     */
    private boolean drawInvictusDataPoints;
    /**
     * Shared by every marker; colour and stroke width are set once per draw, and the style is set
     * again before each circle because fill and stroke markers alternate.
     */
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InvictusLineGraphSeries(InvictusDataPoint[] data) {
        super(data);
    }

    public void setDrawInvictusDataPoints(boolean drawInvictusDataPoints) {
        this.drawInvictusDataPoints = drawInvictusDataPoints;
    }

    /**
     * The point whose x is x, or null.
     */
    public InvictusDataPoint getDataPointByX(int x) {
        // Searches from the lowest to the highest x, so the whole series is scanned; the first
        // point whose x equals the int, compared as a number, is returned.
        Iterator<InvictusDataPoint> values = getValues(getLowestValueX(), getHighestValueX());
        while (values.hasNext()) {
            InvictusDataPoint dataPoint = values.next();
            if (dataPoint.getX() == x) {
                return dataPoint;
            }
        }
        return null;
    }

    @Override
    public void draw(GraphView graphView, Canvas canvas, boolean isSecondScale) {
        if (!drawInvictusDataPoints) {
            super.draw(graphView, canvas, isSecondScale);
            return;
        }
        // The base class's own dots are switched off just for the line pass and then restored, so
        // isDrawDataPoints still reports the caller's setting and the custom markers are not drawn
        // over plain dots.
        boolean drawDataPoints = isDrawDataPoints();
        setDrawDataPoints(false);
        super.draw(graphView, canvas, isSecondScale);
        setDrawDataPoints(drawDataPoints);

        double minX = graphView.getViewport().getMinX(false);
        double maxX = graphView.getViewport().getMaxX(false);
        // A series on the second scale takes its y range from that scale, while x always comes
        // from the viewport.
        double minY = isSecondScale ? graphView.getSecondScale().getMinY(false) : graphView.getViewport().getMinY(false);
        double maxY = isSecondScale ? graphView.getSecondScale().getMaxY(false) : graphView.getViewport().getMaxY(false);
        float width = graphView.getGraphContentWidth();
        float height = graphView.getGraphContentHeight();
        float radius = getDataPointsRadius();
        pointPaint.setColor(getColor());
        // The stroke is a third of the radius, so ring and trigger outlines scale with the point
        // size.
        pointPaint.setStrokeWidth(radius / 3);

        Iterator<InvictusDataPoint> values = getValues(minX, maxX);
        while (values.hasNext()) {
            InvictusDataPoint dataPoint = values.next();
            // Only points inside the visible x range get a marker, whatever getValues returns.
            if (dataPoint.getX() < minX || dataPoint.getX() > maxX) {
                continue;
            }
            // Linear mapping into the content area: with minX 0, maxX 10 and width 200, a point at
            // x 5 lands 100 px right of the content's left edge.
            float x = graphView.getGraphContentLeft() + (float) ((dataPoint.getX() - minX) / (maxX - minX) * width);
            // Y is flipped because canvas y grows downward: with minY 0, maxY 4 and height 100, y
            // 1 gives top + 100 - 25, 75 px below the top.
            float y = graphView.getGraphContentTop() + height - (float) ((dataPoint.getY() - minY) / (maxY - minY) * height);
            InvictusDataPoint.DataPointType type = dataPoint.getDataPointType();
            // No branch matches NONE, so such a point gets no marker of its own, though it can
            // still get the trigger ring.
            if (type == InvictusDataPoint.DataPointType.MOST_OF_THE_TIME) {
                pointPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, radius, pointPaint);
            } else if (type == InvictusDataPoint.DataPointType.NOT_ALL_THE_TIME) {
                pointPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(x, y, radius, pointPaint);
            } else if (type == InvictusDataPoint.DataPointType.I_DONT_USE_ANY) {
                pointPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, radius / 2, pointPaint);
            }
            // The trigger ring is 1.6 times the radius, so it stays outside the base marker and
            // does not cover it.
            if (dataPoint.hasTriggerDetails()) {
                pointPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(x, y, radius * 1.6f, pointPaint);
            }
        }
    }
}
