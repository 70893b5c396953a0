/*
 * Starts the update install for one VersionInfo when a dialog button is clicked. If the
 * install-packages permission is already held, it goes straight to UpdateService.startUpdate.
 * Otherwise it asks for that permission through PermissionUtils and hands the answer to an
 * InstallPermissionCallback built around this listener.
 */
package com.meta.chat;

import android.content.DialogInterface;

import com.meta.chat.app.UpdateService;

import app.model.VersionInfo;

import permission.PermissionUtils;

public class UpdateInstallListener implements android.content.DialogInterface.OnClickListener
{

    public final BeachActivity activity;
    public final VersionInfo info;

    public UpdateInstallListener(BeachActivity beachActivity, VersionInfo versionInfo)
    {
        activity = beachActivity;
        info = versionInfo;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        if (PermissionUtils.check(activity.context, new String[] {
    "android.permission.REQUEST_INSTALL_PACKAGES"
}))
        {
            UpdateService.startUpdate(activity, info);
        } else
        {
            PermissionUtils.Rationale rationale = new PermissionUtils.Rationale("\u63D0\u793A:", "\u9700\u8981\u6253\u5F00\u5E94\u7528\u5185\u5B89\u88C5\u8F6F\u4EF6\u6743\u9650", "\u9000\u51FA", "\u6253\u5F00\u6743\u9650");
            // showTip is true, so the rationale dialog comes before the system request, and its
            // cancel button answers onDenied without asking the system.
            PermissionUtils.request(activity.context, new InstallPermissionCallback(this), new String[] {"android.permission.REQUEST_INSTALL_PACKAGES"}, true, rationale);
        }
    }
}
