// Stand-in for Huawei JOS (not served): hands out the JOS init client (init succeeds, does nothing)
// and the app-update client (finds no update).
package com.huawei.hms.jos;

import android.app.Activity;
import android.content.Context;

public class JosApps {

    public static JosAppsClient getJosAppsClient(Activity activity) {
        return new JosAppsClient();
    }

    public static AppUpdateClient getAppUpdateClient(Context context) {
        return new AppUpdateClient();
    }
}
