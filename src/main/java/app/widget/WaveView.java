/*
 * Draws the wave from inside onDraw: each frame paints both waves from the shared phase, advances
 * phase and posts the next redraw 30 ms later. The animation therefore keeps going only while the
 * view is being drawn.
 */
package app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Decorative animated wave: two sine waves drifting sideways, redrawn while the view is attached.
 * speed is the horizontal shift in pixels per frame.
 */
public class WaveView extends View {

	public int speed = 4;
	public int phase;
	public Paint paint;
	public Path path = new Path();

	public WaveView(Context context) {
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (80 * context.getResources().getDisplayMetrics().density)));
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		if (w == 0 || h == 0) {
			return;
		}
		drawWave(canvas, w, h, phase, Color.argb(120, 255, 255, 255));
		// The second wave uses twice the phase, so it moves twice as fast, and it starts a third
		// of the width ahead of the first wave.
		drawWave(canvas, w, h, phase * 2 + w / 3, Color.argb(200, 255, 255, 255));
		// The modulo keeps phase below the width. For example, w = 300, phase 298 and speed 4
		// gives 302 % 300 = 2.
		phase = (phase + speed) % w;
		postInvalidateDelayed(30);
	}

	private void drawWave(Canvas canvas, int w, int h, int shift, int color) {
		// The one shared path is reused for both waves, so it must be reset first. The shape goes
		// from the bottom-left corner along the curve to the bottom-right corner and then closes,
		// so the fill covers everything below the curve.
		path.reset();
		path.moveTo(0, h);
		for (int x = 0; x <= w; x += 4) {
			double angle = 2 * Math.PI * (x + shift) / w;
			path.lineTo(x, (float) (h / 2 + h / 6 * Math.sin(angle)));
		}
		path.lineTo(w, h);
		path.close();
		paint.setColor(color);
		canvas.drawPath(path, paint);
	}
}
