/*
 * A focusable popup that closes on almost any interaction with its content. Any touch on the
 * content view, or any key release, dismisses it if it is showing, and outside touches are
 * enabled. anchorView is the content view itself.
 */
package app.widget;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public class TouchPopupWindow extends PopupWindow {
	public View anchorView;

	public TouchPopupWindow(View contentView, int width, int height) {
		super(contentView, width, height, true);
		this.anchorView = contentView;
		this.setOutsideTouchable(true);
		// Clickable and focusable in touch mode so the content view receives touches and key
		// events while the popup holds focus.
		contentView.setClickable(true);
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				int action = event.getAction();
				// Key-down is passed on, and the matching key-up closes the popup and is consumed,
				// so Back, for example, closes it on release.
				if (action == KeyEvent.ACTION_DOWN) {
					return false;
				} else {
					if (TouchPopupWindow.this.isShowing()) {
						TouchPopupWindow.this.dismiss();
					}

					return true;
				}
			}
		});
		contentView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if (TouchPopupWindow.this.isShowing()) {
					TouchPopupWindow.this.dismiss();
				}

				// Returns false so the touch still reaches the content's own handlers after
				// dismissing.
				return false;
			}
		});
		this.update();
	}

	public void setAnchorBackground(int resId) {
		this.anchorView.setBackgroundResource(resId);
	}
}
