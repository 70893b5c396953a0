// Stand-in for Huawei IAP (not served): a ready IAP environment. The stand-in environment is never
// ready, so none is made.
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {

    public String getCarrierId() {
        return null;
    }
}
