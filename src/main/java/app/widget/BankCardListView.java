/*
 * Builds a vertical list: a line with the amount, then one clickable row for each bank in BANKS.
 * Every row has the same view id and carries its bank code as its tag. One listener set through
 * setOnClickListenerBank can therefore tell from the tag which bank was chosen.
 */
package app.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.driftbottle.app.R;

/**
 * Bank picker for card payment. Every bank row has the id bankGrid and its bank code as tag, so
 * one click listener can tell the banks apart.
 */
public class BankCardListView extends LinearLayout {
	/**
	 * Each entry is the bank code, used as the row's tag, followed by the name the row shows.
	 */
	public static final String[][] BANKS = { { "ICBC", "工商银行" }, { "CCB", "建设银行" }, { "ABC", "农业银行" },
			{ "BOC", "中国银行" }, { "CMB", "招商银行" }, { "BOCO", "交通银行" } };

	public TextView payTextView;
	/**
	 * Sized from BANKS, so adding a bank adds a row without other changes.
	 */
	public TextView[] bankViews = new TextView[BANKS.length];

	public BankCardListView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		// 12 dp turned into pixels by the screen density; at density 2 it is 24 px.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		payTextView = new TextView(context);
		payTextView.setPadding(padding, padding, padding, padding);
		addView(payTextView);
		for (int i = 0; i < BANKS.length; i++) {
			bankViews[i] = new TextView(context);
			// The rows share one id, so the tag is the only thing that tells them apart.
			bankViews[i].setId(R.id.bankGrid);
			bankViews[i].setTag(BANKS[i][0]);
			bankViews[i].setText(BANKS[i][1]);
			bankViews[i].setPadding(padding, padding, padding, padding);
			addView(bankViews[i]);
		}
	}

	public void setPay(int amount) {
		payTextView.setText("充值金额" + amount + "元，请选择银行");
	}

	/**
	 * Call after construction; a later call replaces the listener on every row.
	 */
	public void setOnClickListenerBank(View.OnClickListener listener) {
		for (TextView bankView : bankViews) {
			bankView.setOnClickListener(listener);
		}
	}
}
