/*
 * Draws a circular progress indicator: a filled disc, a clockwise arc from twelve o'clock sweeping
 * progress / max of a full turn, and the progress value with a percent sign centred on the disc.
 * The constructor reads size and colour attributes before initPaints, because the paints are built
 * from them; onDraw recomputes the centre on every draw.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.driftbottle.app.R;

/**
 * 圆形刻度进度条
 */

public class CircleScaleProgress extends ProgressBar {

	public int progress;
	public int max = 100;
	public int strokeColor;
	public int fillColor;
	public float radius;
	public float strokeWidth;
	public float textWidth;
	public float textHeight;
	public float arcRadius;
	public int centerX;
	public int centerY;

	public Paint fillPaint;

	public Paint strokePaint;

	public Paint textPaint;

	public CircleScaleProgress(Context context, AttributeSet attr) {
		super(context, attr);

		readAttributes(context, attr);
		initPaints();
	}

	private void initPaints() {
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(fillColor);
		fillPaint.setStyle(Paint.Style.FILL);

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setARGB(255, 255, 255, 255);
		// Text size equals the disc radius, and textHeight is the rounded-up line height used
		// below for vertical centring.
		textPaint.setTextSize(radius);
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		textHeight = (int) Math
				.ceil(fontMetrics.descent - fontMetrics.ascent);
	}

	@Override
	public void onDraw(Canvas canvas) {
		centerX = this.getWidth() / 2;
		centerY = this.getHeight() / 2;
		canvas.drawCircle(centerX, centerY, this.radius, this.fillPaint);
		// At zero or negative progress only the disc is drawn.
		if (this.progress > 0) {
			RectF oval = new RectF();
			oval.left = centerX - arcRadius;
			oval.top = centerY - arcRadius;
			// Equals centerX + arcRadius, giving a square of side 2 * arcRadius around the centre.
			oval.right = (centerX - arcRadius + 2 * arcRadius);
			oval.bottom = (centerY - arcRadius + 2 * arcRadius);

			// With progress 25 and max 100 the sweep is 0.25 * 360 = 90 degrees, from the top
			// round to three o'clock.
			canvas.drawArc(oval, -90, ((float) this.progress / this.max) * 360,
					false, this.strokePaint);

			String percent = this.progress + "%";
			textWidth = this.textPaint
					.measureText(percent, 0, percent.length());
			// Moving the baseline down by a quarter of the line height puts the text roughly in
			// the vertical middle.
			canvas.drawText(percent, centerX - textWidth / 2, centerY
					+ textHeight / 4, textPaint);
		}
	}

	@Override
	public void setProgress(int progress) {
		this.progress = progress;
		// postInvalidate lets this be called from a thread other than the UI thread.
		this.postInvalidate();
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.CircleScaleProgress, 0, 0);
		// Dimension defaults are in pixels.
		this.radius = a.getDimension(R.styleable.CircleScaleProgress_radius,
				80.0f);

		this.strokeWidth = a.getDimension(
				R.styleable.CircleScaleProgress_strokeWidth, 10.0f);

		this.fillColor = a.getColor(R.styleable.CircleScaleProgress_fillColor,
				Color.WHITE);
		this.strokeColor = a.getColor(R.styleable.CircleScaleProgress_strokeColor,
				Color.WHITE);

		// A stroke straddles its path, so with the defaults 80 + 10 / 2 = 85 the ring's inner edge
		// lies exactly on the disc's rim at 80.
		this.arcRadius = radius + strokeWidth / 2;
	}
}
