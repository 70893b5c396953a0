/*
 * A GridView that ignores the height limit it is given and measures tall enough to show every row.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class PhotoWall extends GridView {
	
	public PhotoWall(Context context) {
		super(context);
	}
	
	public PhotoWall(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public PhotoWall(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// 让高度按内容完全展开，便于嵌套在滚动视图中
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {        
	    // MeasureSpec keeps the mode in the top two bits, so the size is shifted right by 2 to
	    // fit; AT_MOST with this huge size lets the grid report its full content height.
	    int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST); 
	    super.onMeasure(widthMeasureSpec, expandSpec); 
	}

}
