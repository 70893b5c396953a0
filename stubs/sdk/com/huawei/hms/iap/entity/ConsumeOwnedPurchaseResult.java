// Stand-in for Huawei IAP (not served): the result of consuming a purchase (the app reads nothing).
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
}
