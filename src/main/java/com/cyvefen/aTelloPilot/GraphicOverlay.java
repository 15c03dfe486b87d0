/*
 * Draws an ordered stack of Graphic layers and routes touches to them. Layers work in a source
 * coordinate space of width by height; onDraw derives scaleX and scaleY as canvas size over source
 * size, and the Graphic helpers multiply or divide by them to convert. One lock guards the list
 * and the dimensions, so add, remove and setDimensions can be called off the UI thread and then
 * post a redraw. Layers draw in list order, so later ones paint on top, and touches are offered
 * from the top down. drawTextBox draws multi-line text on a translucent rounded box for layers to
 * use.
 */
package com.cyvefen.aTelloPilot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;

public class GraphicOverlay extends View {
    private final Object lock = new Object();
    private int width = 0;
    private int height = 0;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private LinkedList<Graphic> graphics = new LinkedList<Graphic>();

    /**
     * Base for one layer; subclasses draw in source coordinates, claim touches, and get onAdded
     * and onRemoved calls from the overlay while its lock is held.
     */
    public static abstract class Graphic {
        private GraphicOverlay overlay;
        private OnChangeListener callback = null;
        private boolean finished = false;

        public interface OnChangeListener {

            public void onChanged(Object source, Object param);
        }

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public abstract boolean onTouch(MotionEvent event);

        public abstract void onAdded();
        public abstract void onRemoved();


        /**
         * Posts an invalidate for the rectangle, so it may be called from any thread.
         */
        public void invalidateRect(int left, int top, int right, int bottom) {
            overlay.postInvalidate(left, top, right, bottom);
        }

        public void setCallback(OnChangeListener callback) {
            this.callback = callback;
        }

        public OnChangeListener getCallback() {
            return callback;
        }

        /**
         * Source to view: with source width 960 and a 1920-pixel canvas, scaleX is 2, so 100
         * becomes 200. Sizes scale the same way since there is no offset, which is why the width
         * and height helpers reuse these.
         */
        public float toViewX(float x) {
            return x * overlay.scaleX;
        }

        public float toViewY(float y) {
            return y * overlay.scaleY;
        }

        public float toViewWidth(float xs) {
            return toViewX(xs);
        }

        public float toViewHeight(float ys) {
            return toViewY(ys);
        }

        /**
         * Inverse of toViewX, so a touch at view x 200 gives 100 at scaleX 2; the scale is set
         * only in onDraw, so before the first draw it is 1.
         */
        public float fromViewX(float x) {
            return x / overlay.scaleX;
        }

        public float fromViewY(float y) {
            return y / overlay.scaleY;
        }

        public float fromViewWidth(float xs) {
            return fromViewX(xs);
        }

        public float fromViewHeight(float ys) {
            return fromViewY(ys);
        }

        public GraphicOverlay getOverlay() {
            return overlay;
        }

        public void invalidate() {
            overlay.postInvalidate();
        }

        public boolean isFinished() {
            return finished;
        }
    }

    /**
     * Sets the source space the layers use; the new scale takes effect on the next onDraw.
     */
    public void setDimensions(int width, int height) {
        synchronized(lock) {
            this.width = width;
            this.height = height;
        }
        postInvalidate();
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view is not laid out yet during construction, so these are normally 0 and onDraw
        // falls back to the canvas size.
        width = getWidth();
        height = getHeight();
    }

    /**
     * Inserts at index i, appending when i is past the end; a graphic already present is ignored
     * and gets no second onAdded. A negative i throws from LinkedList.
     */
    public void add(int i, Graphic graphic) {
        synchronized(lock) {
            if (!graphics.contains(graphic)) {
                if (i > graphics.size())
                    graphics.add(graphic);
                else
                    graphics.add(i, graphic);
                graphic.onAdded();
            }
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized(lock) {
            if (!graphics.contains(graphic)) {
                graphics.add(graphic);
                graphic.onAdded();
            }
        }
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized(lock) {
            // onRemoved is called even if the graphic is not in the list.
            graphic.onRemoved();
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public int getDimensionHeight() {
        return height;
    }

    public int getDimensionWidth() {
        return width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized(lock) {
            // A zero dimension falls back to the canvas size, which makes that scale 1.
            if (width == 0) {
                width = canvas.getWidth();
            }
            if (height == 0) {
                height = canvas.getHeight();
            }
            if ((width != 0) && (height != 0)) {
                scaleX = (float)canvas.getWidth() / (float)width;
                scaleY = (float)canvas.getHeight() / (float)height;
            }
            // Drawn first to last, so later graphics appear on top.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        synchronized(lock) {
            if (graphics.size() < 1)
                return false;

            // Topmost graphic first
            for (int i = graphics.size()-1; i >= 0; --i)
            {
                Graphic graphic = graphics.get(i);
                // A graphic that handles the event and is not finished stops the search; a
                // finished one lets lower graphics see the same event.
                if (graphic.onTouch(event)) {
                    if (!graphic.isFinished())
                        return true;
                }
            }
            return false;
        }
    }

    public static Rect drawLabel(Context context, Canvas canvas, int x, int y, boolean center, int strId, Paint paint) {
        String message = context.getResources().getString(strId);

        return drawTextBox(canvas, x, y, center, message, paint);
    }

    /**
     * Splits the string at newlines and sizes the box to the widest line plus 20 percent, with
     * each line's height from the font's descent minus ascent and leading between lines: two lines
     * of height 20 with leading 4 give 44. With center the box is centred on x and y, otherwise x
     * and y are its top-left corner. Returns the box rectangle.
     */
    public static Rect drawTextBox(Canvas canvas, int x, int y, boolean center, String string, Paint paint) {
        Rect bound = new Rect();
        Rect rect = new Rect();
        Paint.FontMetrics fm = paint.getFontMetrics();

        ArrayList<String> lines = new ArrayList<String>();
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
        splitter.setString(string);

        while (splitter.hasNext()) {
            String s = splitter.next();
            if (s != null)
                lines.add(s);
        }

        int maxWidth = 0;

        for (String s : lines) {
            paint.getTextBounds(s, 0, s.length(), bound);
            maxWidth = Math.max(bound.width(), maxWidth);
        }

        int w = (int) (maxWidth * 1.2f);
        int lineHeight = (int) (fm.descent - fm.ascent);
        // leading is cast to int before the multiply, so a fractional leading is truncated.
        int h = lineHeight*lines.size() + (int) fm.leading*(lines.size()-1);

        if (center) {
            int hw = w/2;
            int hh = h/2;
            rect.set(x-hw, y-hh, x+hw, y+hh);
        } else
            rect.set(x, y, x + w, y + h);

        // The paint's colour is swapped for half-transparent black to fill the box and restored
        // before the text is drawn.
        int o = paint.getColor();

        paint.setColor(Color.argb(128, 0, 0, 0));
        // Corner radius is half the height of the last line measured above.
        canvas.drawRoundRect(rect.left, rect.top, rect.right, rect.bottom, bound.height() / 2, bound.height() / 2, paint);
        paint.setColor(o);

        // Places the first baseline so the block of lines sits centred vertically; ascent is
        // negative, so subtracting it moves down to the baseline.
        int ty = rect.centerY() - (lines.size() * lineHeight / 2) - (int)fm.ascent;
        for (String line : lines) {
            paint.getTextBounds(line, 0, line.length(), bound);
            // Each line is centred horizontally in the box.
            canvas.drawText(line, rect.centerX() - bound.width() / 2, ty, paint);
            ty = (int) (ty + (fm.leading + lineHeight));
        }
        return rect;
    }
}
