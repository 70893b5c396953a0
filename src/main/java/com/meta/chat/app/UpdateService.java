/*
 * Downloads an update apk, verifies it against the MD5 held by the application's update info, and
 * installs it. startUpdate stores the VersionInfo on MsApplication and starts the service. onStart
 * then calls startDownload, which first scans the update folder with checkExistingFiles: a
 * verified apk means install right away, and a partial temp file means append to it. Download
 * callbacks are posted to the main-thread handler, which drives a Downloader and, once the file is
 * verified, renames it. The static fileName links the download to buildInstallIntent, so it must
 * hold the final apk name before an install intent is built.
 */
package com.meta.chat.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;

import download.Downloader;
import download.DownloadTask;

import app.model.VersionInfo;

import app.util.Logger;
import util.Md5Utils;
import app.util.NumberParser;

public class UpdateService extends Service {

    // $VERSION is replaced by the version code, $TEMP is stripped once the download is verified
    public static final String TEMP_FILE_TEMPLATE = "UPDATE_$VERSION.apk$TEMP";
    public static final String ACTION_CHECK_UPDATE = "checkupdate";
    public static final String ACTION_DOWNLOAD_UPDATE = "downloadupdate";
    public static final String EXTRA_TODO = "todo";
    public String updateUrl;
    /**
     * Static so the static buildInstallIntent can find the file; set by checkExistingFiles,
     * openTempFile and renameTempFile.
     */
    public static String fileName;
    public static final String updateDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "//meta//ta//update";
    public DownloadTask downloadTask;
    public VersionInfo updateInfo;
    public Downloader downloader;
    public static final String ACTION_DOWNLOAD_COMPLETE = "com.meta.chat.action_updatedownload_complete";
    /**
     * Created when the service is constructed, on the main thread, so posted callback bodies touch
     * the Downloader and show toasts on that thread.
     */
    public Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        if (intent != null && intent.getStringExtra(EXTRA_TODO) != null && intent.getStringExtra(EXTRA_TODO).equals(ACTION_DOWNLOAD_UPDATE)) {
            String url = intent.getStringExtra("udpate_url");
            int versionCode = intent.getIntExtra("version_code", -1);
            updateUrl = url;
            startDownload(url, versionCode);
        }
    }

    private void startDownload(String url, int versionCode) {

        // Set by startUpdate before the service starts; checkExistingFiles and onFinished read its
        // MD5.
        updateInfo = ((MsApplication) getApplication()).getUpdateInfo();

        long length = checkExistingFiles(versionCode);

        // A verified apk for this version is already on disk, and checkExistingFiles has set
        // fileName to it, so no download is needed.
        if (length == -1) {
            Logger.info("UPDATE", "find exist update file");
            sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE));
            startActivity(buildInstallIntent(this));
            stopSelf();
            return;
        }
        Logger.info("UPDATE", "start download");

        // The temp file is opened in append mode, and its existing length goes to the task along
        // with the stream.
        FileOutputStream stream = openTempFile(versionCode);

        downloadTask = new DownloadTask(url, stream, length);
        downloadTask.setCallback(downloadListener);
        downloadTask.start();
    }

    // Returns the size of a partial download to resume, or -1 if a verified apk already exists.
    private long checkExistingFiles(int versionCode) {
        File folder = new File(updateDir);
        if (!folder.exists()) {
            return 0;
        }

        long tempFileSize = 0;

        // Only names containing "UPDATE" are visited; every visited file is either kept for this
        // version or deleted.
        for (File temp : folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.contains("UPDATE")) {
                    return true;
                } else {
                    return false;
                }
            }
        })) {
            // A partial download for the same version is kept, and its size becomes the return
            // value.
            if (temp.getName().endsWith("$TEMP") && versionCode == parseVersionCode(temp.getName())) {
                Logger.info("UPDATE", "find exist temp file");
                tempFileSize = temp.length();
            } else if (temp.getName().endsWith(".apk") && versionCode == parseVersionCode(temp.getName())) {
                Logger.info("UPDATE", "find exist apk file");
                fileName = temp.getName();
                try {
                    String md5 = Md5Utils.md5(temp);

                    if (md5.equalsIgnoreCase(updateInfo.getMd5())) {
                        Logger.info("UPDATE", "find exist ok apk file");
                        tempFileSize = -1;
                    }
                } catch (IOException e) {
                }
                if (tempFileSize != -1) {
                    temp.delete();
                }
            } else {
                // Files for other versions, and names matching neither suffix, are removed so
                // stale downloads do not pile up.
                temp.delete();
            }
        }
        return tempFileSize;
    }

    private FileOutputStream openTempFile(int versionCode) {

        // The "$TEMP" marker stays in the name, so a later run sees this file as a partial
        // download.
        fileName = TEMP_FILE_TEMPLATE
                .replace("$VERSION", versionCode + "");

        File folder = new File(updateDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File outputFile = new File(updateDir, fileName);

        try {
            return new FileOutputStream(outputFile, true);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private int parseVersionCode(String name) {
        // Takes the text between the first "_" and the first ".". For "UPDATE_12.apk$TEMP" that is
        // "12"; text that does not parse gives -1.
        return NumberParser.parseInt(name.substring(name.indexOf("_") + 1, name.indexOf(".")), -1);
    }

    @SuppressLint("ShowToast")
    public DownloadTask.DownloadCallback downloadListener = new DownloadTask.DownloadCallback() {

        @Override
        public void onStarted() {
            // Creates the Downloader on the main thread; the later progress, finish and error
            // posts use it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloader = new Downloader(UpdateService.this);
                    downloader.start();
                }
            });
        }

        @Override
        public void onFinished(Void t) {
            Logger.info("UPDATE", "download finish");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        // The MD5 is computed over the still-named temp file; a mismatch or read
                        // failure deletes it and goes through onError.
                        Logger.info("UPDATE", "file md5:" + Md5Utils.md5(new File(updateDir, fileName)) + " servermd5:" + updateInfo.getMd5());
                        if (!Md5Utils.md5(new File(updateDir, fileName)).equalsIgnoreCase(updateInfo.getMd5())) {
                            deleteFileAndFail();
                            return;
                        }
                    } catch (IOException e) {
                        deleteFileAndFail();
                        return;
                    }
                    Logger.info("UPDATE", "update file name ");
                    // The rename must come before the install intent is built, because
                    // buildInstallIntent reads fileName.
                    renameTempFile();
                    downloader.finish();
                    // In the foreground the installer opens directly; otherwise only the
                    // completion broadcast is sent, and no install is started here.
                    if (isAppForeground()) {
                        startActivity(buildInstallIntent(UpdateService.this));
                        Toast.makeText(UpdateService.this, "更新下载完成,准备安装", Toast.LENGTH_SHORT).show();
                        Logger.info("UPDATE", "start install");
                    } else {
                        Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
                        sendBroadcast(intent);
                        Logger.info("UPDATE", "send broadcast to install");
                    }
                    stopSelf();
                }
            });
        }

        @Override
        public void onProgressChanged(final long downloadedSize, final long totalSize) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloader.notifyProgress(downloadedSize, totalSize);
                }
            });
        }

        @Override
        public void onPaused() {
            // Unlike the other callbacks this is not posted to the handler, so it runs on
            // whichever thread the task calls it from.
            downloader.pause();
            stopSelf();
        }

        @Override
        public void onProgress(final long downloadedSize, final long totalSize) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloader.setProgress(downloadedSize, totalSize);
                }
            });
        }

        @Override
        public void onError(Throwable e) {
            Logger.info("UPDATE", "download error", e);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloader.reportFailure(updateUrl);
                    if (!isAppForeground()) {
                        Toast.makeText(UpdateService.this, "下载更新失败", Toast.LENGTH_SHORT).show();
                    }
                    stopSelf();
                }
            });
        }

        @Override
        public void onCancelled() {
            downloader.reportFailure(updateUrl);
            stopSelf();
        }

        @Override
        public void onReset() {
        }
    };

    private void renameTempFile() {
        // Strips the marker: "UPDATE_12.apk$TEMP" becomes "UPDATE_12.apk", the form
        // checkExistingFiles checks by MD5.
        String validName = fileName.replace("$TEMP", "");

        new File(updateDir, fileName).renameTo(new File(updateDir, validName));

        fileName = validName;

    }

    private void deleteFileAndFail() {
        new File(updateDir, fileName).delete();
        // Goes through onError so the failure report, toast and stopSelf happen the same way as
        // for a network error.
        downloadListener.onError(new Throwable("md5 not match!"));
    }

    public static Intent buildInstallIntent(Context context) {
        Intent intent;
        // Uses the static fileName, so it points at whatever name was last set by
        // checkExistingFiles or renameTempFile.
        String filepath = updateDir + "/" + fileName;
        Uri uri;
        File file = new File(filepath);

        intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Below API 24 a plain file URI is passed. From 24 on, a FileProvider content URI is used,
        // with a read grant so the installer can open it.
        if (Build.VERSION.SDK_INT < 24) {
            uri = Uri.fromFile(file);
        } else {
            uri = FileProvider.getUriForFile(context, "com.driftbottle.app.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    public static boolean isInstalledVersionAtLeast(Context context, int version) {
        int currentVersion = 0;
        try {
            // If the package lookup fails, currentVersion stays 0, so only a version of 0 or less
            // counts as reached.
            currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Example: installed 15 and asked for 16 gives false; asked for 15 gives true.
        if (currentVersion >= version) {
            return true;
        }
        return false;
    }

    public static void startUpdate(Activity context, VersionInfo info) {
        ((MsApplication) context.getApplication()).setUpdateInfo(info);

        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra(EXTRA_TODO, ACTION_DOWNLOAD_UPDATE);
        intent.putExtra("udpate_url", info.getUrl() + "");
        intent.putExtra("version_code", info.getVersionCode());
        context.startService(intent);
    }

    public boolean isAppForeground() {
        // Falls back to the service itself as context when there is no application context.
        Context context = getApplicationContext() == null ? this : getApplicationContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Matches only a process named exactly after the package and at foreground importance;
            // a null process list counts as background.
            if (info.processName.equals(packageName) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }
}
