/*
 * Deletes the account after the user confirms with a password. A logoff request carrying only the
 * password is sent, and on success the stored preferences are cleared, the chat manager logs out
 * and every activity is finished. The layout also has a username field, but only the password is
 * validated and sent.
 */
package com.meta.chat;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.base.BaseActivity2;
import app.image.Preferences;

public class LogoffActivity extends BaseActivity2 implements ApiRequest.ResponseListener, View.OnClickListener {
    public EditText usernameInput;
    public EditText passwordInput;
    public Button loginButton;

    /**
     * A password must be non-empty and at least 5 characters long. With the 12-character filter,
     * accepted passwords are 5 to 12 characters.
     */
    private boolean validatePassword() {
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (password.length() < 5) {
            Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    @Override
    public void onResponse(int status, Object result, String action) {
        if (status == 1) {
            // Local preferences are cleared first; then the chat session is logged out and every
            // activity is finished, so no screen of the old session stays open.
            new Preferences(this).clear();
            MsApplication.getInstance().getChatManager().logout();
            app.finishAllActivities();
        } else {
            // On any other status the error is shown and the screen stays, so the user can retry.
            showErrorCode(status);
        }
        dismissProgress();
    }

    @Override
    public void setupViews() {
        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);
        passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(this);

        usernameInput.requestFocus();
        setTitle("注销");
    }

    @Override
    public void loadData() {
        setContentView(R.layout.activity_logoff);
    }

    @Override
    public void registerListeners() {
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    public void showKeyboard() {
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(getCurrentFocus(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == loginButton) {
            if (validatePassword()) {
                showProgress();
                ApiRequest loginReq = new ApiRequest(this, this, "logoff");
                // Only the password is sent, under accpw; the text of the username field is not
                // included.
                loginReq.put("accpw", passwordInput.getText().toString());
                ChatApi.getInstance().dispatch(loginReq);
            }
        }
    }
}
