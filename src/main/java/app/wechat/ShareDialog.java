/*
 * Full-screen dialog that offers three share targets plus cancel. Each tap first dismisses the
 * dialog. The two WeChat buttons hand the stored content and a scene code to the ShareListener,
 * which does the actual sending. The third button opens an in-app web page instead.
 */
package app.wechat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.WebActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import app.config.ApiConfig;
import app.model.MessagePart;

/**
 * 分享对话框
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    public TextView cancelButton;
    public TextView weixinButton;
    public TextView friendButton;

    public Context context;
    public WeixinShareSender shareHelper;
    public MessagePart shareContent;

    public ShareListener listener;

    public ShareDialog(Context context, MessagePart content) {
        super(context, R.style.praise_dialog);
        this.context = context;
        // With null content a default share message is built, with the keys title, content,
        // linkurl and imageurl, which are the keys the share sender reads.
        if (content != null) {
            this.shareContent = content;
        }
        else {
            this.shareContent = new MessagePart("");
            shareContent.put("title", "美人鱼漂流瓶");
            shareContent.put("content", "最刺激新奇的玩法，邀请有缘人一起体验吧！");
            shareContent.put("linkurl", "http://a.app.qq.com/o/simple.jsp?pkgname=com.driftbottle.app");
            shareContent.put("imageurl", "");
        }

        setCancelable(true);
        setContentView(R.layout.dialog_share);

        initViews();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The window takes the full display width and the display height minus 50 pixels, so on a
        // 1920-pixel-high screen the dialog is 1870 pixels tall.
        int height = windowManager.getDefaultDisplay().getHeight();
        int width = windowManager.getDefaultDisplay().getWidth();

        WindowManager.LayoutParams dialogParams;
        Window dialogWindow = getWindow();
        dialogParams = dialogWindow.getAttributes();
        dialogParams.width = width;
        dialogParams.height = height - 50;
        dialogWindow.setAttributes(dialogParams);
    }

    /**
     * 分享事件监听
     */
    public interface ShareListener {
        /**
         * 选择了分享目标
         */
        public void onShareTargetSelected(MessagePart content, int target);
    }
    /**
     * 设置分享事件监听
     */
    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void initViews() {
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        weixinButton = (TextView) findViewById(R.id.iv_weixin);
        friendButton = (TextView) findViewById(R.id.iv_weixin_friend);

        cancelButton.setOnClickListener(this);
        weixinButton.setOnClickListener(this);
        friendButton.setOnClickListener(this);
        
        View gzhButton = findViewById(R.id.iv_weixin_gzh);
        gzhButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissing happens before dispatch, so even a tap that starts an activity or fails still
        // closes the dialog.
        dismiss();
        switch (v.getId()) {
        case R.id.iv_weixin:
            // The listener is called without a null check, so setListener must be called before a
            // WeChat button can be tapped.
            listener.onShareTargetSelected(shareContent, SendMessageToWX.Req.WXSceneSession);
            break;
        case R.id.iv_weixin_friend:
            listener.onShareTargetSelected(shareContent, SendMessageToWX.Req.WXSceneTimeline);
            break;
        // This button opens WebActivity on ApiConfig.SHARE_URL with a fixed title and does not go
        // through the listener.
        case R.id.iv_weixin_gzh:
            Intent intent = new Intent();
            intent.setClass(context, WebActivity.class);
            intent.putExtra("url", ApiConfig.SHARE_URL);
            intent.putExtra("title", "关注公众号");
            context.startActivity(intent);
            break;
        // Cancel and any unknown id do nothing beyond the dismiss above.
        case R.id.btn_cancel:
        default:
        }
    }

}
