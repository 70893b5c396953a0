/*
 * Shares a web link to WeChat as a titled card with the app icon as thumbnail. The constructor
 * creates and registers the API object once, and each shareWebpage call builds a message from the
 * linkurl, title and content fields and sends it to chat or timeline.
 */
package app.wechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.driftbottle.app.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

import app.model.MessagePart;

/**
 * 微信分享
 */
public class WeixinShareSender {
    public static final String LOG_TAG = "MicroMsg.SDKSample.PayActivity";

    public Context context;
    public IWXAPI api;

    public WeixinShareSender(Context context) {
        this.context = context;
        // Registering at construction means any instance can share right away.
        this.api = WXAPIFactory.createWXAPI(this.context, "YOUR_WEIXIN_APP_ID");
        this.api.registerApp("YOUR_WEIXIN_APP_ID");
    }

    /**
     * 分享链接
     */
    public boolean shareWebpage(Context activity, int targetScene, MessagePart params) {

        String url = params.getString("linkurl"); // 点击消息后的目标网页 URL
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = params.getString("title"); // 消息标题
        msg.description = params.getString("content");// 消息描述
        /* 发送缩略图 */
        Bitmap bmp = BitmapFactory.decodeResource(this.context.getResources(), R.mipmap.ic_launcher);
        // If the launcher icon cannot be decoded, the message is sent without a thumbnail.
        if (bmp != null) {
            // The icon is scaled to 100 by 100 pixels; passing true recycles the scaled copy once
            // it is encoded.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
            msg.thumbData = bitmapToBytes(thumbBmp, true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds gives each request its transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;

        // Any scene other than WXSceneSession, such as an unknown int, goes to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        if (targetScene == SendMessageToWX.Req.WXSceneSession) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        // 调用api接口，发送数据到微信
        boolean r = api.sendReq(req);

        Log.d(LOG_TAG, "onPayFinish, api.sendReq flag = " + r);
        return r;
    }

    /**
     * Encodes the bitmap as PNG, for which the quality value of 100 has no effect. After recycle
     * the bitmap must not be used again. A failure while closing the stream is only printed, and
     * the bytes are still returned.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bitmap.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
