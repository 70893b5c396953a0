/*
 * init ignores its context and returns at once, so it can be called any number of times with no
 * effect.
 */
package app.api;

import android.content.Context;

/**
 * Called first in MsApplication.onCreate to set up third-party SDKs. None of the SDKs the app uses
 * needs it: the HMS core init runs right after in MsApplication.onCreate, the WeChat API registers
 * itself where it is used (WeixinLogin, WeixinShareSender, WeixinPay), and the Alipay and ad SDKs
 * take no start-up call here. So there is nothing to do.
 */
public class SdkInitializer {

    public static void init(Context context) {
    }
}
