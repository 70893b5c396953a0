/*
 * Plays one audio URL at a time through a static MediaPlayer and shows an ongoing notification
 * with a play/pause button. Clients control it through start intents carrying a "MSG" code, and
 * register listeners to hear about play/pause changes. The notification button sends a broadcast
 * that the service's own receiver turns into togglePlayPause. The player, current URL, title and
 * listener list are static, so they outlive a single service instance, and onDestroy resets the
 * player and URL for the next one.
 */
package com.meta.chat.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.driftbottle.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.util.Logger;

public class VoiceService extends Service {

    // common used vars
    public static final String ACTION_PLAY_BUTTON_CLICK = "com.notifications.intent.action.BookPlayButtonClick";
    public static final String EXTRA_BUTTON_ID = "BookPlayButtonId";

    // message keys used by Intent
    public static final int MSG_NONE = 0x0000;
    public static final int MSG_PLAY = 0x0001;
    public static final int MSG_TOGGLE = 0x0002;

    public static final int MSG_STOP = 0x0003;
    public static final int MSG_RESERVED = 0x0004;

    /**
     * Static and replaced with a new instance in onDestroy, so it is never null after class load.
     */
    public static MediaPlayer player = new MediaPlayer();
    /**
     * Set only by the service's own pause and resume; notifyListeners reports playing as the
     * opposite of this flag.
     */
    public boolean paused = false;
    public NotificationManager notificationManager;
    public static String currentUrl;

    public static String currentTitle;

    /**
     * Static, so listeners stay registered across service restarts until removeListener is called.
     */
    public static List<PlaybackStateListener> listeners = new LinkedList<VoiceService.PlaybackStateListener>();

    public Handler handler = new Handler();
    public ButtonReceiver buttonReceiver;

    static public interface PlaybackStateListener {
        public void onPlaybackChanged(boolean playing);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            try {
                String url = intent.getStringExtra("url");
                int msg = intent.getIntExtra("MSG", MSG_NONE);

                // A play request for the URL already loaded is ignored; a new URL resets the
                // player and starts from position 0.
                if (!TextUtils.isEmpty(url) && !url.equals(currentUrl) && msg == MSG_PLAY) {

                    resetPlayer();
                    currentTitle = intent.getStringExtra("tit");
                    currentUrl = url;
                    startPlayback(0);
                } else if (msg == MSG_TOGGLE) {

                    togglePlayPause();
                } else if (msg == MSG_STOP) {

                    // Stop does not clear currentUrl, so a later play request with the same URL
                    // does nothing until onDestroy clears it.
                    resetPlayer();
                }
            } catch (Exception e) {
                Logger.debug("VoiceService", "onStartCommand:" + e.toString());
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

     public static String getCurrentTitle() {
        return currentTitle;
    }

    public static boolean hasCurrentSource() {
        // True from the first play request until onDestroy, even after a stop message.
        return currentUrl != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        registerButtonReceiver();
        showNotification();
    }

    @Override
    public void onDestroy() {

        if (player != null) {
            player.stop();
            player.release();
            player = new MediaPlayer();
            // Clearing the URL lets the next service instance replay the same source.
            currentUrl = null;
        }

        if (buttonReceiver != null)
            unregisterReceiver(buttonReceiver);

        super.onDestroy();
    }

    // Builds and shows the ongoing playback notification
    private void showNotification() {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        RemoteViews view = new RemoteViews(getPackageName(), R.layout.layout_voice_notification);
        view.setTextViewText(R.id.title_music_name, currentTitle);

        // The play button is hidden at API 9 and below; otherwise its icon shows pause while
        // playing and play otherwise.
        if (Build.VERSION.SDK_INT <= 9) {
            view.setViewVisibility(R.id.notifi_btnPlayUrl, View.GONE);
        } else {
            view.setViewVisibility(R.id.notifi_btnPlayUrl, View.VISIBLE);
            if (player.isPlaying()) {
                view.setImageViewResource(R.id.notifi_btnPlayUrl, R.drawable.monologue_pause);
            } else {
                view.setImageViewResource(R.id.notifi_btnPlayUrl, R.drawable.monologue_play);
            }
        }

        Intent intent = new Intent();

        intent.setClass(this, MsApplication.getInstance().getHomeActivityClass());

        intent.putExtra(EXTRA_BUTTON_ID, 0);
        intent.putExtra("to", 3);
        // The text area opens the home activity with EXTRA_BUTTON_ID 0 and "to" set to 3. Its
        // request code differs from the button's broadcast (1), so the two PendingIntents do not
        // replace each other.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        view.setOnClickPendingIntent(R.id.notifi_textbar, contentIntent);

        intent = new Intent(ACTION_PLAY_BUTTON_CLICK);
        intent.putExtra(EXTRA_BUTTON_ID, 1);
        PendingIntent msgIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.notifi_btnPlayUrl, msgIntent);

        // Set Notification content information
        mBuilder.setContent(view)
                .setContentIntent(buildPendingIntent(2))
                .setWhen(System.currentTimeMillis())
                .setTicker("开始播放")
                .setOngoing(true) // 常驻通知栏，除非手动清除
                .setAutoCancel(true) // 点击移除
                .setSmallIcon(R.mipmap.ic_launcher);

        // Send the notification.
        Notification n = mBuilder.build();
        // Assigning rather than OR-ing leaves FLAG_ONGOING_EVENT as the only flag on the built
        // notification.
        n.flags = Notification.FLAG_ONGOING_EVENT; // 设置为一个进行中的通知。

        // A fixed id of 200, so every call replaces the same notification instead of adding
        // another.
        notificationManager.notify(200, n);
    }

