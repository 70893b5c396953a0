/*
 * Drives sign-in and sign-up on one screen for phone accounts, Huawei ID and WeChat, and toggles
 * between a login tab and a register tab by showing and hiding layout sections. Every server call
 * is an ApiRequest dispatched through ChatApi with this activity as listener. onResponse branches
 * on the command name ("SendCode", "getAcc" or "regist") and on the error code. Provider sign-ins
 * try "getAcc" first; on code 9 the screen asks for sex and age, then sends the stored provider
 * identity (loginType plus the hw or wx fields) again as "regist". A successful getAcc or regist
 * saves the user and opens the next screen.
 */
package com.meta.chat;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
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
import com.meta.chat.view.WheelView;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.base.BaseActivity2;
import app.config.ApiConfig;
import app.image.Preferences;
import app.model.MessagePart;
import app.model.UserProfile;
import app.util.Logger;
import app.util.NumberParser;
import app.widget.IdentifyingCodeDialog;
import app.wechat.WeixinLogin;

import java.util.LinkedList;
import java.util.List;

public class RegistActivity extends BaseActivity2 implements ApiRequest.ResponseListener, WeixinLogin.LoginCallback, View.OnClickListener, TextWatcher {

  public static final String TAG = RegistActivity.class.getSimpleName();
  public static WeixinLogin wxLoginHelper;

  public TextView tabLeft, tabRight;
  public TextView maleButton, femaleButton;
  public EditText phoneEdit, passwordEdit, codeEdit;
  public TextView codeButton, registButton;
  public CheckBox agreeCheckBox;
  public TextView termsText, privacyText;
  public TextView sdkLoginTab, accLoginTab;
  /**
   * True while the register tab is active; the main button then registers instead of logging in.
   */
  public boolean registMode = false;

  /**
   * Starts as the value the male button sets; the female button switches it to "385", which also
   * routes verification-code requests through an extra check dialog.
   */
  public String sex = "384";
  public String verifyCode;
  /**
   * Stays 0 until the age wheel is opened; onLoggedIn treats a positive value as the picker
   * already done and registers straight away.
   */
  public int age = 0;
  /**
   * Empty for phone accounts, "hw" or "wx" after a provider sign-in; both tab switches reset it to
   * empty.
   */
  public String loginType = "";
  /**
   * Read from the launching intent; the value -9 together with the female value sends the age
   * dialog's OK to the SDK login layout instead of the phone form.
   */
  public int limitAccount = 0;

  /**
   * Seconds left before another code may be requested; taps on the code button are ignored while
   * it is above 0.
   */
  public int countdown = 0; // 倒计时
  public Preferences userPrefs;

  public MessagePart wxInfo;
  public String hwOpenId;
  public String hwUnionId;
  public String hwToken;
  public String hwDisplayName;
  public String wxToken;

  public static final int SIGN_IN_REQUEST_CODE = 1000;
  public AccountAuthService authService;
  public AccountAuthParams authParams;
  /**
   * Set only after a phone/password getAcc is dispatched, so error -3 gets its own message just
   * for that request; every response clears it.
   */
  public boolean accountLoginPending = false;

  @Override
  public void setupViews() {

    tabLeft = (TextView) findViewById(R.id.tab_left);
    tabRight = (TextView) findViewById(R.id.tab_right);
    tabLeft.setOnClickListener(this);
    tabRight.setOnClickListener(this);
    tabLeft.setSelected(true);

    limitAccount = getIntent().getIntExtra("limitAccout", 0);
    maleButton = (TextView) findViewById(R.id.button_male);
    femaleButton = (TextView) findViewById(R.id.button_female);
    phoneEdit = (EditText) findViewById(R.id.et_phone_num);
    passwordEdit = (EditText) findViewById(R.id.et_password);
    codeEdit = (EditText) findViewById(R.id.et_verification_code);
    codeButton = (TextView) findViewById(R.id.btn_verification_code);
    registButton = (TextView) findViewById(R.id.btn_regist);
    maleButton.setOnClickListener(this);
    femaleButton.setOnClickListener(this);
    codeButton.setOnClickListener(this);
    registButton.setOnClickListener(this);

    MsApplication app = MsApplication.getInstance();
    // The Huawei button is shown only on Huawei builds whose UMENG_CHANNEL meta-data equals this
    // exact channel; its click listener is attached either way.
    if (app.isHuawei() && app.getMetaData("UMENG_CHANNEL").equals("330121")) {
      findViewById(R.id.button_huawei).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.button_huawei).setVisibility(View.GONE);
    }
    findViewById(R.id.button_huawei).setOnClickListener(this);
    findViewById(R.id.button_weixin).setOnClickListener(this);
    findViewById(R.id.loginFeedback).setOnClickListener(this);

