/*
 * Replaces the height spec that ListView measures with a very large AT_MOST one, so the list
 * reports the summed height of its rows instead of the height its parent offers.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView measured at the full height of all its rows, for use inside a ScrollView.
 */
public class MvListView extends ListView {

	public MvListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest size an AT_MOST spec can carry, so every row is measured and laid out.
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		// The width spec passes through unchanged.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