    private PendingIntent buildPendingIntent(int flags) {
        Intent intent = new Intent();
        return PendingIntent.getActivity(this, 1, intent, flags);
    }

    public void notifyListeners() {

        // Iterates over a copy, so a listener that removes itself during the callback does not
        // disturb the loop.
        ArrayList<PlaybackStateListener> tmp = new ArrayList<PlaybackStateListener>(listeners);
        Iterator<PlaybackStateListener> it = tmp.iterator();
        while (it.hasNext())
            it.next().onPlaybackChanged(!paused);
    }

    public void startPlayback(int position) {

        try {
            Logger.info("VoiceService", currentUrl);
            // Reset clears any previous source so setDataSource can be called again on the same
            // static player.
            player.reset();
            player.setDataSource(currentUrl);
            player.prepareAsync();
            player.setOnPreparedListener(new PreparedListener(position));
            // Listeners hear that playback started as soon as preparing begins, before onPrepared
            // actually starts the player.
            paused = false;
            notifyListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void togglePlayPause() {

        // If the player is neither playing nor paused by this service, for example still
        // preparing, nothing changes, but the notification and listeners are still refreshed.
        if (player != null && player.isPlaying()) {
            player.pause();
            paused = true;
        } else if (paused) {
            player.start();
            paused = false;
        }
        showNotification();
        notifyListeners();
    }

    public final class PreparedListener implements MediaPlayer.OnPreparedListener {

        public int startPosition;

        public PreparedListener(int position) {
            this.startPosition = position;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            // A position of 0, as passed from onStartCommand, skips the seek.
            if (startPosition > 0) {
                mp.seekTo(startPosition);
            }
            // Rebuilds the notification so its button switches to the pause icon now that playback
            // is running.
            refreshNotification(VoiceService.this);
        }
    }

    public static void addListener(PlaybackStateListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(PlaybackStateListener listener) {
        listeners.remove(listener);
    }

    private void registerButtonReceiver() {
        buttonReceiver = new ButtonReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_PLAY_BUTTON_CLICK);
        registerReceiver(buttonReceiver, intentFilter);
    }

    public class ButtonReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only id 1, the play button, acts; id 0 is accepted and ignored.
            if (intent.getAction().equals(ACTION_PLAY_BUTTON_CLICK)) {
                int id = intent.getIntExtra(EXTRA_BUTTON_ID, 0);

                if (id == 0) {
                } else if (id == 1) {
                    togglePlayPause();
                }
            }
        }
    }

    public static void refreshNotification(VoiceService service) {
        service.showNotification();
    }

    private void resetPlayer() {
        if (player != null) {
            // The player is stopped and put back into preparation with the same source;
            // startPlayback calls reset before loading a new URL.
            player.stop();
            try {
                player.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
