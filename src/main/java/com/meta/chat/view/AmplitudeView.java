/*
 * Draws a segmented amplitude meter by painting the empty bitmap and then the full bitmap clipped
 * to the left progress * segmentWidth pixels. setProgress turns a raw amplitude into a segment
 * count, and onMeasure sizes the view to the empty bitmap and sets segmentWidth, so no fill shows
 * before the first measure.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.driftbottle.app.R;

/**
 * 用来显示声音振幅
 */
public class AmplitudeView extends ImageView {

    public Bitmap emptyBitmap, fullBitmap;
    public int progress = 0;
    public int max = 32767;
    public int segments = 10;
    public int segmentWidth = 0;

    public AmplitudeView(Context context) {
        this(context, null);
    }

    public AmplitudeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        emptyBitmap = BitmapFactory.decodeResource(res, R.drawable.amp_empty);
        fullBitmap = BitmapFactory.decodeResource(res, R.drawable.amp_full);
    }

    public int getMax() {
        return max;
    }

    public void setProgress(int progress) {
        // Integer division rounds down to whole segments, e.g. 16384 * 10 / 32767 = 5 of 10 lit.
        this.progress = progress * segments / max;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(emptyBitmap, 0, 0, null);
        // save and restore keep the clip from lasting past this draw.
        canvas.save();
        canvas.clipRect(0, 0, progress * segmentWidth, getHeight());
        canvas.drawBitmap(fullBitmap, 0, 0, null);
        canvas.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = emptyBitmap.getWidth();
        int h = emptyBitmap.getHeight();
        // A 200-pixel-wide bitmap gives segmentWidth 20.
        segmentWidth = w / segments;
        setMeasuredDimension(w, h);
    }

}
