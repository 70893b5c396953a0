// Stand-in for the Alipay SDK (not served). Billing answers unpaid: payV2 returns at once with a
// result map whose "result" is empty, i.e. no payment response and no "Success".
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        // Alipay also returns resultStatus and memo; not here.
        result.put("result", "");
        return result;
    }
}
