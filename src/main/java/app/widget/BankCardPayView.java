/*
 * Builds a vertical payment form: the amount line, card number, holder name, ID number, phone, any
 * extra fields, then a submit button. A click runs validateInput and, only if it passes, submit,
 * which passes the trimmed fields to submitPayment. setPay must be called first, because it
 * supplies the amount sent. Subclasses add fields through addExtraFields and extend validateInput
 * and submit.
 */
package app.widget;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Debit card payment form. Subclasses supply submitPayment, which runs only when every field is
 * filled in.
 */
public abstract class BankCardPayView extends LinearLayout {
	public Context context;
	public TextView payTextView;
	public EditText cardNoEdit, idNameEdit, idNoEdit, mobileEdit;
	public Button submitButton;
	public int payAmount;

	public BankCardPayView(Context context) {
		super(context);
		this.context = context;
		setOrientation(LinearLayout.VERTICAL);
		payTextView = new TextView(context);
		addView(payTextView);
		// The order fields are added here is the order they appear and are checked in.
		cardNoEdit = addEdit("银行卡号", InputType.TYPE_CLASS_NUMBER);
		idNameEdit = addEdit("持卡人姓名", InputType.TYPE_CLASS_TEXT);
		idNoEdit = addEdit("身份证号", InputType.TYPE_CLASS_TEXT);
		mobileEdit = addEdit("银行预留手机号", InputType.TYPE_CLASS_PHONE);
		// Called from this constructor, before a subclass's own constructor body runs, so the
		// fields a subclass creates here must have no initializer, or it would reset them.
		addExtraFields();
		submitButton = new Button(context);
		submitButton.setText("提交");
		submitButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (validateInput()) {
					submit();
				}
			}
		});
		addView(submitButton);
	}

	public EditText addEdit(String hint, int inputType) {
		EditText edit = new EditText(context);
		edit.setHint(hint);
		edit.setInputType(inputType);
		addView(edit);
		return edit;
	}

	/**
	 * Fields after the common ones; none for a debit card.
	 */
	public void addExtraFields() {
	}

	public boolean validateInput() {
		EditText[] edits = { cardNoEdit, idNameEdit, idNoEdit, mobileEdit };
		for (EditText edit : edits) {
			if (TextUtils.isEmpty(edit.getText().toString().trim())) {
				// The toast names the first empty field by its hint, for example an empty card
				// number gives "请填写银行卡号".
				Toast.makeText(context, "请填写" + edit.getHint(), Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	public void submit() {
		// The type is "6", card is empty, and the password, expiry and code are null for a debit
		// card; the amount is sent as text.
		submitPayment("6", "", text(cardNoEdit), null, payAmount + "", text(mobileEdit), text(idNoEdit),
				text(idNameEdit), null, null);
	}

	public String text(EditText edit) {
		return edit.getText().toString().trim();
	}

	public void setPay(int amount) {
		// payAmount stays 0 until this is called, so submit would send "0".
		this.payAmount = amount;
		payTextView.setText("充值金额" + amount + "元");
	}

	public abstract void submitPayment(String type, String card, String cardNo, String cardPass, String amt,
			String mobile, String idNo, String idName, String validDate, String verifyCode);
}
