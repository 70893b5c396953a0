/*
 * A ScrollView holding one vertical LinearLayout with a TextView for each padded item. The first
 * row created fixes itemHeight, which then sets the view height, the highlight, setSeletion's
 * scroll target and the snap. Releasing a touch starts scrollerTask, which polls getScrollY every
 * 50 ms until it holds still, then rounds to the nearest row and reports it. setOffset must come
 * before setItems, since the padding and the height are built from offset at that point.
 */
package com.meta.chat.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker: shows offset * 2 + 1 rows and snaps the middle row to an item when scrolling
 * stops. The list is padded with offset blank rows at each end, so the index handed to the
 * listener counts those blanks (item index + offset), while setSeletion takes the item index.
 */
public class WheelView extends ScrollView {

	public interface OnWheelViewListener {
		void onSelected(int selectedIndex, String item);
	}

	public LinearLayout views;
	public List<String> items = new ArrayList<String>();
	/**
	 * The number of blank rows at each end, and also the number of rows visible above and below
	 * the selection.
	 */
	public int offset = 1;
	/**
	 * Measured from the first row ever created and then kept; it stays 0 until setItems has added
	 * a row.
	 */
	public int itemHeight;
	/**
	 * Indexes items, counting the leading blanks, not the caller's list.
	 */
	public int selectedIndex = 1;
	public int lastScrollY;
	public OnWheelViewListener onWheelViewListener;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		views = new LinearLayout(context);
		views.setOrientation(LinearLayout.VERTICAL);
		addView(views);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setItems(List<String> list) {
		items.clear();
		for (int i = 0; i < offset; i++) {
			items.add("");
		}
		items.addAll(list);
		for (int i = 0; i < offset; i++) {
			items.add("");
		}
		views.removeAllViews();
		for (String item : items) {
			views.addView(createItemView(item));
		}
		// Show exactly offset rows above and below the selected one.
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Without layout params yet, the view height is left as it is.
		if (lp != null) {
			lp.height = itemHeight * (offset * 2 + 1);
			setLayoutParams(lp);
		}
		selectedIndex = offset;
		// Scroll 0 puts the first real item in the middle row, so that item is highlighted.
		refreshItemColors(0);
	}

	private TextView createItemView(String item) {
		TextView tv = new TextView(getContext());
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		tv.setSingleLine(true);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tv.setText(item);
		tv.setGravity(Gravity.CENTER);
		int padding = (int) (15 * getResources().getDisplayMetrics().density);
		tv.setPadding(padding, padding, padding, padding);
		if (itemHeight == 0) {
			tv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			itemHeight = tv.getMeasuredHeight();
		}
		return tv;
	}

	private void refreshItemColors(int y) {
		// Rounds the scroll to the nearest row, then adds offset for the blank rows above; for
		// example, with itemHeight 100, offset 1 and y 160, (160 + 50) / 100 = 2, so middle is 3.
		int middle = offset + (itemHeight == 0 ? 0 : (y + itemHeight / 2) / itemHeight);
		for (int i = 0; i < views.getChildCount(); i++) {
			TextView tv = (TextView) views.getChildAt(i);
			tv.setTextColor(i == middle ? Color.parseColor("#0288ce") : Color.parseColor("#bbbbbb"));
		}
	}

	/**
	 * position is the index in the list passed to setItems; the listener is not called.
	 */
	public void setSeletion(int position) {
		final int p = position;
		// Item p sits at items[p + offset], so scrolling down p rows brings it to the middle.
		selectedIndex = p + offset;
		// Posted so the scroll runs after layout; itemHeight is read when the runnable runs.
		post(new Runnable() {
			@Override
			public void run() {
				smoothScrollTo(0, p * itemHeight);
			}
		});
	}

	public void setOnWheelViewListener(OnWheelViewListener listener) {
		this.onWheelViewListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		refreshItemColors(t);
	}

	@Override
	public void fling(int velocityY) {
		// The fling speed is cut to a third, so a swipe travels fewer rows.
		super.fling(velocityY / 3);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// This is the baseline scrollerTask compares against to detect a fling still moving.
			lastScrollY = getScrollY();
			postDelayed(scrollerTask, 50);
		}
		return super.onTouchEvent(ev);
	}

	// Runs until the scroll position stops changing, then snaps to the nearest row.
	private Runnable scrollerTask = new Runnable() {
		@Override
		public void run() {
			int y = getScrollY();
			if (y != lastScrollY) {
				lastScrollY = y;
				postDelayed(this, 50);
				return;
			}
			if (itemHeight == 0) {
				return;
			}
			// For example, with itemHeight 100, y 260 gives remainder 60, which is more than 50,
			// so it snaps to 300; y 240 snaps back to 200.
			int remainder = y % itemHeight;
			int divided = y / itemHeight;
			if (remainder > itemHeight / 2) {
				divided++;
			}
			// An exact row boundary needs no scroll; a snap scroll recolours the rows through
			// onScrollChanged.
			if (remainder != 0) {
				smoothScrollTo(0, divided * itemHeight);
			}
			// The listener gets the padded index, item index + offset.
			selectedIndex = divided + offset;
			if (onWheelViewListener != null) {
				onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
			}
		}
	};
}
