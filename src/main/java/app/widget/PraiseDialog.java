/*
 * Shows a full-screen dialog filled with tappable word chips drawn from one of two string arrays,
 * chosen by the stored user's gender code. Each chip carries its index as a tag. Tapping a chip or
 * the cancel view goes through onClick, which reports a tagged index to the subclass's
 * onPraiseChosen and then dismisses. FlowView reports its content height back through a Handler
 * callback, and the dialog resizes its word area to fit.
 */
package app.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.FlowView;
import app.image.Preferences;
import app.util.DateFormatter;
import app.util.Logger;
import app.util.NumberParser;

public abstract class PraiseDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
	public TextView cancelView;
	public Context context;
	public FlowView flowView;

	public PraiseDialog(Context context) {
		super(context, R.style.praise_dialog);
		this.context = context;
		this.setCancelable(true);
		this.setContentView(R.layout.dialog_praise);
		this.initViews();
		// Window width and height are set to the display's size, so the dialog covers the whole
		// screen.
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int height = windowManager.getDefaultDisplay().getHeight();
		int width = windowManager.getDefaultDisplay().getWidth();
		WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
		attributes.width = width;
		attributes.height = height;
		this.getWindow().setAttributes(attributes);
	}

	private void initViews() {
		this.cancelView = (TextView) this.findViewById(R.id.btn_cancel);
		this.flowView = (FlowView) this.findViewById(R.id.gv_praise);
		this.flowView.setSpacing(15, 15);
		this.flowView.setAlignStyle(FlowView.Align.center);
		// The message object holds the laid-out content height as text, and unparsable text gives
		// 0. The wordsflow area is set to that height plus 20 converted by toPx, so 300 becomes
		// 300 + toPx(20).
		this.flowView.setCallback(new Handler.Callback() {
			public boolean handleMessage(Message message) {
				int contentHeight = NumberParser.parseInt(message.obj.toString(), 0);
				((RelativeLayout) PraiseDialog.this.findViewById(R.id.wordsflow))
						.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, contentHeight + DateFormatter.toPx(20)));
				// Returning false lets the message go on to the Handler's own handling as well.
				return false;
			}
		});
		// The cancel view has no tag, so onClick dismisses it without reporting a choice.
		this.cancelView.setOnClickListener(this);

		try {
			String[] praises;
			// Gender code 384 selects arr_women and any other value selects arr_man. Any exception
			// here, including while reading user info, is only logged and leaves the remaining
			// chips unadded.
			if (new Preferences(this.context).getUserInfo().getGender() == 384) {
				praises = MsApplication.getInstance().getResources().getStringArray(R.array.arr_women);
			} else {
				praises = MsApplication.getInstance().getResources().getStringArray(R.array.arr_man);
			}

			this.flowView.removeAllViews();
			String[] words = praises;
			int count = praises.length;
			int tag = 0;
			int position = 0;

			// Adds one chip per word in array order. position and tag advance together, so the
			// chip for words[i] is tagged i, and initViews returns once every word is added.
			while (true) {
				if (position >= count) {
					return;
				}

				String word = words[position];
				TextView wordView = new TextView(this.context);
				int nextTag = tag + 1;
				wordView.setBackgroundResource(R.drawable.dialog_gift);
				wordView.setPadding(15, 5, 15, 5);
				wordView.setText(word);
				wordView.setTextColor(Color.parseColor("#ffffff"));
				wordView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
				wordView.setOnClickListener(this);
				wordView.setTag(Integer.valueOf(tag));
				this.flowView.addView(wordView);
				++position;
				tag = nextTag;
			}
		} catch (Exception e) {
			Logger.debug("ProfileView", e.toString());
		}
	}

	public void dismiss() {
		super.dismiss();
	}

	public abstract void onPraiseChosen(int index);

	/**
	 * Only chips carry a tag; it parses back to the word's index, falling back to 0 if unparsable.
	 */
	public void onClick(View view) {
		if (view.getTag() != null) {
			int index = NumberParser.parseInt(view.getTag().toString(), 0);
			this.onPraiseChosen(index);
		}

		this.dismiss();
	}

	/**
	 * The adapter position is passed through as the chosen index, then the dialog closes.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		this.onPraiseChosen(position);
		this.dismiss();
	}
}
