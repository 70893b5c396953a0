// Stand-in for Huawei IAP (not served): the order status codes the app switches on (values as the
// app's own literals in PayPackageActivity use them).
package com.huawei.hms.iap.entity;

public class OrderStatusCode {

    public static final int ORDER_STATE_SUCCESS = 0;
    public static final int ORDER_STATE_FAILED = -1;
    public static final int ORDER_STATE_CANCEL = 60000;
    public static final int ORDER_HWID_NOT_LOGIN = 60050;
    public static final int ORDER_PRODUCT_OWNED = 60051;
    public static final int ORDER_ACCOUNT_AREA_NOT_SUPPORTED = 60054;
}
