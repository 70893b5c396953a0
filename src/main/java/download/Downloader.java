/*
 * All states share one notification id, so each call replaces the previous notification instead of
 * adding one. start resets the counters and shows an ongoing progress bar. setProgress only
 * records the numbers, while notifyProgress records them and reposts. pause reposts the last
 * numbers as a notification that can be dismissed, finish removes it, and reportFailure swaps it
 * for an auto-cancelling error notice.
 */
package download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The notification of an update download: progress while it runs, paused, gone when finished, and
 * a failure notice that opens the update URL in a browser when tapped.
 */
public class Downloader {

    public static final int NOTIFICATION_ID = 300;
    public static final String CHANNEL_ID = "update";

    public Context context;
    public NotificationManager notificationManager;
    public long downloadedSize;
    /**
     * -1 means the size is unknown, and showProgress then draws an indeterminate bar.
     */
    public long totalSize = -1;

    public Downloader(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; low importance posts without sound, and creating the
        // same channel again has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "更新", NotificationManager.IMPORTANCE_LOW));
        }
    }

    private NotificationCompat.Builder builder(int icon, String text) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setWhen(System.currentTimeMillis());
    }

    private void showProgress(String text, boolean ongoing) {
        NotificationCompat.Builder builder = builder(android.R.drawable.stat_sys_download, text).setOngoing(ongoing);
        if (totalSize > 0) {
            // For example, 3 MB of 12 MB gives 25; the product stays a long until the int cast.
            builder.setProgress(100, (int) (downloadedSize * 100 / totalSize), false);
        } else {
            // A zero maximum with indeterminate set shows a moving bar.
            builder.setProgress(0, 0, true);
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void start() {
        downloadedSize = 0;
        totalSize = -1;
        showProgress("正在下载更新", true);
    }

    /** Records the progress; it is shown by the next notifyProgress. */
    public void setProgress(long downloaded, long total) {
        downloadedSize = downloaded;
        totalSize = total;
    }

    public void notifyProgress(long downloaded, long total) {
        setProgress(downloaded, total);
        showProgress("正在下载更新", true);
    }

    public void pause() {
        // With ongoing false the user can swipe it away; the bar keeps the last recorded progress.
        showProgress("更新下载已暂停", false);
    }

    public void finish() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public void reportFailure(String url) {
        NotificationCompat.Builder builder = builder(android.R.drawable.stat_notify_error, "下载更新失败")
                .setAutoCancel(true);
        // With a null url the notice has no tap action.
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_IMMUTABLE supplies the mutability flag that API 31 and later require on a
            // PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
