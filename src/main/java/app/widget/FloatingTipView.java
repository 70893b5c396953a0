/*
 * Shows a message banner as a system overlay window above other apps, stretched across the top or
 * placed by constructor arguments. show sets the text, attaches the view to the WindowManager once
 * and starts a one-second poll. The poll keeps the banner up while the app's MsService reports
 * running and removes it once it stops. Tapping the text runs the caller's listener and hides the
 * banner, and the close view hides it directly. isShowing keeps addView and removeView paired.
 */
package app.widget;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

import app.util.DateFormatter;

import java.net.URLDecoder;

public class FloatingTipView extends LinearLayout {
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public ActivityManager activityManager;
    public TextView messageView;
    public TextView closeView;

    /**
     * True between addView in show and removeView in hide. WindowManager rejects adding a view
     * twice or removing one that is not attached, so both calls are guarded by this flag.
     */
    public boolean isShowing = false;


    /**
     * Re-posts itself every 1000 ms while the service is running, and calls hide only when a check
     * finds it stopped.
     */
    public Handler hideHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if(MsApplication.getInstance().getMsService().isRunning())
            {
                hideHandler.sendEmptyMessageDelayed(1,1000);
            }
            else
            {
                hide();
            }

        }
    };

    public FloatingTipView(Context context) {
        super(context);
        windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();


        LayoutInflater inflater=LayoutInflater.from(context);

        inflater.inflate(R.layout.gloable_msg_tip, this);


        // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26; older releases use
        // TYPE_SYSTEM_ALERT.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        else
        {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }


        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so keys and input focus stay with the app underneath. No-limits lets the
        // window extend past the screen edges.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.alpha = 1.0f;

        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        layoutParams.x = 0;
        // Sits 47 units below the top, converted by DateFormatter.toPixels, across the full width.
        layoutParams.y = DateFormatter.toPixels(47);

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        messageView=(TextView)findViewById(R.id.msgView);
        closeView=(TextView)findViewById(R.id.close);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public FloatingTipView(Context context,int layoutRes, int gravity, int x, int y, int width, int height) {
        super(context);
        windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();

        LayoutInflater inflater=LayoutInflater.from(context);

        inflater.inflate(layoutRes, this);


        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
            else
        {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.alpha = 1.0f;

        // Non-positive arguments keep defaults: gravity left|top, x and y 0, and width and height
        // WRAP_CONTENT. Positive sizes and offsets go through DateFormatter.toPixels.
        if (gravity > 0) {
            layoutParams.gravity = gravity;
        } else {
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        }

        if (x > 0) {
            layoutParams.x = DateFormatter.toPixels(x);
        }
        if (y > 0) {
            layoutParams.y = DateFormatter.toPixels(y);
        }

        layoutParams.width = width > 0 ? DateFormatter.toPixels(width) : ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = height > 0 ? DateFormatter.toPixels(height) : ViewGroup.LayoutParams.WRAP_CONTENT;


        messageView = (TextView) findViewById(R.id.msgView);
        closeView = (TextView) findViewById(R.id.close);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void show(String msg,final OnClickListener listener)
    {
        try {
            // The message is URL-decoded and then parsed as HTML. If decoding throws, for example
            // on a malformed percent escape, the raw string is shown as plain text.
            Spanned spanned= Html.fromHtml(URLDecoder.decode(msg));
            messageView.setText(spanned);
        } catch (Exception e) {
            messageView.setText(msg);
        }


        // listener must be non-null, since a tap calls it before hiding.
        messageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onClick(v);
                hide();
            }
        });

        setVisibility(VISIBLE);
        // Later calls while the banner is visible only replace the text and click handler on the
        // attached view.
        if (!isShowing) {
            windowManager.addView(this, layoutParams);
            isShowing = true;
        }

        hideHandler.sendEmptyMessageDelayed(1,1000);
    }

    public void hide()
    {
        if(isShowing)
        {
            setVisibility(GONE);
            windowManager.removeView(this);
            isShowing=false;
        }
    }
}
