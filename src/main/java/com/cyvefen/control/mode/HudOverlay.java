/*
 * Draws a list of text items onto a graphic overlay, each at a fixed or edge-relative position,
 * and makes blinking items flash. Callers register items with addItem, and draw places each one
 * with drawTextBox using either the item's own paint or the shared yellow monospace paint. A timer
 * started in onAdded raises frameCount once a second and asks for a redraw, which drives the
 * blinking. onRemoved stops that timer and empties the list.
 */
package com.cyvefen.control.mode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.cyvefen.aTelloPilot.GraphicOverlay;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class HudOverlay extends GraphicOverlay.Graphic {
    private Paint textPaint;
    private Rect textBounds;
    private String label = null;
    private java.util.ArrayList<HudItem> items = new ArrayList<>();
    private int frameCount;
    private Timer timer;

    HudOverlay(GraphicOverlay overlay) {
        super(overlay);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeWidth(2);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.YELLOW);
        textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        textPaint.setTextSize(50);

        textBounds = new Rect();
    }
    public int addItem(HudItem item) {
        int lastIndex;
        synchronized (items) {
            if(!items.contains(item)) {
                items.add(item);
            }
            // The returned value is the index of the last entry, which matches the item's own
            // index only when the item was just appended.
            lastIndex = items.size()-1;
        }
        invalidate();
        return lastIndex;
    }
    @Override
    public void draw(Canvas canvas) {
        for(HudItem item : items) {
            // Blinking items show only on odd frame counts, so with the one-second timer they are
            // visible for one second and hidden the next.
            if(item.blink == false || (item.blink && (frameCount&1)==1)) {
                int tx = item.x;
                int ty = item.y;
                Paint p = (item.paint == null) ? textPaint : item.paint;
                // Integer.MIN_VALUE centers the item on that axis, and any other negative value
                // counts back from the far edge; for example, x = -200 on a 1080-wide canvas gives
                // 880.
                if(tx==Integer.MIN_VALUE) {
                    tx = canvas.getWidth()/2;
                } else if(tx < 0) {
                    tx += canvas.getWidth();
                }
                if(ty==Integer.MIN_VALUE) {
                    ty = canvas.getHeight()/2;
                } else if(ty < 0) {
                    ty += canvas.getHeight();
                }
                GraphicOverlay.drawTextBox(canvas, tx, ty, true, item.text, p);
            }
        }
    }
    @Override
    public void onAdded() {
        timer = new Timer();
        frameCount = 0;
        // The first tick runs at once and then every 1000 ms, and each tick redraws so that
        // blinking items toggle.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                frameCount++;
                invalidate();
            }
        }, 0, 1000);
    }

    @Override
    public void onRemoved() {
        invalidate();
        // The list is cleared only when a timer exists, that is, after onAdded has run.
        if(timer != null) {
            timer.cancel();
            timer.purge();
            if(items!=null)items.clear();
        }
    }
    public static class HudItem {
        private int x, y;
        private String text;
        private Paint paint;
        private boolean blink;

        public HudItem(int x, int y, Paint paint, boolean blink) {
            this.x = x;
            this.y = y;
            this.paint = paint;
            this.blink = blink;
        }
        public void setText(String text, boolean blink) {
            this.text = text;
            this.blink = blink;
        }
    }
    @Override
    public boolean onTouch(MotionEvent e) {
        return false;
    }
}
