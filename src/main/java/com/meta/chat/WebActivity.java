/*
 * Loads the "url" extra in a WebView with JavaScript on, titles the screen with the "title" extra,
 * and shows a progress dialog from each page start until the page finishes or fails.
 * onPageFinished follows a payment flow: a URL carrying merchantUrl= records a return address,
 * that address closes the activity when it loads, and other /view.aspx pages ask before leaving.
 * Back steps through web history first, and onStart and onStop resume and pause the WebView.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.driftbottle.app.R;

import app.base.BaseActivity;

import app.util.DialogHelper;
import app.util.Logger;

/**
 * WebActivity
 * 
 * intent data<br>
 * url,title
 */
public class WebActivity extends BaseActivity implements View.OnClickListener {

	public WebView webView;
	/**
	 * Empty until a page carrying merchantUrl= finishes; the empty check below keeps it from
	 * matching before then.
	 */
	public String merchantUrl = "";

	public WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	};

	public WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissProgress();
			Logger.info("WebActivity----------", "onPageFinished url=" + url);
			try {
				if (url.contains("merchantUrl=")) {
					// For ...?merchantUrl=X/view.aspx&..., the cut starts after the 12-character
					// key and ends after the first 10-character /view.aspx, giving X/view.aspx. If
					// that order doesn't hold, for example when there is no /view.aspx, substring
					// throws and the empty catch lets the checks below run.
					merchantUrl = url.substring(
							url.indexOf("merchantUrl=") + 12,
							url.indexOf("/view.aspx") + 10);
					// The page that carries the parameter is itself neither closed nor confirmed.
					return;
				}
			} catch (Exception e) {
			}
			Logger.info("WebActivity----------", "onPageFinished merchantUrl="
					+ merchantUrl);
			if (!TextUtils.isEmpty(merchantUrl)
					&& url.equals(merchantUrl))
				closeActivity();
			else if(url.contains("/view.aspx"))
				DialogHelper.showConfirm(WebActivity.this, "是否退出支付？", new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						closeActivity();
						return false;
					}
				});
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			dismissProgress();
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView = (WebView) findViewById(R.id.webClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(chromeClient);
	}

	@Override
	public void onClick(View v) {

	}

	private void closeActivity() {
		hideKeyboard();
		finish();
	}

	private void loadPageFromIntent() {
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String title = intent.getStringExtra("title");
		
		webView.loadUrl(url);
		setTitle2(title);
	}

	@Override
	public boolean handleBack() {
		return false;
	}

	@Override
	public void setupViews() {
		initWebView();
	}

	@Override
	public void loadData() {
		setContentView(R.layout.web_activity);
	}

	@Override
	public void registerListeners() {
		loadPageFromIntent();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(webView != null){  
			webView.destroy();  
			webView = null;  
		}  
	}
	
	 @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back leaves the activity only once the WebView has no earlier page.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	      webView.goBack();
	      return true;
	    }
	    return super.onKeyDown(keyCode, event);
	  }
	 
	 @Override
	  public void onStart() {
		 super.onStart();
	    try {
	      // Called by reflection, so any failure, including a null webView after onDestroy, is
	      // only logged.
	      Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null)
	          .invoke(webView, (Object[]) null);
	    } catch (Exception e) {
	      Logger.info("WebActivity", "Error", e);
	    }
	  }

	  @Override
	  public void onStop() {
		  super.onStop();
	    try {
	      Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
	          .invoke(webView, (Object[]) null);
	    } catch (Exception e) {
	      Logger.info("WebActivity", "Error", e);
	    }
	  }

}
