// Stand-in for Huawei IAP (not served): reads the outcome of an IAP resolution screen. The
// stand-ins never open one, so the answer is always a failure (ORDER_STATE_FAILED, no carrier).
package com.huawei.hms.iap.util;

import android.content.Intent;

import com.huawei.hms.iap.entity.OrderStatusCode;

public class IapClientHelper {

    public static int parseRespCodeFromIntent(Intent intent) {
        return OrderStatusCode.ORDER_STATE_FAILED;
    }

    public static String parseCarrierIdFromIntent(Intent intent) {
        return null;
    }
}
