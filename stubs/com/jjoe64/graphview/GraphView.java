// Stand-in for GraphView 3's GraphView (not served): a View that draws axis labels and lets a subclass draw each series.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike GraphView 3, which is a LinearLayout that can scroll and scale, this is a plain View that
 * fits all points into one fixed frame in onDraw and hands a subclass each series already in
 * pixels, not the raw data and scale the real drawSeries receives.
 */
public abstract class GraphView extends View {
    /** One point of a series. */
    public static class GraphViewData {
        public final double x;
        public final double y;

        public GraphViewData(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    private static final float LABEL_WIDTH = 60, LABEL_HEIGHT = 30, TITLE_HEIGHT = 30;

    private final String title;
    private final List<GraphViewSeries> series = new ArrayList<>();
    private final GraphViewStyle style = new GraphViewStyle();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CustomLabelFormatter labelFormatter;
    private boolean manualYAxis;
    private double manualMaxY, manualMinY;

    public GraphView(Context context, String title) {
        super(context);
        this.title = title;
        paint.setTextSize(20);
    }

    public void setManualYAxisBounds(double max, double min) {
        manualYAxis = true;
        manualMaxY = max;
        manualMinY = min;
        invalidate();
    }

    public void setCustomLabelFormatter(CustomLabelFormatter formatter) {
        labelFormatter = formatter;
    }

    public GraphViewStyle getGraphViewStyle() {
        return style;
    }

    public void addSeries(GraphViewSeries s) {
        series.add(s);
        invalidate();
    }

    public void removeAllSeries() {
        series.clear();
        invalidate();
    }

    public List<GraphViewSeries> getSeries() {
        return series;
    }

    /** Draws one series; (x, y) of each point are already in pixels. */
    protected abstract void drawSeries(Canvas canvas, GraphViewSeries s, float[] xs, float[] ys);

    @Override
    protected void onDraw(Canvas canvas) {
        float left = LABEL_WIDTH, top = TITLE_HEIGHT;
        float right = getWidth() - 10, bottom = getHeight() - LABEL_HEIGHT;
        if (right <= left || bottom <= top) return;

        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (GraphViewSeries s : series) {
            for (GraphViewData p : s.data) {
                minX = Math.min(minX, p.x);
                maxX = Math.max(maxX, p.x);
                minY = Math.min(minY, p.y);
                maxY = Math.max(maxY, p.y);
            }
        }
        if (minX > maxX) { minX = 0; maxX = 1; minY = 0; maxY = 1; }
        if (manualYAxis) { minY = manualMinY; maxY = manualMaxY; }
        double diffX = maxX == minX ? 1 : maxX - minX;
        double diffY = maxY == minY ? 1 : maxY - minY;

        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(title, (left + right) / 2, top - 8, paint);

        int nv = Math.max(style.numVerticalLabels, 2);
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < nv; i++) {
            float y = bottom - (bottom - top) * i / (nv - 1);
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(left, y, right, y, paint);
            paint.setColor(style.verticalLabelsColor);
            canvas.drawText(label(minY + diffY * i / (nv - 1), false), left - 6, y + 6, paint);
        }
        int nh = Math.max(style.numHorizontalLabels, 2);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < nh; i++) {
            float x = left + (right - left) * i / (nh - 1);
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(x, top, x, bottom, paint);
            paint.setColor(style.horizontalLabelsColor);
            canvas.drawText(label(minX + diffX * i / (nh - 1), true), x, bottom + LABEL_HEIGHT - 6, paint);
        }

        for (GraphViewSeries s : series) {
            float[] xs = new float[s.data.length], ys = new float[s.data.length];
            for (int i = 0; i < s.data.length; i++) {
                xs[i] = left + (float) ((s.data[i].x - minX) / diffX) * (right - left);
                ys[i] = bottom - (float) ((s.data[i].y - minY) / diffY) * (bottom - top);
            }
            drawSeries(canvas, s, xs, ys);
        }
    }

    private String label(double value, boolean isValueX) {
        String text = labelFormatter == null ? null : labelFormatter.formatLabel(value, isValueX);
        // Unformatted labels use two decimals, so 3.14159 shows as "3.14"; the real one formats
        // through NumberFormat.
        return text != null ? text : String.format("%.2f", value);
    }
}
