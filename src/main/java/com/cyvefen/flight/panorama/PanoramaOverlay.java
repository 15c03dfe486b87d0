/*
 * Shows a strip of numbered slots along the bottom of the view, one per panorama shot, and fills
 * the slots from the left with thumbnails of the photos taken so far. setShotCount sizes the slots
 * from the display width and picks a power-of-two decode factor. addThumbnail decodes each photo
 * at that reduced size and appends it, and drawStrip lays slots and thumbnails out in the order
 * they arrived. Adding the overlay again discards the previous run's thumbnails.
 */
package com.cyvefen.flight.panorama;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.utils.AppLogger;

import java.util.LinkedList;

class PanoramaOverlay extends GraphicOverlay.Graphic {

    private LinkedList<Bitmap> thumbs = new LinkedList<>();
    private Paint shadePaint=new Paint();
    private Paint borderPaint;
    private Paint labelPaint;
    private int shotCount;
    private int thumbWidth;
    private int screenWidth;
    private int sampleSize;

    PanoramaOverlay(GraphicOverlay overlay) {
        super(overlay);
        shadePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadePaint.setColor(Color.argb(128, 0, 0, 0));

        borderPaint=new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.argb(255, 128, 128, 128));

        labelPaint = new Paint();
        labelPaint.setTextSize(40);
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setColor(Color.argb(128, 255, 255, 0));

        screenWidth = getOverlay().getContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Decodes in two passes: the first reads only the bounds to learn the size, and the second
     * does a subsampled decode. Returns null if either pass throws.
     */
    private static Bitmap loadThumbnail(String filename, int reqW, int reqH) {
        int sampleSize = 1;
        BitmapFactory.Options view = new BitmapFactory.Options();
        view.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(filename, view);
        } catch (Exception e) {
            AppLogger.logError(e.toString());
            return null;
        }
        sampleSize = computeSampleSize(view.outWidth, view.outHeight, reqW, reqH);

        view.inSampleSize = sampleSize;
        view.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(filename, view);
        } catch (Exception e) {
            AppLogger.logError(e.toString());
        }

        return null;
    }

    // power-of-two decode factor for a bitmap of w x h shown at reqW x reqH
    private static int computeSampleSize(int w, int h, int reqW, int reqH) {
        int i;
        int inSampleSize;
        if (reqW == 0 || reqH == 0) {
            return 1;
        }
        if (h > reqH || w > reqW) {
            inSampleSize = 1;
            int hh = h / 2;
            int hw = w / 2;
            while (true) {
                i = inSampleSize;
                if (hh / i < reqH && hw / i < reqW) {
                    break;
                }
                inSampleSize = i * 2;
            }
        } else {
            i = 1;
        }
        return i;
    }

    private void drawStrip(Canvas canvas) {
        if (shotCount == 0) return;

        int screenWidth = canvas.getWidth();
        int screenHeight = canvas.getHeight();

        shadePaint.setColor(Color.argb(128, 0, 0, 0));
        // A dark card 245 pixels tall, starting 350 pixels above the bottom and inset 10 pixels at
        // each side.
        canvas.drawRect(10, screenHeight - 350, screenWidth - 10, screenHeight - 350 + 245, shadePaint);

        int imageWidth = (int) (2592f / (float) sampleSize);
        int imageHeight = (int) (1936f / (float) sampleSize);
        float scaleRatio = (float) thumbWidth / (float) imageWidth;
        int cardHeight = 245;
        // For a 1080-pixel display with 8 shots, the slots are 132 wide and the decoded photo is
        // 162x121, so the thumbnail is scaled to about 98 pixels high and centred vertically in
        // the card.
        int scaledHeight = (int) ((float) imageHeight * scaleRatio);
        int y = screenHeight - 350 + ((cardHeight - scaledHeight) / 2);
        Rect bounds = new Rect();
        shadePaint.setColor(Color.argb(255, 0, 0, 0));
        for (int i = 0; i < shotCount; i++) {
            Rect dest = new Rect(10 + (thumbWidth * i), y, 10 + (thumbWidth * (i + 1)), y + scaledHeight);

            // Slots without a photo yet still get a border and their 1-based number, right-aligned
            // 5 pixels inside the slot's bottom edge.
            if (i < thumbs.size()) {
                canvas.drawBitmap(thumbs.get(i), null, dest, shadePaint);
            }
            canvas.drawRect(dest,borderPaint);

            String labelText=String.format("%d", i+1);
            labelPaint.getTextBounds(labelText, 0, labelText.length(), bounds);
            int lw=bounds.width();
            canvas.drawText(labelText, dest.right-lw-5, dest.bottom, labelPaint);
        }
    }

    public void setShotCount(int shotCount) {
        this.shotCount = shotCount;
        // Slot width is the display width less a 10-pixel margin on each side, split evenly. Zero
        // shots throw ArithmeticException.
        thumbWidth = (screenWidth - 20) / shotCount;
        sampleSize = computeSampleSize(2592, 1936, thumbWidth, 245);
    }

    @Override
    public void draw(Canvas canvas) {
        drawStrip(canvas);
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        return false;
    }

    @Override
    public void onAdded() {
        // Recycles and drops thumbnails left from an earlier run, so a restarted panorama begins
        // with empty slots.
        invalidate();
        if (thumbs.size() > 0) {
            for (int i = 0; i < thumbs.size(); i++) {
                thumbs.get(i).recycle();
            }
            thumbs.clear();
        }
    }

    @Override
    public void onRemoved() {

    }

    public void addThumbnail(String imageFile) {
        Bitmap thumb = loadThumbnail(imageFile, thumbWidth, 245);
        // A photo that fails to decode adds nothing, so the next one fills its slot.
        if (thumb != null) {
            thumbs.add(thumb);
            invalidate();
        }
    }
}
