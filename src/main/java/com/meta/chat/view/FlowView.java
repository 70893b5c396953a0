/*
 * A ViewGroup that places children left to right in rows, starting a new row when the next child
 * would pass the right edge, and aligns each row left, right, centred or spread out according to
 * alignStyle. onMeasure lets each child pick its own size first. onLayout gathers a row's children
 * in lineViews and places them once the row fills or the last child is reached. After layout, the
 * optional Handler.Callback receives the height the rows took up.
 */
package com.meta.chat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlowView extends ViewGroup {

    public int horizontalSpacing = 10; //每个子视图水平方向的间距  
    public int verticalSpacing = 10; //每个子视图垂直方向的间距  

    public FlowView(Context context) {
        super(context);
    }

    public FlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpacing(int h, int v) {
        this.horizontalSpacing = h;
        this.verticalSpacing = v;
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        int row = 0;
        List<View> lineViews = new ArrayList<View>();
        int x = left, y = top;
        int child_height = 0;
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            int child_width = child.getMeasuredWidth();
            child_height = child.getMeasuredHeight();
            // y is the bottom edge of the current row in this view's own coordinates, which
            // children are laid out in: (row + 1) * (verticalSpacing + child height).
            y = (row + 1) * (verticalSpacing + child_height);
            // x sums only the child widths, so the gaps are added here as spacing times the number
            // of children already in the row. Example: right 300, spacing 10, two children making
            // x = 200, and a next child 90 wide: 200 + 90 + 20 = 310 > 300, so it wraps.
            boolean is_new_line = (x + child_width + horizontalSpacing * lineViews.size()) > right;
            if (is_new_line || i == count - 1) { //换行或到最后一个元素时，layout本行所有元素
                // The last child joins the current row only if it fits; otherwise it is placed
                // alone further down.
                if (i == count - 1 && !is_new_line) { //最后一个元素，没有换行              	  
                    lineViews.add(child);
                    x += child_width;
                }
                //计算每个子视哦按水平方向的间距  
                int horizontal = horizontalSpacing;
                if (alignStyle == Align.full) {
                    // For full alignment the leftover width is shared out between gaps. Example:
                    // right 300 and x 240 with three children give 60 / 2 = 30 px per gap; a
                    // single child divides by 1.
                    horizontal = (right - x) / (lineViews.size() > 1 ? lineViews.size() - 1 : 1);
                }
                int x_offset = 0;
                if (alignStyle == Align.right) 
                    x_offset = (right - x) - horizontalSpacing * (lineViews.size() - 1);
                else if (alignStyle == Align.center) 
                    x_offset = ((right - x) - horizontalSpacing * (lineViews.size() - 1)) / 2;
                
                x = x_offset;                
                for (View v : lineViews) {                	
                    v.layout(x, y - child_height, x + v.getMeasuredWidth(), y);
                    x += v.getMeasuredWidth() + horizontal;
                }                  
                lineViews.clear();
                // A child that caused the wrap starts the next row, so x begins with its width; it
                // is added to lineViews below.
                x = left + child_width;                
                // Every row is stacked using the current child's height, so rows stay evenly
                // spaced only when all children share one height.
                if (i == count - 1 && is_new_line) { //最后一个元素，且换行                	
                	row++;                	
                	y = (row + 1) * (verticalSpacing + child_height);
                	if (alignStyle == Align.right) 
                		x = (right-child.getMeasuredWidth())-left;                		
                	else if (alignStyle == Align.center) 
                		x = (right-left-child.getMeasuredWidth())/2;                		
                	else 
                		x = 0;                	                                      
                	child.layout(x, y - child_height, x + child.getMeasuredWidth(), y);
                }
                row++;
            } else
                x += child_width;
            lineViews.add(child);

        }
        if (callback!=null){
        	Message msg = new Message();
        	// Reports the bottom of the last row in the parent's coordinates as an Integer, using
        	// the last child's height; row is the row count by now. handleMessage is called
        	// directly during layout.
        	msg.obj = top+row*(child_height+verticalSpacing);
        	callback.handleMessage(msg);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            // A spec of 0 is UNSPECIFIED with size 0, so each child measures to the size it wants,
            // without the parent's limits.
            child.measure(0, 0); // 通知子视图计算自己的大小  
        }
        // FlowView's own size comes from the default measurement of the parent's spec, not from
        // the rows.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    //指定子视图的对齐方向  
    public enum Align {
        left, right, center, full
    };

    public Align alignStyle = Align.left;

    public void setAlignStyle(Align style) {
        this.alignStyle = style;
    }
    
    /**
     * Called synchronously from onLayout, not posted to a Handler.
     */
    public Handler.Callback callback;
    
    public void setCallback(Handler.Callback callback) {
		 this.callback = callback; 
	}
}
