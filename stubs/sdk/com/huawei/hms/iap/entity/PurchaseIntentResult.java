// Stand-in for Huawei IAP (not served): a created purchase (payment data, signature, and the
// status that opens the payment screen). The stand-in never creates one.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult {

    public String getPaymentData() {
        return null;
    }

    public String getPaymentSignature() {
        return null;
    }

    public Status getStatus() {
        return null;
    }
}
