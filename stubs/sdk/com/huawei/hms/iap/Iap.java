// Stand-in for Huawei IAP (not served). Billing answers unpaid: no purchase can be made here and
// the account owns no purchase (see IapClient). The only way to make it answer paid is a test's
// own call to setOwnedPurchaseForTest; nothing in the app or its settings calls it.
package com.huawei.hms.iap;

import android.app.Activity;

public class Iap {

    /** Purchase data (JSON text) and signature set by a test; null = unpaid. */
    static String testPurchaseData;
    static String testSignature;

    public static IapClient getIapClient(Activity activity) {
        return new IapClient();
    }

    /**
     * For tests only: the account then owns this purchase (listed by obtainOwnedPurchases until it
     * is consumed) and a purchase result read from an intent is a success carrying it. The data is
     * the JSON text InAppPurchaseData reads (productId, purchaseToken, purchaseState, ...).
     */
    public static synchronized void setOwnedPurchaseForTest(String inAppPurchaseData, String signature) {
        testPurchaseData = inAppPurchaseData;
        testSignature = signature;
    }

    /** For tests only: back to unpaid. */
    public static synchronized void clearForTest() {
        testPurchaseData = null;
        testSignature = null;
    }
}
