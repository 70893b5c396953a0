/*
 * FrameLayout that forces itself and its children into a square whose side is the width it is
 * offered.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SquareLayout extends FrameLayout {

	public SquareLayout(Context context) {
		super(context);
	}

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// set the dimensions
		this.setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

		// Children are just made to fill our space.
		final int childWidthSize = getMeasuredWidth();
		final int childHeightSize = getMeasuredHeight();

		// The first pass above only reads the offered sizes. Both specs passed on come from the
		// width, so super.onMeasure sizes children and this view at width by width; for example,
		// offered 320 wide by 500 tall gives 320 by 320.
		int childSpec = View.MeasureSpec.makeMeasureSpec(childWidthSize, View.MeasureSpec.EXACTLY);
		super.onMeasure(childSpec, childSpec);
	}
	
}
