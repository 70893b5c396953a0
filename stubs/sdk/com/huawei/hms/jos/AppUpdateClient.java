// Stand-in for the Huawei app-update service (not served): the update check finds no update. It
// answers onUpdateInfo with an intent that holds no update info and no forced exit, so no update
// dialog is ever shown.
package com.huawei.hms.jos;

import android.content.Context;
import android.content.Intent;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class AppUpdateClient {

    public void checkAppUpdate(Context context, CheckUpdateCallBack callback) {
        // Answers inside checkAppUpdate, before it returns; HMS answers later, asynchronously.
        callback.onUpdateInfo(new Intent());
    }

    /** Not reached, as no update is ever found; there is no update dialog to show. */
    public void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean forceUpdate) {
    }
}
