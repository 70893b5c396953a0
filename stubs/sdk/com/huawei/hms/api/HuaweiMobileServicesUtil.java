// Stand-in for Huawei HMS core (not served): the app hands its Application to HMS at start.
// Nothing is read back, so this keeps nothing and does nothing.
package com.huawei.hms.api;

import android.app.Application;

public class HuaweiMobileServicesUtil {

    public static void setApplication(Application application) {
    }
}
