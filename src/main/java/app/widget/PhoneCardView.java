/*
 * Inflates a prepaid phone card payment form into this LinearLayout and wires its radio group, two
 * length-capped text fields and submit button. Checking a radio button sets cardType, and setPay
 * stores payAmount and refreshes the amount and tip texts. A submit click runs validateInput
 * before handing the form values to the subclass. cardType starts empty, so a submit before any
 * radio choice is refused, and payAmount stays 0 until setPay is called.
 */
package app.widget;

import android.content.Context;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.driftbottle.app.R;

/**
 * Card payment form. Subclasses supply submitPayment, which runs only after validateInput passes.
 */
public abstract class PhoneCardView extends LinearLayout {
	public Context context;
	public EditText cardNoEdit, pwdEdit;
	public String cardType = "";
	public RadioGroup typeGroup;
	public RadioButton mobileButton, unicomButton, telecomButton;
	public Button submitButton;
	public TextView payTextView, tipView;
	public int payAmount;

	public PhoneCardView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.pay_phonecard, this);
		// initViews must run after inflation, because it looks up every child view by id inside
		// the inflated layout.
		this.initViews();
	}

	/**
	 * Rewrites both text views from payAmount; it runs only through setPay, so the texts stay as
	 * laid out until an amount is set.
	 */
	private void showTip() {
		this.payTextView.setText("充值金额" + this.payAmount + "元");
		this.tipView.setText(Html
				.fromHtml("<font color=\'#ff0033\'>*重要提示</font>：<br>1、不支持从手机话费里直接扣费。<br>2、强烈推荐<font color=\'#ff0033\'>移动神州行充值卡</font>，移动/联通/电信的手机都能用。<br>3、只能使用<font color=\'#ff0033\'>全国通用</font>的手机话费充值卡，充值卡面额必须等于您要充值金额，否则将造成吞卡的情况（扣费却无法获取服务）"));
	}

	public void setPay(int amount) {
		this.payAmount = amount;
		this.showTip();
	}

	private void initViews() {
		this.typeGroup = (RadioGroup) this.findViewById(R.id.radioGroup);
		this.mobileButton = (RadioButton) this.findViewById(R.id.rbYD);
		this.unicomButton = (RadioButton) this.findViewById(R.id.rbLT);
		this.telecomButton = (RadioButton) this.findViewById(R.id.rbDX);
		// Maps each checked button to a fixed card type code; an id matching none of the three
		// leaves cardType unchanged.
		this.typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (PhoneCardView.this.mobileButton.getId() == checkedId) {
					PhoneCardView.this.cardType = "SZX";
				} else if (PhoneCardView.this.unicomButton.getId() == checkedId) {
					PhoneCardView.this.cardType = "UNICOM";
				} else if (PhoneCardView.this.telecomButton.getId() == checkedId) {
					PhoneCardView.this.cardType = "TELECOM";
				}

			}
		});
		this.payTextView = (TextView) this.findViewById(R.id.payText);
		this.tipView = (TextView) this.findViewById(R.id.tip);
		this.cardNoEdit = (EditText) this.findViewById(R.id.cardNo);
		this.pwdEdit = (EditText) this.findViewById(R.id.pwd);
		// Both inputs are capped at 32 characters, while validateInput enforces the lower bounds.
		this.cardNoEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
		this.pwdEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
		this.submitButton = (Button) this.findViewById(R.id.submit);
		this.submitButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (PhoneCardView.this.validateInput()) {
					// Passes pay type "1", the selected code, the raw card number and password,
					// the amount as decimal text (setPay(50) gives "50"), and null for all five
					// extra slots.
					PhoneCardView.this.submitPayment("1", PhoneCardView.this.cardType, PhoneCardView.this.cardNoEdit.getText().toString(),
							PhoneCardView.this.pwdEdit.getText().toString(), PhoneCardView.this.payAmount + "", null, null,
							null, null, null);
				}

			}
		});
	}

	private boolean validateInput() {
		String text = this.cardNoEdit.getText().toString();
		int cardNoLength = text.length();
		// Checks run in order and stop at the first failure, each showing its own short toast:
		// card type, then card number length, then password length.
		if (TextUtils.isEmpty(this.cardType)) {
			Toast.makeText(this.context, "请选择（充值卡类型）", Toast.LENGTH_SHORT).show();
			return false;
		} else if (cardNoLength < 8 || cardNoLength == 11) {
			Toast.makeText(this.context, "充值卡号错误", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			text = this.pwdEdit.getText().toString();
			// The password needs at least 8 characters; its content is not checked.
			if (text.length() < 8) {
				Toast.makeText(this.context, "密码错误", Toast.LENGTH_SHORT).show();
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Called from the submit click only after validateInput returns true, so cardType is non-empty
	 * and both inputs meet their minimum lengths.
	 */
	public abstract void submitPayment(String payType, String cardType, String cardNo, String password, String amount,
			String extra1, String extra2, String extra3, String extra4, String extra5);
}
