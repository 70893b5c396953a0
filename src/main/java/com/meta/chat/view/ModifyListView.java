/*
 * A ListView that records whether it is in a measure pass: measuring turns true when onMeasure
 * starts and false when onLayout starts. Callers read it through isMeasuring.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ModifyListView extends ListView {

	public boolean measuring;
	
	public boolean isMeasuring() {
	    return measuring;
	}
	public ModifyListView(Context context,AttributeSet attrs,int defStyle){
	    super(context,attrs,defStyle);
	}
	public ModifyListView(Context context,AttributeSet attrs){
	    super(context,attrs);
	}
	public ModifyListView(Context context){
	    super(context);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
	    // Cleared before the superclass lays out children, so code run during layout sees false.
	    measuring=false;
	    super.onLayout(changed, l, t, r, b);
	}
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    measuring=true;
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
