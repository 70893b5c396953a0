/*
 * Base class for fragments that build their own view and share progress, toast, keyboard and error
 * helpers. onCreateView fills app and appContext, asks the subclass for its root view through
 * createView, and then calls initViews and initData in that order, so both can use findView and
 * app. showProgress builds one loading dialog on first use and reuses it afterwards.
 */
package com.meta.chat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import app.model.ClickableItem;

public abstract class BaseFragment extends Fragment {

	/**
	 * Set in onCreateView; getService, and anything else that uses app, fails if called before
	 * that.
	 */
	public MsApplication app;
	public Context appContext;
	public View rootView;
	public Dialog progressDialog;

	public abstract void initViews();

	public abstract void initData();

	public abstract View createView(LayoutInflater inflater, ViewGroup container);

	// 响应errorCode操作
	public void showErrorCode(int status) {
		// Only statuses 4, 11 and 12 show a toast; every other code is silent.
		switch (status) {
		case 0:
			break;
		case 1:
			break;
		case 4:
			showToast("没有数据！");
			break;
		case 9:
			break;
		case 11:
			showToast("网络错误！");
			break;
		case 12:
			showToast("网络超时!");
			break;
		}
	}

	/**
	 * Searches only inside rootView, so it works only after createView has returned.
	 */
	public View findView(int id) {
		return rootView.findViewById(id);
	}

	public MsService getService() {
		return app.getMsService();
	}

	/**
	 * Returns an empty array by default; subclasses override it to supply their own items.
	 */
	public ClickableItem[] getExtraItems() {
		return new ClickableItem[] {};
	}

	public void showProgress() {
		// The dialog is created once per fragment and shown again on later calls.
		if (progressDialog == null)
			progressDialog = createProgressDialog(this.getActivity(), "加载中……");
		progressDialog.show();
	}

	public void dismissProgress() {
		// Does nothing before showProgress has created the dialog.
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	public void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}

	public void hideKeyboard() {
		// Hides the soft keyboard only when the activity has a focused view attached to a window;
		// otherwise nothing happens.
		if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity()
					.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private Dialog createProgressDialog(Context context, String content) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dialog_progress, null);

		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView spinner = (ImageView) v.findViewById(R.id.img);
		TextView tv = (TextView) v.findViewById(R.id.tipTextView);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
		// The rotate animation starts on the spinner before the dialog is built, so it is already
		// running when the dialog first shows.
		spinner.startAnimation(hyperspaceJumpAnimation);
		tv.setText(content);

		Dialog loadingDialog = new Dialog(context, R.style.praise_dialog);
		// Back does not close the dialog, so it stays up until dismissProgress is called.
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		return loadingDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		app = (MsApplication) getActivity().getApplication();
		appContext = getActivity().getApplicationContext();

		rootView = createView(inflater, container);

		// initViews runs before initData, so data loading can rely on views that have already been
		// found.
		initViews();

		initData();

		return rootView;

	}

}
