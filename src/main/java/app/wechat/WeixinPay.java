/*
 * Sends a payment request to the WeChat app from server-supplied order fields. pay wraps the
 * fields in a PayRequest, builds an API object for their appid, registers that appid and sends a
 * PayReq. Its int result tells the caller whether the request left the app, not whether payment
 * succeeded.
 */
package app.wechat;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.model.MessagePart;

/**
 * 微信支付
 */
public class WeixinPay {

    public Context context;
    public IWXAPI api;
    
    public PayRequest request;
    
    public WeixinPay(Context context) {
        this.context = context;
    }
    /**
     * 微信支付请求类
     */
    public class PayRequest {
        /**
         * Holds the raw order fields; each getter reads one lowercase key, such as prepayid or
         * timestamp.
         */
        public MessagePart params;

        public PayRequest(MessagePart params) {
            // 获取请求参数
            this.params = params;
        }

        public String getAppId() {
            return this.params.getString("appid");
        }

        public String getNonceStr() {
            return this.params.getString("noncestr");
        }

        public String getPackage() {
            return this.params.getString("package");
        }

        public String getPartnerId() {
            return this.params.getString("partnerid");
        }

        public String getPrepayId() {
            return this.params.getString("prepayid");
        }

        public String getSign() {
            return this.params.getString("sign");
        }

        public String getTimeStamp() {
            return this.params.getString("timestamp");
        }
    }
    /**
     * 支付
     * @return 0 请求发送失败
     *         -1 没安装微信
     *         1 支付请求已发送
     */
    public int pay(MessagePart info) {
        // Stored on the instance, so after pay returns the last order's fields can still be read.
        this.request = new PayRequest(info);
        
        // A new API object is created on every call, bound to the appid carried in that order.
        this.api = WXAPIFactory.createWXAPI(this.context, this.request.getAppId());
        // 判断是否安装微信
        if (!this.api.isWXAppInstalled()) {
            // The check runs before registerApp, so nothing is registered when WeChat is missing.
            return -1;
        }
        // 将该app 注册到微信
        this.api.registerApp(this.request.getAppId());
        // 开始支付
        PayReq req = new PayReq();
        req.appId = this.request.getAppId();
        req.partnerId = this.request.getPartnerId();
        req.prepayId = this.request.getPrepayId();
        req.nonceStr = this.request.getNonceStr();
        req.timeStamp = this.request.getTimeStamp();
        req.packageValue = this.request.getPackage();
        req.sign = this.request.getSign();
        // For example, a false return from sendReq gives 0 and a true return gives 1.
        if (!this.api.sendReq(req)) {
            return 0;
        }
        else {
            return 1;
        }
    }
    public void onPayStatus(int errCode) {
        
    }
}
