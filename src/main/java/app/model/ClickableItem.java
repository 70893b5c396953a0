/*
 * Pairs an icon resource id with the click listener to run for it, both held in public mutable
 * fields.
 */
package app.model;

import android.view.View;

public class ClickableItem {
	public int iconRes;
	public View.OnClickListener listener;

	public ClickableItem(int iconRes, View.OnClickListener listener) {
		this.iconRes = iconRes;
		this.listener = listener;
	}

	public int getIconRes() {
		return iconRes;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public View.OnClickListener getListener() {
		return listener;
	}

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}

}