    sdkLoginTab = (TextView) findViewById(R.id.tv_sdkLogin);
    accLoginTab = (TextView) findViewById(R.id.tv_accLogin);
    sdkLoginTab.setOnClickListener(this);
    accLoginTab.setOnClickListener(this);

    phoneEdit.addTextChangedListener(this);
    codeEdit.addTextChangedListener(this);

    codeButton.setSelected(false);

    agreeCheckBox = (CheckBox) findViewById(R.id.cbAgree);
    termsText = (TextView) findViewById(R.id.termsAndConditon);
    privacyText = (TextView) findViewById(R.id.privacy);
    // Each label is one URLSpan over its whole text, and LinkMovementMethod is needed for the link
    // to react to taps.
    SpannableString ss = new SpannableString("用户协议");
    ss.setSpan(new URLSpan(ApiConfig.USER_PAGE_URL), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    SpannableString ss1 = new SpannableString("隐私政策");
    ss1.setSpan(new URLSpan(ApiConfig.PRIVACY_URL), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    termsText.setText(ss);
    termsText.setMovementMethod(LinkMovementMethod.getInstance());
    privacyText.setText(ss1);
    privacyText.setMovementMethod(LinkMovementMethod.getInstance());

  }

  @Override
  public boolean handleBack() {
    return false;
  }

  @Override
  public void loadData() {
    // Sets the layout; it must have run before setupViews, because every findViewById there looks
    // up views in this layout.
    setContentView(R.layout.activity_regist);
  }

  @Override
  public void registerListeners() {
  }

  @Override
  public void onResponse(int errorCode, Object result, String command) {
    // Only the code request and the two account commands are handled; whatever the command, the
    // pending flag and progress dialog are cleared at the end.
    if (command.equals("SendCode")) {
      if (errorCode == 1) {
        if (result.toString().contains("CODE")) {
          // Keeps the text after its first five characters as the code sent back by the server.
          verifyCode = result.toString().substring(5);
          codeEdit.requestFocus();
        }
      }
    } else if (command.equals("regist") || command.equals("getAcc")) {
      if (errorCode == 1) {
        // Success for both login and registration: broadcast the user change, save the username,
        // keep the chosen age in Preferences and open the next screen; finish() removes this
        // screen from the back stack.
        UserProfile profile = new UserProfile(result.toString());
        Intent intent2 = new Intent("com.meta.chat.action.uid_changed");
        this.sendBroadcast(intent2);
        getService().saveUser(profile.getUsername());
        Preferences pref1 = new Preferences(this);
        pref1.putInt("age", age);
        Intent intent = new Intent();
        intent.setClass(this, MsApplication.getInstance().getHomeActivityClass());
        // The second setClass replaces the home class, so an app whose APP_ID is "1" opens
        // HelloActivity instead.
        if (ApiConfig.APP_ID.equals("1"))
          intent.setClass(this, MsApplication.getInstance().loadActivityClass("HelloActivity"));
        startActivity(intent);
        finish();
      } else if (errorCode == 9) {
        if (!TextUtils.isEmpty(loginType)) {
          showRegisterButton();
        } else {
          showToast("该号码未注册");
          passwordEdit.setText("");
          showRegisterTab();
        }
      } else if (errorCode == 2) {
        showToast("验证码错误");
      } else if (errorCode == 3) {
        // Code 3 sends the user back to the login tab with an empty password.
        showToast("该号码已注册，请登陆或者使用其他号码");
        passwordEdit.setText("");
        showLoginTab();
      } else if (accountLoginPending && errorCode == -3) {
        showToast(getString(R.string.str_invalid_account));
      } else {
        showErrorCode(errorCode);
      }
    }
    accountLoginPending = false;
    dismissProgress();
  }

  /**
   * Sends the phone number and current sex with "SendCode", then starts a background 60-second
   * countdown that locks the code button; the reply arrives in onResponse.
   */
  public void requestVerificationCode() {
    ApiRequest apiRequest = new ApiRequest(RegistActivity.this, RegistActivity.this, "SendCode");
    apiRequest.put("mob", phoneEdit.getText().toString());
    apiRequest.put("sex", sex);
    ChatApi.getInstance().dispatch(apiRequest);

    //点击获取验证码后，限制点击按钮60秒
    Thread thread = new Thread(new CountdownRunnable());
    thread.start();
  }

  /**
   * Ticks once a second on its own thread and posts the remaining seconds to countdownHandler,
   * since views may only be touched on the UI thread.
   */
  public class CountdownRunnable implements Runnable {
    @Override
    public void run() {
      // Posts 59, 58 ... 0, one per second; the extra 0 after the loop means the reset message is
      // sent twice.
      int remaining = 60;
      while (remaining > 0) {
        try {
          Thread.sleep(1000);
          remaining--;
          countdownHandler.sendEmptyMessage(remaining);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      countdownHandler.sendEmptyMessage(0);
    }
  }

  /**
   * Created with the activity on the main thread, so messages from CountdownRunnable are handled
   * there; msg.what carries the seconds left.
   */
  public Handler countdownHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Above 0: show the number and keep the button selected; 0: restore the label and unselect
      // it, which lets taps through again.
      if (msg.what > 0) {
        countdown = msg.what;
        codeButton.setText(msg.what + "");
        codeButton.setSelected(true);
      } else {
        countdown = 0;
        codeButton.setText("验证码");
        codeButton.setSelected(false);
      }
    }
  };


  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.btn_verification_code) {// 验证码

      // Ignore taps during the countdown.
      if (countdown > 0) return;

      String numString = phoneEdit.getText().toString();
      if (!NumberParser.isMobileNumber(numString)) {
        showToast("输入手机号");
      } else if (sex == "385") {
        new IdentifyingCodeDialog(this){

          @Override
          public void onVerified(boolean success) {
            if (success) {
              requestVerificationCode();
            }
          }

          @Override
          public void onCancelClicked() {     }
        }.show();
      } else
        requestVerificationCode();
    } else if (v.getId() == R.id.tab_left) {// 登陆
      showLoginTab();
    } else if (v.getId() == R.id.tab_right) {// 注册
      showRegisterTab();
    } else if (v.getId() == R.id.tv_sdkLogin) {
      switchLoginMode(true);
    } else if (v.getId() == R.id.tv_accLogin) {
      switchLoginMode(false);
    } else if (v.getId() == R.id.button_male || v.getId() == R.id.button_female) {

      // Either sex button stores its value and then opens the age wheel dialog.
      if (v.getId() == R.id.button_male) {
        sex = "384";
      } else {
        sex = "385";
      }

      View view = LayoutInflater.from(RegistActivity.this).inflate(R.layout.wheel_view, null);
      WheelView wheelView = (WheelView) view.findViewById(R.id.wheel_view_wv);
      wheelView.setOffset(2);

      List<String> items = new LinkedList<String>();
      // Items run from "16岁" to "79岁", so item index i means age 16 + i.
      for (int k = 16; k < 80; k++) {
        items.add(String.valueOf(k) + "岁");
      }
      wheelView.setItems(items);
      // Preselects index 6, i.e. "22岁", and sets age to match in case the user never moves the
      // wheel.
      wheelView.setSeletion(6);
      age = 22;
      wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
        @Override
        public void onSelected(int selectedIndex, String item) {
          Logger.verbose(TAG, "[Dialog]selectedIndex: " + selectedIndex + ", item: " + item);
          // The listener's index is 2 higher than the item index, the same as the wheel's offset;
          // e.g. index 8 gives 8 + 16 - 2 = 22.
          age = selectedIndex + 16 - 2;
        }
      });

      // show() creates the dialog window first, and its content is then replaced with the inflated
      // wheel layout.
      final AlertDialog dialog = new AlertDialog.Builder(this).show();
      dialog.getWindow().setContentView(view);
      TextView ok = (TextView) view.findViewById(R.id.dialog_btn_ok);
      TextView cancel = (TextView) view.findViewById(R.id.dialog_btn_wait);

      boolean isMale = sex.equals("384");

      ok.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          // OK: a provider identity is registered at once; otherwise either the SDK login layout
          // or the phone registration form is shown, and the main button is made visible.
          findViewById(R.id.registSpan).setVisibility(View.GONE);
          if (loginType.equals("hw")) {
            registWithHuawei(hwToken, hwDisplayName);
          } else if (loginType.equals("wx")) {
            registWithWeChat(wxToken, wxInfo);
          } else if (limitAccount == -9 && sex.equals("385")) {
            switchLoginMode(true);
          } else {
            findViewById(R.id.registmob).setVisibility(View.VISIBLE);
            findViewById(R.id.lay_login).setVisibility(View.VISIBLE);
            findViewById(R.id.lay_verification).setVisibility(View.VISIBLE);
          }
          registButton.setVisibility(View.VISIBLE);
          dialog.dismiss();
        }
      });
      // The wait button also finishes the flow: provider identities register directly, and phone
      // users go through registAccount and its form checks.
      cancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          if (loginType.equals("hw")) {
            registWithHuawei(hwToken, hwDisplayName);
          } else if (loginType.equals("wx")) {
            registWithWeChat(wxToken, wxInfo);
          } else {
            registAccount();
          }
          dialog.dismiss();
        }
      });
    } else if (v.getId() == R.id.btn_regist) {// 立即注册
      // Login or registration by phone runs first; if a provider sign-in is pending, its
      // registration request is sent as well.
      if (registMode) {
        registAccount();
      } else {
        loginWithAccount();
      }
      if (loginType.equals("hw")) {
        registWithHuawei(hwToken, hwDisplayName);
      } else if (loginType.equals("wx"))
        registWithWeChat(wxToken, wxInfo);
    } else if (v.getId() == R.id.button_huawei) {
      startHuaweiSignIn();
    } else if (v.getId() == R.id.button_weixin) {
      // The helper is kept in a static field, and this activity receives the result through
      // onLoggedIn.
      wxLoginHelper = new WeixinLogin(RegistActivity.this);
      wxLoginHelper.login();
      wxLoginHelper.setCallback(this);
    } else if (v.getId() == R.id.loginFeedback) {
      Intent intent = new Intent(RegistActivity.this, FeedbackActivity.class);
      intent.putExtra("feedbackIntent", "feedbackIntent");
      startActivity(intent);
    }
  }

  /**
   * 显示登陆tab
   */
  public void showLoginTab() {
    tabLeft.setSelected(true);
    tabRight.setSelected(false);
    // Login tab: shows only the SDK login section, hides the code row and picker row, and drops
    // any pending provider identity.
    registMode = false;
    registButton.setVisibility(View.VISIBLE);
    registButton.setText("登陆");
    switchLoginMode(true);// 默认只显示SDK登录
    findViewById(R.id.lay_verification).setVisibility(View.GONE);
    findViewById(R.id.registSpan).setVisibility(View.GONE);
    loginType = "";
  }

  public void showRegisterTab() {
    // The picker row is shown only when switching from the other tab, so repeated taps don't reset
    // the layout.
    if (!tabRight.isSelected()) {
      showRegisterButton();
    }
    sdkLoginTab.setVisibility(View.GONE);
    accLoginTab.setVisibility(View.GONE);
    findViewById(R.id.registmob).setVisibility(View.GONE);
    findViewById(R.id.lay_sdkLogin).setVisibility(View.GONE);
    tabRight.setSelected(true);
    tabLeft.setSelected(false);
    registMode = true;
    loginType = "";
  }

  public void showRegisterButton() {
    findViewById(R.id.registSpan).setVisibility(View.VISIBLE);
    // The main button stays hidden until the age dialog's OK makes it visible again.
    registButton.setVisibility(View.GONE);
    registButton.setText("立即注册");
    findViewById(R.id.lay_login).setVisibility(View.GONE);
    findViewById(R.id.lay_sdkLogin).setVisibility(View.GONE);
  }

  @Override
  public void afterTextChanged(Editable arg0) {
  }

  @Override
  public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
  }

  @Override
  public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    // Only the phone and code fields are watched, so the else branch handles the code field.
    if (phoneEdit.isFocused()) {
      String numString = arg0.toString();
      // An invalid number selects the code button; a valid one unselects it only when no countdown
      // is running, so typing cannot clear the countdown state.
      if (!NumberParser.isMobileNumber(numString)) {
        codeButton.setSelected(true);
      } else {
        if (countdown == 0)
          codeButton.setSelected(false);
      }
    } else {
      // More than 3 characters unselects the main button, in line with the 4-character minimum in
      // validateRegisterForm.
      if (arg0.toString().length() > 3) {
        registButton.setSelected(false);
      } else {
        registButton.setSelected(true);
      }
    }
  }

  /**
   * true shows the SDK login section with a tab for switching to the phone form; false shows the
   * phone and password fields with a tab back to SDK login.
   */
  public void switchLoginMode(boolean useSdkMode) {
    if (useSdkMode) {
      findViewById(R.id.registmob).setVisibility(View.GONE);
      findViewById(R.id.lay_sdkLogin).setVisibility(View.VISIBLE);
      accLoginTab.setVisibility(View.VISIBLE);
      sdkLoginTab.setVisibility(View.GONE);
    } else {
      findViewById(R.id.registmob).setVisibility(View.VISIBLE);
      findViewById(R.id.lay_login).setVisibility(View.VISIBLE);
      findViewById(R.id.lay_sdkLogin).setVisibility(View.GONE);
      sdkLoginTab.setVisibility(View.VISIBLE);
      accLoginTab.setVisibility(View.GONE);
    }
  }

  /**
   * Login needs a number NumberParser accepts and a password of at least 6 characters; the first
   * failing field gets a toast and focus.
   */
  private boolean validateLoginForm() {
    if (!NumberParser.isMobileNumber(phoneEdit.getText().toString())) {
      Toast.makeText(this, "输入正确的手机号", Toast.LENGTH_SHORT).show();
      phoneEdit.requestFocus();
      return false;
    } else if (passwordEdit.getText().toString().length() < 6) {
      Toast.makeText(this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
      passwordEdit.requestFocus();
      return false;
    }
    return true;
  }

  /**
   * Registration adds a verification code of at least 4 characters, checked between the number and
   * the password.
   */
  private boolean validateRegisterForm() {
    if (!NumberParser.isMobileNumber(phoneEdit.getText().toString())) {
      Toast.makeText(this, "输入正确的手机号", Toast.LENGTH_SHORT).show();
      phoneEdit.requestFocus();
      return false;
    } else if (codeEdit.getText().toString().length() < 4) {
      showToast("验证码不正确");
      codeEdit.requestFocus();
      return false;
    } else if (passwordEdit.getText().toString().length() < 6) {
      Toast.makeText(this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
      passwordEdit.requestFocus();
      return false;
    }
    return true;
  }

  public void loginWithAccount() {

    if (!validateLoginForm())
      return;

    showProgress();
    ApiRequest apiRequest = new ApiRequest(RegistActivity.this, RegistActivity.this, "getAcc");
    apiRequest.put("acc", phoneEdit.getText().toString());
    apiRequest.put("password", passwordEdit.getText().toString());
    ChatApi.getInstance().dispatch(apiRequest);
    // The flag is set after dispatch, and onResponse reads it to tell a phone login's -3 apart.
    accountLoginPending = true;
  }

  public void registAccount() {
    if (!validateRegisterForm())
      return;

    showProgress();
    ApiRequest apiRequest = new ApiRequest(RegistActivity.this, RegistActivity.this, "regist");
    apiRequest.put("mob", phoneEdit.getText().toString());
    apiRequest.put("accpw", passwordEdit.getText().toString());
    apiRequest.put("code", codeEdit.getText().toString());
    apiRequest.put("sex", sex);
    // sex and age are whatever the picker left; age may still be 0 if the wheel was never opened.
    apiRequest.put("age", age);
    ChatApi.getInstance().dispatch(apiRequest);
  }

  public static AccountAuthService getAuthService(RegistActivity activity) {
    return activity.authService;
  }

  private void startHuaweiSignIn() {
    // Requests an ID token, which handleHuaweiAccount later sends to the server.
    authParams = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setIdToken().createParams();
    authService = AccountAuthManager.getService(this, authParams);

    // 静默登录
    Task<AuthAccount> task = authService.silentSignIn();
    // Silent sign-in runs first; success goes straight to handleHuaweiAccount.
    task.addOnSuccessListener(new OnSuccessListener<AuthAccount>() {
      @Override
      public void onSuccess(AuthAccount authAccount) {
        onSilentSignInSuccess(RegistActivity.this, authAccount);
      }
    });

    task.addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(Exception e) {
        // Only an ApiException starts the interactive sign-in page, whose result comes back in
        // onActivityResult under SIGN_IN_REQUEST_CODE; other failures do nothing.
        if (e instanceof ApiException) {
          ApiException apiException = (ApiException) e;
          Intent intent = getAuthService(RegistActivity.this).getSignInIntent();
          intent.putExtra("intent.extra.isfullscreen", true);
          startActivityForResult(intent, SIGN_IN_REQUEST_CODE);
        }
      }
    });
  }

  public static void onSilentSignInSuccess(RegistActivity activity, AuthAccount authAccount) {
    activity.handleHuaweiAccount(authAccount);
  }

  private void handleHuaweiAccount(AuthAccount authAccount) {
    Logger.info(TAG, "display name:" + authAccount.getDisplayName());
    Logger.info(TAG, "photo uri string:" + authAccount.getAvatarUriString());
    Logger.info(TAG, "photo uri:" + authAccount.getAvatarUri());
    Logger.info(TAG, "email:" + authAccount.getEmail());
    Logger.info(TAG, "openid:" + authAccount.getOpenId());
    Logger.info(TAG, "unionid:" + authAccount.getUnionId());
    Logger.info(TAG, "Token:" + (authAccount.getIdToken() != null ? "<hidden>" : null));

    // The ID token is Base64 encoded with DEFAULT flags, which wrap long output with line breaks,
    // and this encoded form is what loginWithHuawei stores and sends.
    String token = android.util.Base64.encodeToString(authAccount.getIdToken().getBytes(), Base64.DEFAULT);
    loginWithHuawei(authAccount.getOpenId(), authAccount.getUnionId(), token, authAccount.getDisplayName());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the Huawei sign-in request is handled here.
    if (requestCode == SIGN_IN_REQUEST_CODE) {
      Logger.info(TAG, "onActivitResult of sigInInIntent, request code: " + SIGN_IN_REQUEST_CODE);
      Task<AuthAccount> authAccountTask = AccountAuthManager.parseAuthResultFromIntent(data);
      if (authAccountTask.isSuccessful()) {
        AuthAccount authAccount = authAccountTask.getResult();
        handleHuaweiAccount(authAccount);
        Logger.info(TAG, "onActivitResult of sigInInIntent, request code: " + SIGN_IN_REQUEST_CODE);
      } else {
        // A failed result is only logged with its status code.
        Logger.debug(TAG, "sign in failed : " + ((ApiException) authAccountTask.getException()).getStatusCode());
      }
    }
  }

  /**
   * 华为登陆
   */
  public void loginWithHuawei(String openId, String unionId, String idToken, String displayName) {
    showProgress();
    // These fields are kept for registWithHuawei, which sends them if the server answers code 9.
    this.hwOpenId = openId;
    this.hwUnionId = unionId;
    this.hwToken = idToken;
    this.hwDisplayName = displayName;
    loginType = "hw";
    ApiRequest apiRequest = new ApiRequest(RegistActivity.this, RegistActivity.this, "getAcc");
    apiRequest.put("hwopenid", hwOpenId);
    apiRequest.put("hwunionid", hwUnionId);
    apiRequest.put("hwtoken", hwToken);
    ChatApi.getInstance().dispatch(apiRequest);
  }

  /**
   * Uses the hw fields saved by loginWithHuawei rather than the token argument, so loginWithHuawei
   * must have run first; the name comes from the argument, and sex and age from the picker.
   */
  public void registWithHuawei(String token, String displayName) {
    showProgress();
    ApiRequest apiRequest = new ApiRequest(RegistActivity.this, RegistActivity.this, "regist");
    apiRequest.put("name", displayName);
    apiRequest.put("hwopenid", hwOpenId);
    apiRequest.put("hwunionid", hwUnionId);
    apiRequest.put("hwtoken", hwToken);
    apiRequest.put("sex", sex);
    apiRequest.put("age", age);
    ChatApi.getInstance().dispatch(apiRequest);
  }

  @Override
  public void onLoggedIn(String token, MessagePart info) {
    // A positive age means the picker has already been used, so the WeChat identity is registered
    // directly with the raw token.
    if (age > 0) {
      registWithWeChat(token, info);
    } else {
      showProgress();
      // The stored wxToken is the Base64 form, which registWithWeChat later sends, while getAcc
      // below sends the raw token.
      wxToken = Base64.encodeToString(token.getBytes(), Base64.DEFAULT);
      wxInfo = info;
      loginType = "wx";
      ApiRequest apiRequest = new ApiRequest(RegistActivity.this, RegistActivity.this, "getAcc");
      apiRequest.put("openid", info.getString("openid"));
      apiRequest.put("wxtoken", token);
      ChatApi.getInstance().dispatch(apiRequest);
    }
  }

  /**
   * Reads openid and nickname from the WeChat profile info and sends them with the token and the
   * picker's sex and age.
   */
  public void registWithWeChat(String token, MessagePart info) {
    showProgress();
    ApiRequest apiRequest = new ApiRequest(RegistActivity.this, RegistActivity.this, "regist");
    apiRequest.put("openid", info.getString("openid"));
    apiRequest.put("name", info.getString("nickname"));
    apiRequest.put("wxtoken", token);
    apiRequest.put("sex", sex);
    apiRequest.put("age", age);
    ChatApi.getInstance().dispatch(apiRequest);
  }
}
