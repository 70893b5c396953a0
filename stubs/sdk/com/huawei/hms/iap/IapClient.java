// Stand-in for Huawei IAP (not served). Billing answers unpaid: the IAP environment is not ready,
// a purchase cannot be created (both fail with status ORDER_STATE_FAILED, no resolution), the
// account owns no purchase, a purchase result is "cancelled", and there is nothing to consume.
// Only a test's own Iap.setOwnedPurchaseForTest call gives an owned purchase.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseIntentWithPriceReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class IapClient {

    public interface PriceType {
        int IN_APP_CONSUMABLE = 0;
    }

    private static IapApiException failure() {
        return new IapApiException(new Status(OrderStatusCode.ORDER_STATE_FAILED));
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        return Task.forException(failure());
    }

    public Task<PurchaseIntentResult> createPurchaseIntentWithPrice(PurchaseIntentWithPriceReq req) {
        return Task.forException(failure());
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> data = new ArrayList<String>();
        List<String> signatures = new ArrayList<String>();
        synchronized (Iap.class) {
            if (Iap.testPurchaseData != null) {
                data.add(Iap.testPurchaseData);
                signatures.add(Iap.testSignature);
            }
        }
        return Task.forResult(new OwnedPurchasesResult(data, signatures));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        synchronized (Iap.class) {
            if (Iap.testPurchaseData != null && req.getPurchaseToken() != null) {
                try {
                    if (req.getPurchaseToken().equals(new InAppPurchaseData(Iap.testPurchaseData).getPurchaseToken())) {
                        Iap.testPurchaseData = null;
                        Iap.testSignature = null;
                        return Task.forResult(new ConsumeOwnedPurchaseResult());
                    }
                } catch (JSONException e) {
                }
            }
        }
        return Task.forException(failure());
    }

    /** The intent is not read: a result is a success only for a purchase a test has set. */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        synchronized (Iap.class) {
            if (Iap.testPurchaseData != null) {
                return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_SUCCESS, Iap.testPurchaseData, Iap.testSignature);
            }
        }
        return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL, null, null);
    }
}
