/*
 * A vertical LinearLayout with two children: a hidden items container and a TextView acting as the
 * main button. Clicking the button toggles the container's visibility and swaps the button text.
 * layoutChildren rebuilds the order of the two children from mExpandDirection, once at
 * construction (direction 0) and again on each setmExpandDirection.
 */
package com.meta.chat.view.floating;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Round main button that shows or hides the added menu items. Expand direction 0 puts the items
 * above the button, any other value below it. Expanding tells the GzhGoneListener.
 */
public class FloatingActionMenu extends LinearLayout implements View.OnClickListener {

	public interface GzhGoneListener {
		void onGzhGone();
	}

	public int mExpandDirection;
	/**
	 * Starts false, matching the container's initial GONE.
	 */
	public boolean expanded;
	public LinearLayout itemsLayout;
	public TextView mainButton;
	public GzhGoneListener gzhGoneListener;

	public FloatingActionMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		itemsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		itemsLayout.setVisibility(View.GONE);
		mainButton = new TextView(context);
		mainButton.setText("+");
		mainButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		mainButton.setGravity(Gravity.CENTER);
		mainButton.setOnClickListener(this);
		layoutChildren();
	}

	private void layoutChildren() {
		// Clearing first keeps a re-order from adding the children twice; items already added stay
		// inside itemsLayout.
		removeAllViews();
		if (mExpandDirection == 0) {
			addView(itemsLayout);
			addView(mainButton);
		} else {
			addView(mainButton);
			addView(itemsLayout);
		}
	}

	public void setmExpandDirection(int direction) {
		this.mExpandDirection = direction;
		layoutChildren();
	}

	public void setGzhGoneListener(GzhGoneListener listener) {
		this.gzhGoneListener = listener;
	}

	public void addMenuItem(View item) {
		// Items are appended in order and shown only while expanded.
		itemsLayout.addView(item);
	}

	public void toggle() {
		expanded = !expanded;
		itemsLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
		mainButton.setText(expanded ? "×" : "+");
		// Only expanding notifies the listener; collapsing calls nothing.
		if (expanded && gzhGoneListener != null) {
			gzhGoneListener.onGzhGone();
		}
	}

	@Override
	public void onClick(View v) {
		toggle();
	}
}
