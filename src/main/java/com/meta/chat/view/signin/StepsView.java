/*
 * Paints straight from the steps list in every onDraw; setStepNum swaps the list and markSigned
 * changes one step's state, and both then call invalidate. The width is split into equal cells,
 * one per step, and a 56dp height is requested. The three paints are shared by all circles and
 * recoloured for each step.
 */
package com.meta.chat.view.signin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import signin.SignStep;

/**
 * Draws the sign-in row: one circle per step with its coin amount, joined by a line. Signed
 * steps are filled, today's step is outlined, later steps are grey.
 */
public class StepsView extends View {

	public ArrayList<SignStep> steps = new ArrayList<SignStep>();
	public Paint linePaint;
	public Paint circlePaint;
	public Paint textPaint;

	public StepsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(2 * density);
		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setStrokeWidth(2 * density);
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(12 * density);
	}

	public void setStepNum(ArrayList<SignStep> steps) {
		// The caller's list itself is kept, so its later changes show on the next draw.
		this.steps = steps;
		invalidate();
	}

	public void markSigned(int position) {
		// An out-of-range position is ignored.
		if (position >= 0 && position < steps.size()) {
			steps.get(position).setState(1);
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (56 * getResources().getDisplayMetrics().density);
		// The width takes whatever the spec allows; resolveSize lets an EXACTLY spec, or a smaller
		// AT_MOST one, override the 56dp height.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = steps.size();
		if (count == 0) {
			return;
		}
		float cell = (float) getWidth() / count;
		// The radius is 70% of half the smaller of cell and height; for example, width 700 with 7
		// steps and height 112 gives cell 100 and radius 35.
		float radius = Math.min(cell, getHeight()) / 2 * 0.7f;
		float cy = getHeight() / 2f;
		linePaint.setColor(Color.parseColor("#dddddd"));
		// The line runs from the first centre to the last and is drawn first, so the circles cover
		// it.
		canvas.drawLine(cell / 2, cy, getWidth() - cell / 2, cy, linePaint);
		for (int i = 0; i < count; i++) {
			SignStep step = steps.get(i);
			float cx = cell * i + cell / 2;
			// State -1 is grey; signed and today's steps are orange.
			int color = step.getState() == -1 ? Color.parseColor("#bbbbbb") : Color.parseColor("#ff9900");
			// A signed step is filled with its colour; the others get a white fill that hides the
			// line behind the open circle.
			circlePaint.setColor(step.getState() == 1 ? color : Color.WHITE);
			circlePaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(cx, cy, radius, circlePaint);
			circlePaint.setColor(color);
			circlePaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(cx, cy, radius, circlePaint);
			textPaint.setColor(step.getState() == 1 ? Color.WHITE : color);
			// Moving the baseline by half of ascent + descent centres the text vertically on cy.
			canvas.drawText("" + step.getAmount(), cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
		}
	}
}
