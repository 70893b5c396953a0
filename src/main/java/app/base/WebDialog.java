/*
 * Shows a web page in a dialog sized to nine tenths of the screen, with two buttons that call
 * subclass handlers and then close it. The constructor inflates the layout, attaches the page and
 * chrome clients to the WebView, sizes the window and then loads the given URL. Each page start
 * shows a spinning loader dialog, created once and reused. A finished page or a load error hides
 * the loader, and a finished page may also capture a merchantUrl value. Start and stop resume and
 * pause the WebView through reflection, and dismiss destroys it and sets the field to null.
 */
package app.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.driftbottle.app.R;

import app.util.Logger;

public abstract class WebDialog extends Dialog {

    public Button leftButton,rightButton;
    public WebView webView;
    public Context context;
    public String url;

    /**
     * Starts empty and changes only when a finished page URL carries a merchantUrl parameter.
     */
    public String merchantUrl = "";
    public WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

        }

    };
    public WebViewClient webClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideProgress();
            Logger.info("WebActivity----------", "onPageFinished url="+url);
            try {
                if(url.contains("merchantUrl=")){
                    merchantUrl = url.substring(url.indexOf("merchantUrl=")+"merchantUrl=".length(),url.indexOf("/view.aspx")+"/view.aspx".length());
                }
            } catch (Exception e) {}
        }

        @Override
        public void onPageStarted(WebView view, String url,
                                  Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Runs for every page start, including redirects, so the loader may be shown several
            // times, but only one loader instance exists.
            showLoading();

        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Without this the spinner would stay up after a failed load, because onPageFinished
            // hides it only on completion.
            hideProgress();
        }
    };

    public WebDialog(Context context,String url) {
        super(context, R.style.mian_dialog);
        this.context = context;
        setCancelable(true);
        // initViews must follow setContentView, because findViewById only sees views once the
        // layout is set.
        setContentView(R.layout.dialog_web);
        initViews();

        android.view.WindowManager.LayoutParams p = getWindow().getAttributes();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int widthDm = wm.getDefaultDisplay().getWidth();
        int heightDm = wm.getDefaultDisplay().getHeight();
        // For a 1080x1920 display this gives a 972x1728 window.
        p.width=widthDm*9/10;
        p.height=heightDm*9/10;
        getWindow().setAttributes(p);

        // Loads the constructor argument directly; the url field is set only through setUrl.
        webView.loadUrl(url);
    }

    private void initViews(){
        webView = (WebView) findViewById(R.id.webClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(chromeClient);
        leftButton = (Button)findViewById(R.id.dialog_btn_left);
        rightButton = (Button)findViewById(R.id.dialog_btn_right);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subclass handler runs before dismiss, so it can still read webView and
                // merchantUrl before the WebView is destroyed.
                onLeftClick();
                dismiss();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClick();
                dismiss();
            }
        });
    }

    public void showLoading() {
        showProgress(context);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The null check makes a second dismiss do nothing, since the first one clears the field
        // after destroying the WebView.
        if(webView!=null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // If webView is already null, invoke throws, and the catch only logs it.
            Class.forName("android.webkit.WebView")
                    .getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (Exception e) {
            Logger.info("WebActivity","Error",  e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (Exception e) {
            Logger.info("WebActivity","Error",  e);
        }
    }

    public WebDialog setUrl(String url){
        this.url = url;
        return this;
    }

    public Dialog progressDialog;
    /**
     * The context argument is used only on the first call, when the loader is built.
     */
    public void showProgress(Context context) {

        // A loader is created once and then reused.
        if(progressDialog == null){
            progressDialog = createProgressDialog(context,context.getString(R.string.loading));
        }

        if(progressDialog!=null){
            progressDialog.show();
        }

    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private Dialog createProgressDialog(Context context,String message) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_progress, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(message);
        Dialog loadingDialog = new Dialog(context, R.style.praise_dialog);
        loadingDialog.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // The loader is not cancelable, yet the Back key still closes it here; returning
                // false lets the key event continue to other handlers.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return loadingDialog;
    }

    /**
     * Called by the right and left buttons before the dialog is dismissed.
     */
    public abstract void onRightClick();
    public abstract void onLeftClick();
}
