/*
 * Application singleton that tracks the app's open activities, binds the chat service and holds
 * shared app-wide state: the cache directory path, the pending launch target, update info and a
 * lazily built local store. onCreate initialises the SDK, binds MsService and publishes the
 * instance, so static getInstance callers see null before that point. Screen classes are chosen
 * per package name or ApiConfig.APP_ID and loaded by reflection. The cache methods all resolve
 * paths under the static cachePath, which only initCachePath sets.
 */
package com.meta.chat.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.huawei.hms.api.HuaweiMobileServicesUtil;
import com.meta.chat.PayActivity;
import com.meta.chat.PayPackageActivity;
import com.meta.chat.PayTypeActivity;

import app.api.ChatApi;
import app.api.SdkInitializer;
import app.api.SettingsReader;

import app.config.ApiConfig;
import app.config.LocalStore;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.image.ImageLoader;
import app.image.Preferences;

import app.model.UserProfile;
import app.model.VersionInfo;

import app.util.DateFormatter;
import app.util.DialogHelper;

public class MsApplication extends Application {
    public static MsApplication instance;
    /**
     * Holds at most one instance per activity class, because addActivity finishes and drops an
     * older instance of the same class before adding.
     */
    public List<Activity> activities = new ArrayList<Activity>();
    public VersionInfo updateInfo;
    public static String cachePath;
    public MsService msService;
    public Class<?> launchClass;
    public Bundle launchExtras;
    /**
     * Not read or written elsewhere in this class.
     */
    public int stateCode=0;
    public List<UserProfile> listeners=new LinkedList<UserProfile>();

    public LocalStore localStore;

