/*
 * Builds a borderless loading dialog whose only content is a ProgressBar inside a wrap-content
 * LinearLayout. The constructor picks one of two window modes. The static create helper uses the
 * non-dimming mode every time, then applies cancelability and the cancel message.
 */
package app.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.driftbottle.app.R;

public class LoadingDialog extends Dialog {
	public Context context;

	public LoadingDialog(Context context, boolean dimBackground) {
		super(context, R.style.dialog);
		this.context = context;
		// Dimmed mode darkens the screen behind the dialog at half strength. Otherwise the window
		// takes no touches and lets outside touches pass on, so the screen underneath stays usable
		// while the spinner shows.
		if (dimBackground) {
			this.getWindow().getAttributes().dimAmount = 0.5F;
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		} else {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		}

		this.setContentView(this.createContentView());
	}

	private View createContentView() {
		LinearLayout layout = new LinearLayout(this.context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ProgressBar progressBar = new ProgressBar(this.context);
		progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(progressBar);
		return layout;
	}

	public static LoadingDialog create(Context context, boolean cancelable, Message cancelMessage) {
		LoadingDialog dialog = new LoadingDialog(context, false);
		dialog.setCancelable(cancelable);
		// The cancel message is attached only for cancelable dialogs; otherwise the passed message
		// is ignored and may be null.
		if (cancelable) {
			dialog.setCancelMessage(cancelMessage);
		}

		return dialog;
	}
}
