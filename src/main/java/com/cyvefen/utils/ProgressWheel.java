/*
 * Draws a grey ring sized to the smaller view side, with centred text; while spinning, onDraw adds
 * a cyan quarter arc and schedules its own next frame, so the setters only change state and
 * request a redraw.
 */
package com.cyvefen.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Busy indicator: a ring with a quarter arc that turns while spinning, and a text in the middle.
 */
public class ProgressWheel extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private String text = "";
	private boolean spinning;
	private float angle;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public void startSpinning() {
		spinning = true;
		invalidate();
	}

	public void stopSpinning() {
		spinning = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy) * 0.85f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(radius / 8);
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(cx, cy, radius, paint);
		if (spinning) {
			paint.setColor(Color.CYAN);
			oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
			// Subtracting 90 starts the arc at the top, since Canvas angles start at three o'clock
			// and grow clockwise.
			canvas.drawArc(oval, angle - 90, 90, false, paint);
			// Six degrees per drawn frame gives a full turn every 60 frames; the loop stops once
			// stopSpinning clears the flag.
			angle = (angle + 6) % 360;
			postInvalidateOnAnimation();
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(radius / 4);
		// Ascent is negative, so this offset puts the text's vertical middle on cy.
		canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
	}
}
