/*
 * Lets the user set a phone-number username and a password. setupViews binds the three inputs and
 * the OK button. onClick runs validateInputs and, when it passes, hides the keyboard and hands
 * both values to submitAccount, which sends a "setAcc" request with this activity as the listener.
 * onResponse reads the reply as a numeric string: 1 shows success, updates the stored profile's
 * prostate and broadcasts an account-changed action, and 2 reports a taken username.
 */
package com.meta.chat;

import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.driftbottle.app.R;

import app.base.BaseActivity;

import app.api.ApiRequest;
import app.api.ChatApi;

import app.image.Preferences;

import app.model.UserProfile;

public class SettingsAccountActivity extends BaseActivity implements ApiRequest.ResponseListener, View.OnClickListener {

	public EditText usernameInput;
	public EditText passwordInput;
	public EditText passwordConfirmInput;
	public Button okButton;
	public String savedUsername = "";
	public String savedPassword = "";

	@Override
	public boolean handleBack() {
		return false;
	}

	@Override
	public void onResponse(int status, Object dataObject, String task) {
		// Only status 1 carries a result code; any other status goes straight to dismissing the
		// progress indicator.
		if (status == 1) {
			try {
				// The reply must parse as an integer. A non-numeric or null body throws and lands
				// in the catch below, which shows the retry toast. Codes other than 1 and 2 show
				// nothing.
				if (Integer.valueOf((String) dataObject) == 1) {
					Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
					final Preferences store = new Preferences(this);
					final UserProfile profile = store.getUserProfile();
					// The addition of 2 is guarded by hasProStateBit2(), so prostate only grows
					// when that check is false. The profile is saved either way.
					if (!profile.hasProStateBit2()) {
						 final int proState = profile.getProState() + 2;//绑定手机
						 profile.setValue("prostate", proState);
					}
					store.saveUserProfile(profile);
					sendBroadcast(new Intent("com.meta.chat.action.account_changed"));
				} else if (Integer.valueOf((String) dataObject) == 2) {
					Toast.makeText(this, "用户名已存在", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(this, "设置失败，请重试！", Toast.LENGTH_SHORT).show();
			}
		}
		dismissProgress();
	}

	@Override
	public void setupViews() {
		setTitle2("账号设置");
		usernameInput = ((EditText) findViewById(R.id.username));
		passwordInput = ((EditText) findViewById(R.id.password));
		passwordConfirmInput = ((EditText) findViewById(R.id.password2));
		okButton = ((Button) findViewById(R.id.ok));
		// Caps both password fields at 12 characters, which sets the upper bound for
		// validateInputs; its own lower bound is 5.
		passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
		passwordConfirmInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
		okButton.setOnClickListener(this);
	}

	@Override
	public void registerListeners() {
	}

	@Override
	public void loadData() {
		setContentView(R.layout.activity_settings_account);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ok:
			if (validateInputs()) {
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(passwordConfirmInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				final String username = usernameInput.getText().toString();
				final String pass = passwordInput.getText().toString();
				submitAccount(username, pass);
				// The screen closes right after dispatching, without waiting for onResponse.
				finish();
			}
			break;
		default:
			break;
		}
	}

	private boolean validateInputs() {
		//判断用户名是否为手机号
		final String username = usernameInput.getText().toString();
		// Accepts exactly 11 characters whose first is '1'. For example, "13800000000" passes,
		// while a 10-character value or one starting with '2' fails. Characters after the first
		// are not checked.
		if (!TextUtils.isEmpty(username) && username.length() == 11 && username.substring(0, 1).equals("1")) {
		} else {
			Toast.makeText(this, "账号必须为正确手机号码", Toast.LENGTH_SHORT).show();
			return false;
		}
		final String password = passwordInput.getText().toString();
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (password.length() < 5) {
			Toast.makeText(this, "密码为5-12位数字", Toast.LENGTH_SHORT).show();
			return false;
		}
		final String confirm = passwordConfirmInput.getText().toString();
		// The comparison is exact and case-sensitive, so any difference between the two fields
		// stops submission.
		if (!TextUtils.isEmpty(confirm) && confirm.equals(password)) {
		} else {
			Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void submitAccount(String username, String password) {
		// The progress indicator shown here is dismissed by onResponse on every status.
		showProgress();
		final ApiRequest request = new ApiRequest(this, this, "setAcc");
		request.put("username", username);
		request.put("password", password);
		ChatApi.getInstance().dispatch(request);
	}
}
