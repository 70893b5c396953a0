/*
 * Extends the debit form with an expiry field and a verification code field, both checked before
 * the common submit.
 */
package app.widget;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Credit card payment form: the debit card fields plus the expiry date and the verification code.
 */
public abstract class CreditCardPayView extends BankCardPayView {
	/**
	 * No initializer, so the values set by addExtraFields during the superclass constructor are
	 * kept.
	 */
	public EditText validDateEdit, verifyCodeEdit;

	public CreditCardPayView(Context context) {
		super(context);
	}

	@Override
	public void addExtraFields() {
		validDateEdit = addEdit("有效期(MMYY)", InputType.TYPE_CLASS_NUMBER);
		verifyCodeEdit = addEdit("卡背面三位验证码", InputType.TYPE_CLASS_NUMBER);
	}

	@Override
	public boolean validateInput() {
		// The common fields are checked first, so their toast takes precedence over the one for
		// expiry and code.
		if (!super.validateInput()) {
			return false;
		}
		if (TextUtils.isEmpty(text(validDateEdit)) || TextUtils.isEmpty(text(verifyCodeEdit))) {
			Toast.makeText(context, "请填写有效期和验证码", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void submit() {
		// The same arguments as the debit submit, except that expiry and code are now filled.
		submitPayment("6", "", text(cardNoEdit), null, payAmount + "", text(mobileEdit), text(idNoEdit),
				text(idNameEdit), text(validDateEdit), text(verifyCodeEdit));
	}
}
