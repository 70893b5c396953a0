/*
 * Marks the installed build as version 0, waits for a MessageDialog, clicks its update button,
 * then runs the queued UpdateService by hand and checks the install intent. Each step reads what
 * the previous one left on the shadow application, so the order matters.
 */
package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.driftbottle.app.R;
import com.meta.chat.app.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.widget.MessageDialog;

/** J09.15 / J11.1: an older build downloads the server's update package, checks its md5 and starts the install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

    @Test
    public void anOlderBuildDownloadsTheUpdateChecksItsMd5AndStartsTheInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        shadowOf(app).grantPermissions("android.permission.REQUEST_INSTALL_PACKAGES"); // installs allowed earlier
        // the service keeps the storage path it first saw; this device's storage stays there
        File storage = new File(UpdateService.updateDir).getParentFile().getParentFile().getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        AppHost.atBeach("385");
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        // Emptied so the service and activity read below come from the click and the download, not
        // from start-up.
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left2).performClick(); // 更新

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records startService; create() then startCommand runs onCreate and
        // onStartCommand here, so the download actually happens.
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        // The install intent is read only once this toast shows.
        AppHost.waitFor(() -> "更新下载完成,准备安装".equals(ShadowToast.getTextOfLatestToast()));

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Checks a content URI of the app's FileProvider, not a file URI, for the APK.
        assertEquals(Uri.parse("content://com.driftbottle.app.fileprovider/ext/meta/ta/update/UPDATE_1.apk"), install.getData());
        assertEquals(true, new File(UpdateService.updateDir, "UPDATE_1.apk").isFile()); // verified and renamed
    }
}