    /**
     * The bind is asynchronous, so msService stays null until this callback runs on the main
     * thread after onCreate has returned.
     */
    public class MsServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Only a binder whose runtime class is exactly LocalBinder is unwrapped; any other
            // binder leaves msService unchanged.
            if (service.getClass() == MsService.LocalBinder.class) {
                msService = ((MsService.LocalBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    }

    public static String getCachePath() {
        return cachePath;
    }

    public static MsApplication getInstance() {
        return instance;
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Returns an empty string when the directory does not exist; otherwise sums file sizes
     * recursively and formats them with formatSize.
     */
    public String getCacheSizeText() {
        File cacheDir = new File(cachePath);
        if (cacheDir.exists()) {
            long cacheSize = getFileSize(cacheDir);
            return formatSize(cacheSize);
        }
        return "";
    }

    public int getActivityCount() {
        return activities.size();
    }

    /**
     * Created and initialised on first use, then the same store is returned.
     */
    public LocalStore getLocalStore() {
        // Built once and cached in the field, so the SDK config from Preferences is read only on
        // the first call.
        if (localStore == null) {
            localStore = new LocalStore();
            Preferences pref = new Preferences(getApplicationContext());

            // 初始化本地存储
            localStore.init(getApplicationContext(), pref.getSdkConfig());
        }
        return localStore;
    }

    public Class<?> getHomeActivityClass() {
        // Either branch can return null if the class cannot be loaded, since loadActivityClass
        // swallows ClassNotFoundException.
        return getPackageName().equals("com.driftbottle.app")
                ? loadActivityClass("BeachActivity")
                : loadActivityClass("SigninActivity");
    }

    public Class<?> getPayActivityClass() {
        return PayActivity.class;
    }

    public Class<?> getPayPackageActivityClass() {
        return PayPackageActivity.class;
    }

    public Class<?> getPayTypeActivityClass() {
        Class<?> payTypeActivityClass = PayTypeActivity.class;
        // For APP_ID "1" the tab variant is loaded by name; if that class is absent, the stack
        // trace is printed and PayTypeActivity is kept.
        if (ApiConfig.APP_ID.equals("1")) {
            try {
                payTypeActivityClass = Class.forName(
                        "com.meta.chat.PayTypeTabActivity");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        return payTypeActivityClass;
    }

    public Class<?> getPackageActivityClass() {
        return PayPackageActivity.class;
    }

    public MsService getMsService() {
        // Exits the process instead of returning null when the service has not connected yet, for
        // example if called during startup before the bind completes.
        if (msService == null) {
            System.exit(0);
        }
        return msService;
    }

    public VersionInfo getUpdateInfo() {
        return updateInfo;
    }

    public String getWallActivityName() {
        // Maps APP_ID "1", "2" and "6" to their own wall names; every other id gets "Wall".
        return ApiConfig.APP_ID.equals("1") ? "WallTcza" :
                ApiConfig.APP_ID.equals("2") ? "WallList" :
                ApiConfig.APP_ID.equals("6") ? "WallAzc" :
                        "Wall";
    }

    /**
     * Prefers a fixed folder on mounted external storage, creating it if needed, and falls back to
     * the internal cache dir. Every path-based cache method needs this to have run, since
     * cachePath starts null.
     */
    public void initCachePath() {
        File cacheDir;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(Environment.getExternalStorageDirectory() + "/meta/ta/");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        } else {
            cacheDir = getApplicationContext().getCacheDir();
        }

        cachePath = cacheDir.getAbsolutePath();
    }

    /**
     * 判断是否华为手机
     */
    public boolean isHuawei() {
        if ("huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The SDK is initialised before the service bind and before instance is published.
        SdkInitializer.init(getApplicationContext());

        // 初始化消息服务
        Intent svcIntent = new Intent(this, MsService.class);
        bindService(svcIntent, new MsServiceConnection(), Context.BIND_AUTO_CREATE);

        MsApplication.instance = this;

        try {
            // Any failure while reading readiness is swallowed, leaving ChatApi with whatever
            // readiness it already had.
            Boolean ready = SettingsReader.getInstance(this).isReady();
            ChatApi.getInstance().setReady(ready);
        } catch (Exception e) {
        }

        // getMetaData returns an empty string only when the package lookup fails, so the
        // comparison then is simply false.
        if (MsApplication.getInstance().isHuawei()
                && MsApplication.getInstance().getMetaData("UMENG_CHANNEL").equals("330121")) {
            HuaweiMobileServicesUtil.setApplication(this);
        }
    }

    public boolean isUpdateServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Only services in the started state whose class name equals UpdateService match; a
        // service that is merely bound does not count.
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (service.started == true && service.service.getClassName().equals(UpdateService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    public void addActivity(Activity activity) {
        // Stops at the first match, so at most one older activity of the same class is finished.
        // The new activity then goes to the end of the list.
        for (int i = 0; i < activities.size(); i++) {
            Activity oldActivity = activities.get(i);
            String oldName = oldActivity.getClass().getName();
            String activityName = activity.getClass().getName();
            if (oldName.equals(activityName)) {
                activities.remove(i);
                oldActivity.finish();
                break;
            }
        }
        activities.add(activity);
    }

    public void finishAllActivities() {
        // Finishes each activity but leaves the list itself unchanged.
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    // 删除缓存文件
    public void deleteCachedFiles(String folder, String id) {
        try {
            File file;
            // Two cache keys per user: the avatar URL and the detail URL built with "U"+id twice,
            // e.g. id "42" gives "U42", "U42".
            String[] urls = {
                    UserProfile.buildUserAvatarUrl(id),
                    UserProfile.buildDetailUrl("U" + id, "U" + id)
            };

            for (String temp : urls) {
                // Each URL is turned into a file name by DateFormatter.toFileName under
                // cachePath/folder. The same URL is then evicted from ImageLoader, so both the
                // disk and the loader's copy go.
                file = new File(cachePath + "/" + folder, DateFormatter.toFileName(temp));
                deleteRecursively(file);

                ImageLoader.getInstance(this).evict(temp);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Returns null when no target has been set through setLaunchTarget; extras are attached only
     * when present.
     */
    public Intent getLaunchIntent(Context context) {
        if (launchClass != null) {
            Intent intent = new Intent(context, launchClass);
            if (launchExtras != null) {
                intent.putExtras(launchExtras);
            }
            return intent;
        }
        return null;
    }

    public void clearCache() {
        // Releases ChatApi before deleting files. Only the children of the cache directory are
        // removed, so the directory itself remains.
        ChatApi.getInstance().release();

        // 清除缓存
        File file = new File(MsApplication.getCachePath());
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteRecursively(child);
        }
    }

    public long getFileSize(File file) {
        long size = 0;
        try {
            // A null listing, such as for a plain file, throws inside the try and the sum so far
            // is returned; an unreadable directory therefore counts as 0.
            File flist[] = file.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getFileSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        } catch (Exception e) {
        }
        return size;
    }

    public void deleteCacheFile(String folder, String fileName) {
        try {
            File file = new File(cachePath + "/" + folder, fileName);
            deleteRecursively(file);
        } catch (Exception e) {
        }
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete fails on a
     * non-empty directory. A path that does not exist matches neither branch and is left alone.
     */
    public void deleteRecursively(File target) {
        if (target.isFile()) {
            target.delete();
        } else if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children == null || children.length == 0) {
                target.delete();
                return;
            }

            for (int i = 0; i < children.length; i++) {
                deleteRecursively(children[i]);
            }

            target.delete();
        }
    }

    public String getMetaData(String key) {
        String value = "";
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Only NameNotFoundException is caught here, so the empty default survives only that
            // case.
            value = appInfo.metaData.get(key).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    public boolean checkVipAccess(final Context context) {
        Preferences pref = new Preferences(this);
        // Non-VIP users see a dialog and get false. Confirming it opens the package screen through
        // getPackageActivityClass.
        if (!pref.getUser().isVip()) {
            DialogHelper.showDialog(context, "开通VIP可使用更多高级功能哦！", new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    context.startActivity(new Intent(context, MsApplication.getInstance().getPackageActivityClass()));
                    return false;
                }
            });
            return false;
        }
        return true;
    }

    public String formatSize(long size) {
        String fileSizeString = "";
        // The pattern has no required integer digit, so 0 bytes formats as ".00B". Example: 1536
        // is at least 1024 and below 1048576, so 1536/1024 = 1.5 gives "1.50K".
        DecimalFormat df = new DecimalFormat("#.00");
        if (size < 1024) {
            fileSizeString = df.format((double) size) + "B";
        } else if (size < 1048576) {
            fileSizeString = df.format((double) size / 1024) + "K";
        } else if (size < 1073741824) {
            fileSizeString = df.format((double) size / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) size / 1073741824) + "G";
        }
        return fileSizeString;
    }

    public void setUpdateInfo(VersionInfo updateInfo) {
        this.updateInfo = updateInfo;
    }

    /**
     * Returns true for every context.
     */
    public boolean canStart(Context context) {
        return true;
    }

    public void setLaunchTarget(Class<?> cls, Bundle data) {
        launchClass = cls;
        launchExtras = data;
    }

    // Other names callers use for the members above.
    public boolean checkLogin(Activity activity) {
        // A new Preferences is built on each call, so the login state is read fresh from storage.
        return new Preferences(activity).isLoggedIn();
    }

    public Class<?> getActivityClass(String clsName) {
        return loadActivityClass(clsName);
    }

    public Class<?> getRechargeActivity() {
        return getPayActivityClass();
    }

    public Class<?> getVipActivity() {
        return getPackageActivityClass();
    }

    // The letter card is sold on the package screen (as the monthly letter card, MeFragment).
    public Class<?> getBuyCardActivity() {
        return getPayPackageActivityClass();
    }

    public boolean isHuaweiLoginEnabled() {
        return isHuawei();
    }

    public static String getStoragePath() {
        return getCachePath();
    }

    public void clearDirectory(File dir) {
        deleteRecursively(dir);
    }

    public MsService getChatManager() {
        return getMsService();
    }

    public MsService getChatService() {
        return getMsService();
    }

    public Class<?> loadActivityClass(String clsName) {
        Class<?> cls = null;
        try {
            // Short names get the package prefix, e.g. "SigninActivity" becomes
            // "com.meta.chat.SigninActivity". Names already starting with "com.meta.chat" are used
            // unchanged. An unknown class yields null.
            if (!clsName.startsWith("com.meta.chat")) {
                clsName = "com.meta.chat." + clsName;
            }
            cls = Class.forName(clsName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return cls;
    }
}
