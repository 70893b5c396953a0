/*
 * Drives a two-step OAuth login over HTTP. The auth code reaches requestAccessToken from outside
 * this class. Both HTTP replies come back to the same onResponse, which uses the requestType tag
 * given to each ApiRequest to tell them apart. The accessToken field carries the token from the
 * first reply through to the final callback, so one instance should handle one login at a time.
 */
package app.wechat;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.model.MessagePart;
import app.util.Logger;

/**
 * Login flow: login() opens the auth screen, the returned code goes to requestAccessToken, the
 * token reply drives requestUserInfo, and onResponse ends in callback.onLoggedIn or an errmsg
 * toast.
 */
public class WeixinLogin implements ApiRequest.ResponseListener {
    public static final String LOG_TAG = "LoginWithWeixin";

    public static final String SCOPE = "snsapi_userinfo";
    public static final String STATE = "wx_login";

    public IWXAPI api;

    public Context context;
    public LoginCallback callback;
    
    public String accessToken;

    public WeixinLogin(Context context) {
        this.context = context;
    }
    /**
     * 微信登录回调事件
     */
    public interface LoginCallback {
        /**
         * 已登录
         */
        public void onLoggedIn(String accessToken, MessagePart info);
    }
    /**
     * 设置登录后的回调
     */
    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }
    /**
     * 发起登录
     */
    public void login() {
        // The API object is created on first login and then reused by later calls.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", false);
        }
        //判断是否安装微信
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "您还未安装微信", Toast.LENGTH_LONG).show();
            return ;
        }
        // 将该app注册到微信
        api.registerApp("YOUR_WEIXIN_APP_ID");
        
        SendAuth.Req req = new SendAuth.Req();
        // The userinfo scope lets the later userinfo request return the nickname, sex and
        // headimgurl fields.
        req.scope = SCOPE;
        req.state = STATE;
        api.sendReq(req);
    }
    /**
     * 获取AccessToken
     */
    public void requestAccessToken(String code) {
        String urlPattern = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code";
        
        String uri = String.format(urlPattern, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET", code);
        // The tag string is the only thing that routes the reply to the token branch in
        // onResponse.
        ApiRequest apiRequest = new ApiRequest(context, this, "getAccessTokenWeixinLogin");
        apiRequest.setUrl(uri);
        ChatApi.getInstance().dispatch(apiRequest);
    }
    /**
     * 获取用户信息
     */
    public void requestUserInfo(MessagePart info) {
        String urlPattern = "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s";

        // The token reply itself carries the access_token and openid needed here.
        String uri = String.format(urlPattern, info.getString("access_token"), info.getString("openid"));
        ApiRequest apiRequest = new ApiRequest(context, this, "getUserInfoWeixinLogin");
        apiRequest.setUrl(uri);
        ChatApi.getInstance().dispatch(apiRequest);
    }

    @Override
    public void onResponse(int errCode, Object result, String requestType) {
        // The result must be non-null, because toString is called on it before errCode is checked.
        MessagePart info = new MessagePart(result.toString());
        if (requestType.equals("getAccessTokenWeixinLogin")) {
            // An errCode of 1 counts as success; a successful reply with an empty access_token
            // still falls through to the error toast.
            if (errCode == 1) {
                accessToken = info.getString("access_token");
                if (!TextUtils.isEmpty(accessToken)) {
                    requestUserInfo(info);
                    return;
                }
            }
        }
        else if (requestType.equals("getUserInfoWeixinLogin")) {
            // Success needs errCode 1 and a non-empty openid.
            if (errCode == 1 && !TextUtils.isEmpty(info.getString("openid"))) {
                Logger.info(LOG_TAG, "getUserMesg_result:" + info);
                String nickname = info.getString("nickname");
                // Integer.parseInt throws if sex is missing or not numeric.
                int sex = Integer.parseInt(info.getString("sex").toString());
                String headimgurl = info.getString("headimgurl");
                Logger.info(LOG_TAG, "用户基本信息:");
                Logger.info(LOG_TAG, "nickname:" + nickname);
                Logger.info(LOG_TAG, "sex:" + sex);
                Logger.info(LOG_TAG, "headimgurl:" + headimgurl);
                
                // The callback is not null-checked, so setCallback must be called before login.
                callback.onLoggedIn(accessToken, info);
                return;
            }
        }
        
        // Every unsuccessful path ends here, including an unknown tag, and shows the server's
        // errmsg field.
        Toast.makeText(context, info.getString("errmsg"), Toast.LENGTH_LONG).show();
    }

}
