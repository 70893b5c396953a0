/*
 * A row of page dots, centred horizontally, in which the dot at position is drawn with the
 * selected bitmap and the others with the unselected one. init loads both bitmaps and sets a fixed
 * spacing and count. onMeasure takes the height from the selected bitmap. onDraw computes startX,
 * and onTouchEvent uses that value to turn a touch x into a dot index for the listener. update,
 * setCount and setPos change the state and redraw.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.driftbottle.app.R;

public class DotView extends View {

    public int position = 0;
    /**
     * Set by onDraw; until the first draw, onTouchEvent measures touches from 0.
     */
    public int startX;

    public int getPos() {
        return position;
    }

    public Bitmap selectedBitmap;
    public Bitmap unselectedBitmap;

    public int dotSpacing;
    public int dotCount;

    @Override
    public void onDraw(Canvas canvas) {
        int width = this.getWidth();
        // Every slot is sized by the selected bitmap's width. Example: 20 px dots, 6 dots and
        // spacing 6 give 120 + 30 = 150; in a 300 px view startX is 75, and dot i is drawn at 75 +
        // 26 * i.
        int dotsWidth = selectedBitmap.getWidth() * dotCount
                + dotSpacing * (dotCount - 1);
        startX = (width - dotsWidth) / 2;
        for (int i = 0; i < dotCount; i++) {
            Bitmap bitmap = (position == i) ? selectedBitmap
                    : unselectedBitmap;
            canvas.drawBitmap(bitmap, startX
                            + (selectedBitmap.getWidth() + dotSpacing) * i, 0,
                    null);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is always the bitmap height; width is whatever size the parent's spec gives.
        int height = selectedBitmap.getHeight();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void init(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.minx);
        Resources res = context.getResources();

        selectedBitmap = BitmapFactory.decodeResource(res,
                R.drawable.dota_face_on);
        unselectedBitmap = BitmapFactory.decodeResource(res,
                R.drawable.dota_face_off);

        // Fixed defaults; a caller changes count and position later through update, setCount or
        // setPos.
        dotSpacing = 6;

        position = 0;

        dotCount = 6;

        array.recycle();
        setFocusable(true);
        setClickable(true);
    }

    public DotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * A total of 0 or less keeps the current count. cur is checked against total, not against
     * dotCount. The view is redrawn in every case.
     */
    public void update(int total, int cur) {
        if (total > 0)
            dotCount = total;
        if (cur >= 0 && cur < total)
            position = cur;
        invalidate();
    }

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DotView(Context context) {
        super(context);
        init(context, null);
    }

    public interface OnDotListener {
        void onDotSelected(int position);
    }

    public OnDotListener listener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventX = (int) event.getX();
        // The upper bound counts the spacing after the last dot, so a touch just past it still
        // maps to the last dot.
        if (eventX > startX
                && eventX < startX + (selectedBitmap.getWidth() + dotSpacing)
                * dotCount) {
            // Example: startX 75 and a step of 26 map x = 130 to (130 - 75) / 26 = 2. A touch in
            // the gap after a dot maps to that dot.
            int pos = (eventX - startX)
                    / (selectedBitmap.getWidth() + dotSpacing);
            // Only reports a change; position is not updated here, so the listener must call
            // setPos or update.
            if (position != pos && listener != null) {
                listener.onDotSelected(pos);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setCount(int dotCount) {
        // A count of 0 or less is ignored. position is kept even when it is no longer below the
        // new count, and then no dot is drawn as selected.
        if (dotCount > 0) {
            this.dotCount = dotCount;
            invalidate();
        }
    }

    public void setOnDotListener(OnDotListener listener) {
        this.listener = listener;
    }

    public void setPos(int position) {
        // Out-of-range positions are ignored without a redraw.
        if (position >= 0 && position < dotCount) {
            this.position = position;
            invalidate();
        }
    }
}
