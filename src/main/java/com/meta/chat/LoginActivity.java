/*
 * Signs a user in with an account name and password, or through Huawei account sign-in, and both
 * paths end in the same getAcc request to ChatApi. The Huawei path tries a silent sign-in first
 * and falls back to the interactive sign-in screen. It then Base64-encodes the access token and
 * sends it with the display name. The huaweiLogin flag records which path is in flight, so
 * onResponse can treat status 9 as an unregistered Huawei user. A successful response broadcasts a
 * uid change, saves the username and opens the home screen.
 */
package com.meta.chat;

import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.driftbottle.app.R;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.meta.chat.app.MsApplication;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.base.BaseActivity2;
import app.config.ApiConfig;
import app.model.UserProfile;
import app.util.Logger;

public class LoginActivity extends BaseActivity2 implements ApiRequest.ResponseListener, View.OnClickListener {
    /**
     * Request code used when the interactive Huawei sign-in screen is launched.
     */
    public static final int REQUEST_SIGN_IN = 1000;
    public static final String TAG = LoginActivity.class.getSimpleName();

    public EditText usernameInput;
    public EditText passwordInput;
    public Button loginButton;
    public AccountAuthService authService;
    public AccountAuthParams authParams;

    /**
     * Set only by loginWithHuawei and cleared at the end of every onResponse, so status 9 leads to
     * registration only for Huawei attempts.
     */
    public boolean huaweiLogin = false;

    /**
     * Checks run in order and stop at the first failure, each with its own toast: empty username,
     * empty password, then a password shorter than 5 characters. For example, "abcd" fails only
     * the last check. With the 12-character input filter, an accepted password is 5 to 12
     * characters long.
     */
    private boolean validateInput() {
        String username = usernameInput.getText().toString();
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }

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
    public void setupViews() {
        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);
        passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(this);

        // The Huawei button is shown only when the application enables Huawei login and the
        // UMENG_CHANNEL metadata equals "330121"; in every other case it is removed from the
        // layout.
        if (MsApplication.getInstance().isHuaweiLoginEnabled() && MsApplication.getInstance().getMetaData("UMENG_CHANNEL").equals("330121")) {
            findViewById(R.id.button_huawei).setVisibility(View.VISIBLE);
            findViewById(R.id.button_huawei).setOnClickListener(this);
        } else {
            findViewById(R.id.button_huawei).setVisibility(View.GONE);
        }

        usernameInput.requestFocus();
        setTitle("登录");
    }

    @Override
    public void loadData() {
        // The layout is set here, before setupViews looks up its views.
        setContentView(R.layout.activity_login);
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
        // The password button is compared by reference and the Huawei button by id, because only
        // the password button is kept in a field.
        if (v == loginButton) {
            if (validateInput()) {
                showProgress();
                ApiRequest loginReq = new ApiRequest(this, this, "getAcc");
                loginReq.put("acc", usernameInput.getText().toString());
                loginReq.put("password", passwordInput.getText().toString());
                ChatApi.getInstance().dispatch(loginReq);
            }
        } else if (v.getId() == R.id.button_huawei) {
            startHuaweiSignIn();
        }
    }

    private void startHuaweiSignIn() {
        // The auth params also request the email scope. Params and service are stored in fields so
        // the failure listener can later ask the same service for its sign-in intent.
        this.authParams = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setEmail().createParams();
        this.authService = AccountAuthManager.getService(this, authParams);
        Task<AuthAccount> task = this.authService.silentSignIn();
        task.addOnSuccessListener(new OnSuccessListener<AuthAccount>() {
            @Override
            public void onSuccess(AuthAccount authAccount) {
                LoginActivity.onAccountSignedIn(LoginActivity.this, authAccount);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only an ApiException opens the interactive sign-in; any other failure is dropped
                // without feedback, and the user stays on this screen.
                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException) e;
                    Intent intent = LoginActivity.this.authService.getSignInIntent();
                    intent.putExtra("intent.extra.isfullscreen", true);
                    LoginActivity.this.startActivityForResult(intent, REQUEST_SIGN_IN);
                }
            }
        });
    }

    public static void onAccountSignedIn(LoginActivity activity, AuthAccount account) {
        activity.loginWithAccount(account);
    }

    private void loginWithAccount(final AuthAccount account) {
        // The account's profile fields, including email and identifiers, are written to the info
        // log before the request is built.
        Logger.info(TAG, "display name:" + account.getDisplayName());
        Logger.info(TAG, "photo uri string:" + account.getAvatarUriString());
        Logger.info(TAG, "photo uri:" + account.getAvatarUri());
        Logger.info(TAG, "email:" + account.getEmail());
        Logger.info(TAG, "openid:" + account.getOpenId());
        Logger.info(TAG, "unionid:" + account.getUnionId());

        String displayName = account.getDisplayName();
        // Base64.DEFAULT inserts a line break every 76 output characters and adds a trailing
        // newline, so the encoded token always contains newline characters.
        String token = Base64.encodeToString(account.getAccessToken().getBytes(), Base64.DEFAULT);
        loginWithHuawei(token, displayName);
    }

    /**
     * 华为帐号登录
     */
    public void loginWithHuawei(String token, String name) {
        showProgress();
        // The flag is set before dispatch so that the response handler knows this was a Huawei
        // attempt.
        huaweiLogin = true;
        ApiRequest loginReq = new ApiRequest(this, this, "getAcc");
        loginReq.put("name", name);
        loginReq.put("hwtoken", token);
        ChatApi.getInstance().dispatch(loginReq);
    }

    @Override
    public void onResponse(int status, Object result, String action) {
        if (status == 1) {
            // On status 1 the result string is parsed into a UserProfile. The uid_changed
            // broadcast lets a running MainActivity refresh its tabs and badges.
            UserProfile info = new UserProfile(result.toString());

            sendBroadcast(new Intent("com.meta.chat.action.uid_changed"));
            getService().saveUsername(info.getUsername());
            setResult(RESULT_OK);
            Intent intent = new Intent();
            intent.setClass(this, MsApplication.getInstance().getHomeActivityClass());

            // When APP_ID is "1", the home target is replaced by the class loaded under the name
            // HelloLoginActivity.
            if (ApiConfig.APP_ID.equals("1")) {
                intent.setClass(this, MsApplication.getInstance().loadActivityClass("HelloLoginActivity"));
            }

            startActivity(intent);
        } else if (status == 9 && this.huaweiLogin) {
            Toast.makeText(this, "请先注册", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, RegistActivity.class));
            finish();
        } else {
            showErrorCode(status);
        }
        // The flag and the progress indicator are reset on every outcome, so a later password
        // login is not mistaken for a Huawei one.
        huaweiLogin = false;
        dismissProgress();
    }

    public static AccountAuthService getAuthService(LoginActivity instance) {
        return instance.authService;
    }
}
