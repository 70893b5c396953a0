// Stand-in for Huawei IAP (not served): reads purchase data, a JSON object with the keys the app
// itself reads from the same text (productId, purchaseToken) and purchaseState (0 = purchased;
// missing = -1, not purchased).
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {

    public interface PurchaseState {
        int PURCHASED = 0;
    }

    private final JSONObject json;

    public InAppPurchaseData(String data) throws JSONException {
        json = new JSONObject(data);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", null);
    }

    public String getProductId() {
        return json.optString("productId", null);
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", -1);
    }
}
