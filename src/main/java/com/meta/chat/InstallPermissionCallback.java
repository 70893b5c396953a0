/*
 * Reacts to the answer for the in-app install permission, using the activity and update info held
 * by the UpdateInstallListener. A denial only shows a long toast; a grant shows a toast and then
 * starts the update.
 */
package com.meta.chat;

import android.widget.Toast;

import com.meta.chat.app.UpdateService;

import android.support.annotation.NonNull;

import permission.PermissionListener;

public class InstallPermissionCallback
    implements PermissionListener
{

    public final UpdateInstallListener listener;

    public InstallPermissionCallback(UpdateInstallListener updateListener)
    {
        listener = updateListener;
    }

    @Override
    public void onDenied(@NonNull String permissions[])
    {
        Toast.makeText(listener.activity.context, "\u60A8\u62D2\u7EDD\u4E86\u5E94\u7528\u5185\u5B89\u88C5\u8F6F\u4EF6\u6743\u9650\uFF0C\u65E0\u6CD5\u6B63\u5E38\u66F4\u65B0\u8F6F\u4EF6", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onGranted(@NonNull String permissions[])
    {
        Toast.makeText(listener.activity.context, "\u6743\u9650\u88AB\u5141\u8BB8\uFF0C\u4F60\u53EF\u4EE5\u6B63\u5E38\u4F7F\u7528\u4E86", Toast.LENGTH_LONG).show();
        // The update is started only here, so after a denial it never begins.
        UpdateService.startUpdate(listener.activity, listener.info);
    }
}
