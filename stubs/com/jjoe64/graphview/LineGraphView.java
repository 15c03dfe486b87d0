// Stand-in for GraphView 3's LineGraphView (not served): draws each series as lines on the Canvas.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class LineGraphView extends GraphView {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawDataPoints;

    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    public void setDrawDataPoints(boolean drawDataPoints) {
        this.drawDataPoints = drawDataPoints;
        invalidate();
    }

    @Override
    protected void drawSeries(Canvas canvas, GraphViewSeries s, float[] xs, float[] ys) {
        linePaint.setColor(s.color);
        linePaint.setStrokeWidth(s.thickness);
        for (int i = 0; i < xs.length; i++) {
            if (i > 0) canvas.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i], linePaint);
            // Data points get a radius of twice the line thickness here, unlike the library's
            // LineGraphView, which uses its own radius setting.
            if (drawDataPoints) canvas.drawCircle(xs[i], ys[i], s.thickness * 2, linePaint);
        }
    }
}
