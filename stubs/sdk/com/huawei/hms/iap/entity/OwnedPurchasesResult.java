// Stand-in for Huawei IAP (not served): owned purchases as two parallel lists, purchase data
// (JSON text) and signatures. Empty unless a test has set a purchase.
package com.huawei.hms.iap.entity;

import java.util.List;

/**
 * Unlike HMS, no continuation token: every query is one page.
 */
public class OwnedPurchasesResult {

    private final List<String> inAppPurchaseDataList;
    private final List<String> inAppSignature;

    public OwnedPurchasesResult(List<String> inAppPurchaseDataList, List<String> inAppSignature) {
        this.inAppPurchaseDataList = inAppPurchaseDataList;
        this.inAppSignature = inAppSignature;
    }

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }

    public List<String> getInAppSignature() {
        return inAppSignature;
    }
}
