/*
 * A GridView that records whether it is in a measure pass: measuring turns true when onMeasure
 * starts and false when onLayout starts. Callers read it through isMeasuring.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ModifyGridView extends GridView {

	public boolean measuring;
	
	public boolean isMeasuring() {
	    return measuring;
	}
	public ModifyGridView(Context context,AttributeSet attrs,int defStyle){
	    super(context,attrs,defStyle);
	}
	public ModifyGridView(Context context,AttributeSet attrs){
	    super(context,attrs);
	}
	public ModifyGridView(Context context){
	    super(context);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
	    measuring=false;
	    super.onLayout(changed, l, t, r, b);
	}
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Set before the superclass measures, so code run during measuring already sees true.
	    measuring=true;
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
