/*
 * A View that paints its progress from public fields in onDraw. Each setter changes a field and
 * calls postInvalidate, so a redraw follows. The two paints share style and width through
 * applyStyle, which must run again whenever fill or paintWidth changes, or the ring keeps its old
 * look.
 */
package com.meta.chat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress ring: a faint full circle with an arc from twelve o'clock for the current
 * progress. With fill set the arc is drawn as a filled sector instead of a stroke.
 */
public class CircleProgress extends View {

	public int maxProgress = 100;
	public int mainProgress;
	public boolean fill = true;
	public int paintWidth = 10;
	public int sidePaintInterval = 5;
	public Paint paint;
	public Paint backPaint;
	public RectF oval = new RectF();

	public CircleProgress(Context context) {
		super(context);
		initPaints();
	}

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	private void initPaints() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		backPaint = new Paint();
		backPaint.setAntiAlias(true);
		backPaint.setColor(Color.argb(60, 255, 255, 255));
		applyStyle();
	}

	private void applyStyle() {
		Paint.Style style = fill ? Paint.Style.FILL : Paint.Style.STROKE;
		paint.setStyle(style);
		paint.setStrokeWidth(paintWidth);
		backPaint.setStyle(style);
		backPaint.setStrokeWidth(paintWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A stroke is centred on the oval, so the inset keeps half the stroke inside the view.
		float inset = sidePaintInterval + (fill ? 0 : paintWidth / 2f);
		oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
		// With fill set, useCenter makes drawArc a sector through the centre, so a 360-degree
		// sweep is a full disc; without it the same call draws a ring.
		canvas.drawArc(oval, 0, 360, fill, backPaint);
		// At zero progress only the background circle is drawn.
		if (mainProgress > 0) {
			// The sweep starts at -90 degrees and runs clockwise; for example, 25 of 100 gives 360
			// * 25 / 100 = 90 degrees, a quarter of the ring.
			canvas.drawArc(oval, -90, 360f * mainProgress / maxProgress, fill, paint);
		}
	}

	public int getMaxProgress() {
		return maxProgress;
	}

	/**
	 * Clamped to 0..max; may be called from any thread.
	 */
	public void setMainProgress(int progress) {
		// For example, with max 100, a value of 150 becomes 100 and -5 becomes 0; postInvalidate
		// is what lets this run off the UI thread.
		mainProgress = Math.max(0, Math.min(progress, maxProgress));
		postInvalidate();
	}

	public void setFill(boolean fill) {
		this.fill = fill;
		applyStyle();
		postInvalidate();
	}

	public void setPaintWidth(int width) {
		this.paintWidth = width;
		applyStyle();
		postInvalidate();
	}

	public void setSidePaintInterval(int interval) {
		// No applyStyle is needed here, because onDraw reads the inset directly.
		this.sidePaintInterval = interval;
		postInvalidate();
	}

	public void setPaintColor(int color) {
		// Only the foreground arc changes; backPaint keeps its translucent white with alpha 60.
		paint.setColor(color);
		postInvalidate();
	}
}
