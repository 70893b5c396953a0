// Stand-in for Huawei IAP (not served): a query for owned purchases of one price type. The
// stand-in has one kind of purchase only, so the type is not read.
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {

    public void setPriceType(int priceType) {
    }
}
