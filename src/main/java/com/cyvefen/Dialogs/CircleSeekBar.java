/*
 * Draws and drives a circular value picker. A touch becomes an angle clockwise from the top, then
 * a value snapped to step, which setCurProcess stores, redraws and reports. onDraw maps the value
 * back to an angle through turnOf for the progress arc, the ticks every span and the thumb.
 */
package com.cyvefen.Dialogs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round seek bar: one clockwise turn from the top covers minProcess..maxProcess, values snap to
 * multiples of step above minProcess, and a tick is drawn every span.
 */
public class CircleSeekBar extends View {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(CircleSeekBar seekBar, int curValue);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private OnSeekBarChangeListener listener;
	private int minProcess = 0;
	private int maxProcess = 100;
	private int step = 1;
	private int span = 10;
	private int curProcess;

	public CircleSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.listener = listener;
	}

	public void setMaxProcess(int maxProcess) {
		this.maxProcess = maxProcess;
		invalidate();
	}

	public void setMinProcess(int minProcess) {
		this.minProcess = minProcess;
		invalidate();
	}

	public void setStepAndSpan(int step, int span) {
		this.step = step;
		this.span = span;
		invalidate();
	}

	/**
	 * Sets the value and reports it to the listener, as a drag does.
	 */
	public void setCurProcess(int curProcess) {
		this.curProcess = curProcess;
		invalidate();
		if (listener != null) {
			listener.onProgressChanged(this, curProcess);
		}
	}

	/** The share of a turn (0..1) that a value lies at. */
	private float turnOf(int value) {
		// The divisor is the range plus one, so maxProcess stops just short of a full turn and
		// never overlaps minProcess at the top; with 0..99, value 50 lies at 0.5.
		return (float) (value - minProcess) / (maxProcess - minProcess + 1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// Screen y grows downwards, so the upward offset is passed as the cosine side: 0 is
			// straight up and angles grow clockwise.
			double angle = Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY());
			double turn = (angle < 0 ? angle + 2 * Math.PI : angle) / (2 * Math.PI);
			// The cast floors to whole steps: with 0..100 and step 5, half a turn gives 0.5 * 101
			// / 5 = 10.1, so 10 steps, value 50.
			int value = minProcess + (int) (turn * (maxProcess - minProcess + 1) / step) * step;
			// A drag within one step does not repeat the listener call.
			if (value != curProcess) {
				setCurProcess(value);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy) * 0.8f;
		// The thumb at the end switches the paint to FILL, so the stroke style is reset on every
		// draw.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(radius / 10);
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setColor(Color.CYAN);
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawArc(oval, -90, 360 * turnOf(curProcess), false, paint);

		paint.setStrokeWidth(radius / 60);
		paint.setColor(Color.WHITE);
		for (int v = minProcess; v <= maxProcess; v += span) {
			double a = 2 * Math.PI * turnOf(v);
			float sin = (float) Math.sin(a), cos = (float) Math.cos(a);
			// Ticks sit just outside the track, between 1.1 and 1.2 radii.
			canvas.drawLine(cx + sin * radius * 1.1f, cy - cos * radius * 1.1f,
					cx + sin * radius * 1.2f, cy - cos * radius * 1.2f, paint);
		}

		double a = 2 * Math.PI * turnOf(curProcess);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(cx + (float) Math.sin(a) * radius, cy - (float) Math.cos(a) * radius, radius / 8, paint);
	}
}
