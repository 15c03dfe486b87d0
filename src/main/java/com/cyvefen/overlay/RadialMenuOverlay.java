/*
 * Draws a radial menu of eight arrow icons spaced 45 degrees apart on a 280-pixel ring around the
 * view center. While the menu is open, a translucent disc and a close icon sit in the middle. draw
 * records the canvas size on every pass, and sliceAt uses that size to find which icon a touch
 * lands on, so hit tests work only after a first draw. A touch down on an icon highlights it and
 * reports its 1-based number through the callback; 200 ms later the highlight clears and 0 is
 * reported. Once the close icon has been drawn, a touch up reports -1 on it and 0 elsewhere.
 */
package com.cyvefen.overlay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.aTelloPilot.R;

public class RadialMenuOverlay extends GraphicOverlay.Graphic {
    private Bitmap upArrow, highlightBitmap, closeIcon;
    private Rect closeRect;
    private Paint ringPaint, fillPaint;

    private Matrix matrix = new Matrix();

    private int viewWidth;
    private int viewHeight;
    private final int radius = 280;

    /**
     * Holds a 0-based slice index, or -1 for none; setSelectedSlice and selectSliceSilently take
     * 1-based numbers and subtract one.
     */
    private int selectedSlice = -1;
    private boolean menuOpen = false;

    public RadialMenuOverlay(GraphicOverlay graphicOverlay) {
        super(graphicOverlay);

        closeRect = null;
        menuOpen = false;

        ringPaint = new Paint();
        ringPaint.setColor(Color.DKGRAY);
        ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        ringPaint.setStrokeWidth(1);

        fillPaint = new Paint();
        int cl = Color.DKGRAY;
        fillPaint.setColor(Color.argb(200, Color.red(cl), Color.green(cl), Color.blue(cl)));
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeWidth(1);

        Resources r = graphicOverlay.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        upArrow = BitmapFactory.decodeResource(r, R.drawable.fn_up_arrow_64, options);
        highlightBitmap = BitmapFactory.decodeResource(r, R.drawable.fn_blank_green_64, options);
        closeIcon = BitmapFactory.decodeResource(r, R.drawable.fn_close_64, options);
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRemoved() {

    }

    public void onReset() { }

    private int sliceAt(int x, int y) {
        Bitmap bitmap = upArrow;
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        int left = viewWidth/2 - bw/2;
        int top = viewHeight/2 - bh/2;

        // Slice i sits at 45*i degrees clockwise from straight up: i = 0 is 280 pixels above
        // center, and i = 2 has dx 280 and dy 0, to the right of center.
        for(int i = 0; i < 8; i++) {
            double degree = i * 45;
            int dx = (int)(radius * Math.sin(Math.toRadians(degree)));
            int dy = -(int)(radius * Math.cos(Math.toRadians(degree)));
            // Hit boxes are the unrotated icon bounds with strict inequalities, so a point exactly
            // on an edge misses; the first matching slice wins.
            if(left + dx < x && x < left + dx + bw && top + dy < y && y < top + dy + bh)
                return i;
        }
        return -1;
    }
    private void drawSlice(Canvas canvas, int idx) {
        matrix.reset();

        int bw = upArrow.getWidth()/2;
        int bh = upArrow.getHeight()/2;
        int left = viewWidth/2 - bw;
        int top = viewHeight/2 - bh;

        // The icon rotates about its own center (bw and bh are half sizes) before it is moved onto
        // the ring, so its rotation matches its angle on the ring.
        matrix.setRotate(45*idx, bw,bh);

        double degree = 45 * idx;
        int dx = (int)(radius * Math.sin(Math.toRadians(degree)));
        int dy = -(int)(radius * Math.cos(Math.toRadians(degree)));
        matrix.postTranslate(left + dx, top + dy);

        // selectedSlice is 0-based; -1 means no selection.
        if(selectedSlice == idx) {
            // The highlight is drawn under the arrow with fillPaint. Unselected icons fade to
            // alpha 64 while any slice is selected, and with none selected, odd slices use 128 and
            // even ones 200.
            canvas.drawBitmap(highlightBitmap, matrix, fillPaint);
            ringPaint.setAlpha(200);
        } else if(selectedSlice >= 0) {
            ringPaint.setAlpha(64);
        } else {
            ringPaint.setAlpha(((idx)&1)!=0? 128 : 200);
        }

        canvas.drawBitmap(upArrow, matrix, ringPaint);
    }

    public void setSelectedSlice(int i) {
        selectedSlice = i-1;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        int centerX;
        int centerY;

        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();
        centerX = viewWidth/2;
        centerY = viewHeight/2;

        // Draws a translucent circle with a close icon at the center while the menu is open.
        if(menuOpen) {
            canvas.drawCircle(centerX, centerY, 400, fillPaint);

            // The close rectangle is built once, on the first draw while the menu is open, and
            // then kept; its existence is what makes ACTION_UP report close or dismiss events.
            if(closeRect==null) {
                int bw = closeIcon.getWidth()/2;
                int bh = closeIcon.getHeight()/2;
                closeRect = new Rect(centerX - bw, centerY - bh, centerX + bw, centerY + bw);
            }
            canvas.drawBitmap(closeIcon, null, closeRect, ringPaint);
        }

        for(int i = 0; i < 8; i++) {
            drawSlice(canvas, i);
        }
    }

    /**
     * Does not invalidate, so the disc appears or disappears on the next redraw.
     */
    public void setMenuOpen(boolean open) {
        menuOpen = open;
    }
    @Override
    public boolean onTouch(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();

        switch(e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int s = sliceAt(x, y);
                if(s>=0) {
                    selectedSlice = s;
                    invalidate();
                    if (getCallback() != null) getCallback().onChanged(s+1, null);
                    // new Handler() binds to the looper of the thread delivering touch events, so
                    // the delayed reset runs on that thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectedSlice = -1;
                            invalidate();
                            if (getCallback() != null) getCallback().onChanged(0, null);
                        }
                    }, 200);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Until the menu has been opened and drawn once, closeRect is null and touch-up
                // events fall through unconsumed.
                if(closeRect!=null) {
                    if (closeRect.contains(x, y)) {
                        selectedSlice = -1;
                        if (getCallback() != null) getCallback().onChanged(-1, null);
                    } else {
                        if (getCallback() != null) getCallback().onChanged(0, null);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    // Sets the selected slice without redrawing.
    public void selectSliceSilently(int s) {
        selectedSlice = s-1;
    }
}
