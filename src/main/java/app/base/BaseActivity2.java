/*
 * Supplies a shared base for activities: onCreate casts the application to MsApplication,
 * registers the activity with it, then runs the subclass hooks loadData, setupViews and
 * registerListeners in that order. Later lifecycle callbacks undo or extend that setup. onDestroy
 * unregisters the activity and dismisses any progress dialog, onStop hides the soft keyboard, and
 * onResume pins the screen to portrait. onStart hands the class and its intent extras to the
 * application when shouldPassExtras returns true. The back key is offered to handleBack first, and
 * helpers cover toasts, status-code messages, a lazily built progress dialog and fire-and-forget
 * event reports.
 */
package app.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;
import com.meta.chat.app.MsService;

import app.api.ApiRequest;
import app.api.ChatApi;

public abstract class BaseActivity2 extends Activity {
	public MsApplication app;
	/**
	 * Created on first use by showProgressDialog and reused by later calls; onDestroy dismisses it
	 * and sets it back to null.
	 */
	public Dialog progressDialog;

	public abstract void loadData();

	public abstract void setupViews();

	public abstract void registerListeners();

	/**
	 * Returning true consumes the back key in onKeyDown; false lets the default Activity handling
	 * run, which normally finishes the activity.
	 */
	public abstract boolean handleBack();
	
	/**
	 * When true, onStart records this class and its intent extras with the application on every
	 * start, not only the first.
	 */
	public Boolean shouldPassExtras (){
		return false;
	}
	
	public String getAllowedPattern() {
		return ".*";
	}
	
	/**
	 * Sends a "click" request carrying the key and ignores the reply, so no status, data or
	 * failure reaches the caller.
	 */
	public void reportEvent(String key){
		ApiRequest request=new ApiRequest(this, new ApiRequest.ResponseListener() {
			
			@Override
			public void onResponse(int status, Object data, String message) {
			}
		}, "click");
		request.addParam("key",key);
		ChatApi.getInstance().dispatch(request);
	}

	/**
	 * Maps a request status to a long toast; statuses without a case, such as 1 or 3, show
	 * nothing.
	 */
	public void showErrorCode(int status) {

		switch (status) {
		case 0:
			showToast(getString(R.string.str_failed));
			break;

		case 4:
			showToast(getString(R.string.str_empty));
			break;

		case 9:
			showToast(getString(R.string.str_not_login));
			break;

		case -3:
			showToast(getString(R.string.str_abnormal_account));
			break;

		case 12:
			showToast(getString(R.string.str_net_timeout));
			break;

		case 11:
			showToast(getString(R.string.str_net_failed));
			break;
			
		case 2:
			showToast("请求被拒绝");
			
		default:
			break;
		}

	}

	public MsService getService() {
		return app.getMsService();
	}

	/**
	 * Data is loaded before views are set up, and listeners are attached last, after the views
	 * they bind to exist.
	 */
	public void init() {
		loadData();
		setupViews();
		registerListeners();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before init because subclass hooks reach the application through this field.
		app = (MsApplication) this.getApplication();
		app.addActivity(this);
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		app.removeActivity(this);
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (handleBack())
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Checked before setting so the request is made only when the orientation differs; every
		// resume pins the screen to portrait.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		if(shouldPassExtras()){
			app.setLaunchTarget(getClass(), getIntent().getExtras());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		hideKeyboard();
	}

	public void showProgressDialog(Context context) {
		// A finishing activity never gets a new dialog, but one built earlier is still shown by
		// the next check; repeated calls reuse the same instance.
		if (!isFinishing() && progressDialog == null) {
			progressDialog = createProgressDialog(context,
					getString(R.string.loading));
		}
		if (progressDialog != null) {
			progressDialog.show();
		}
	}

	/**
	 * Only hides the dialog; the instance stays in progressDialog, so showProgress can show it
	 * again without rebuilding it.
	 */
	public void dismissProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	public void showProgress() {
		showProgressDialog(this);
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	public void hideKeyboard() {

		// With no focused view, or one without a window token, there is no window to hide the
		// keyboard from, so the call is skipped.
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Inflates the progress layout, starts the rotate animation on its image, sets the tip text,
	 * and wraps the layout in a dialog that cannot be cancelled normally.
	 */
	private Dialog createProgressDialog(Context context, String tip) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_progress, null);// 得到加载view
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.dialog_view);// 加载布局
		ImageView spaceshipImage = (ImageView) view.findViewById(R.id.img);
		// 提示文字
		TextView tipTextView = (TextView) view.findViewById(R.id.tipTextView);
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.rotate);
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(tip);// 设置加载信息

		Dialog loadingDialog = new Dialog(context, R.style.praise_dialog);// 创建自定义样式dialog

		loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode,
					KeyEvent keyEvent) {
				// Back still closes the dialog even though setCancelable(false) blocks the normal
				// cancel; returning false leaves the key event otherwise unhandled.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialogInterface.dismiss();

				}

				return false;
			}
		});
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;

	}

}
