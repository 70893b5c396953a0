// Stand-in for Huawei IAP (not served): a request to buy a product at a price. The stand-in never
// creates a purchase, so it only keeps what the app sets.
package com.huawei.hms.iap.entity;

public class PurchaseIntentWithPriceReq {
    private String productId;
    private String productName;
    private String amount;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
