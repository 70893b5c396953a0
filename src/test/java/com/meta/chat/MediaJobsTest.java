/*
 * Robolectric tests of the media screens: a picture bottle opened in the full-screen pager, a
 * sharebook bottle played by VoiceService and paused from its notification, a chat video in
 * VideoViewActivity, and the web page reached from the Me tab. Each test reaches its screen
 * through AppHost helpers. Playback is faked with ShadowMediaPlayer and ShadowVideoView, so
 * nothing is decoded. Timing is driven by idling the looper.
 */
package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.driftbottle.app.R;
import com.meta.chat.app.VoiceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

import app.config.ApiConfig;
import app.image.FileCache;
import app.model.ChatMessage;
import app.model.PushMessage;

/** Photo viewer, chat video, background voice book and the in-app web page (J14.1, J14.2, J14.4, J14.5). */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    /** A fished bottle as the server pushes it, opened the way BeachActivity opens a getBottle reply. */
    private static void showBottle(BeachActivity beach, String options) {
        // The push is single-quoted JSON, and options is spliced in raw, so callers pass an object
        // literal. showBottleDetail opens a dialog, which the tests then reach as the latest
        // dialog.
        beach.showBottleDetail(new ChatMessage(new PushMessage("{'msgtype':2,'taname':'admin','name':'系统消息',"
                + "'msg':'听一本书','sendtime':'2026/12/15 20:00:00','sex':'1','tag':{},'options':" + options + "}")));
    }

    @Test
    public void tappingAPictureBottleShowsThePhotoFullScreen() throws Exception {
        BeachActivity beach = AppHost.atBeach("1");
        showBottle(beach, "{'id':'B1','bottletype':'0','utype':'picture','keyid':'share.png'}");
        // The picture in the bottle dialog starts ViewPagerActivity, which AppHost.follow builds
        // from the started intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.rec_img).performClick();
        ViewPagerActivity viewer = AppHost.follow(beach, ViewPagerActivity.class).get();
        assertEquals(1, viewer.pager.getAdapter().getCount());
        // Each page holds the loading ring as child 0 and the image as child 1; the wait and the
        // assertion below rely on that order.
        RelativeLayout page = (RelativeLayout) viewer.pageViews.get(0);
        // the ring goes once the picture has come from the server
        AppHost.waitFor(() -> page.getChildAt(0).getVisibility() == View.GONE);
        assertNotNull(((ImageView) page.getChildAt(1)).getDrawable());
        // A tap on the container closes the viewer.
        viewer.container.performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aSharebookBottlePlaysInTheBackgroundAndTheNotificationButtonPausesIt() throws Exception {
        BeachActivity beach = AppHost.atBeach("2");
        String url = ApiConfig.BASE_URL + "upload/book.mp3";
        // the stream takes 2 s to be ready to play
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 2000));
        showBottle(beach, "{'id':'B2','bottletype':'0','utype':'sharebook','url':'" + url + "','name':'海边的书'}");
        ShadowDialog.getLatestDialog().findViewById(R.id.chatcontent).performClick();
        assertEquals("进入后台播放，(停止或播放)可以在通知栏操作", ShadowToast.getTextOfLatestToast());

        Application app = RuntimeEnvironment.getApplication();
        // The service is built from the very intent the dialog tap queued, as the system would
        // start it.
        ServiceController<VoiceService> service = Robolectric.buildService(VoiceService.class, voiceServiceStart()).create();
        long asked = SystemClock.uptimeMillis();
        service.startCommand(0, 1);
        assertTrue(SystemClock.uptimeMillis() - asked < 2000); // the main thread did not wait for the stream
        // Advancing 2000 ms covers exactly the registered preparation delay, after which the
        // service starts playing.
        AppHost.idleFor(2000);
        assertTrue(VoiceService.player.isPlaying());
        assertEquals("海边的书", VoiceService.getCurrentTitle());

        // The notification is looked up by id 200. Its RemoteViews is inflated into a FrameLayout
        // so the play button can be clicked like an ordinary view.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(200);
        View bar = shown.contentView.apply(app, new FrameLayout(app));
        bar.findViewById(R.id.notifi_btnPlayUrl).performClick();
        AppHost.idle();
        assertFalse(VoiceService.player.isPlaying());

        // another book replaces it, also without the main thread waiting
        String url2 = ApiConfig.BASE_URL + "upload/book2.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url2), new ShadowMediaPlayer.MediaInfo(60000, 2000));
        showBottle(beach, "{'id':'B3','bottletype':'0','utype':'sharebook','url':'" + url2 + "','name':'第二本书'}");
        ShadowDialog.getLatestDialog().findViewById(R.id.chatcontent).performClick();
        asked = SystemClock.uptimeMillis();
        // withIntent swaps in the second book's start intent, so this startCommand carries the new
        // url and title.
        service.withIntent(voiceServiceStart()).startCommand(0, 2);
        assertTrue(SystemClock.uptimeMillis() - asked < 2000);
        AppHost.idleFor(2000);
        assertTrue(VoiceService.player.isPlaying());
        assertEquals("第二本书", VoiceService.getCurrentTitle());

        // the system stops the service in the background; the next tap on the book plays it again
        service.destroy();
        ShadowDialog.getLatestDialog().findViewById(R.id.chatcontent).performClick();
        // A new controller takes the intent queued by this latest tap. Playing again shows that
        // the service does not depend on state from the destroyed instance.
        Robolectric.buildService(VoiceService.class, voiceServiceStart()).create().startCommand(0, 3);
        AppHost.idleFor(2000);
        assertTrue(VoiceService.player.isPlaying());
    }

    /** The last start of VoiceService that the app asked for. */
    private static Intent voiceServiceStart() {
        Intent start;
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(VoiceService.class.getName()));
        return start;
    }

    @Test
    public void aChatVideoPlaysAndATapPausesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ChatAdapter opens the player on the downloaded file in the file cache
        File file = new File(FileCache.getInstance(app).getDirPath() + "/" + "clip.mp4");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        Intent intent = new Intent(app, VideoViewActivity.class).putExtra("dataPath", file.getPath());
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf(player.videoView);
        assertEquals(file.getAbsolutePath(), video.getVideoPath());
        // 3723000 ms is 3600 + 120 + 3 seconds, which the label must show as 01:02:03.
        video.setDuration(3723000);
        // Robolectric never prepares the video itself, so the test calls the activity's listener,
        // which starts playback.
        video.getOnPreparedListener().onPrepared(null);
        assertTrue(player.videoView.isPlaying());
        // on a phone set to China time the clip's length reads as a length, not as a time of day
        TimeZone zone = TimeZone.getDefault();
        // Shanghai is UTC+8. A formatter that treats 3723000 ms as a time of day there would print
        // 09:02:03 instead of 01:02:03.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // idle runs the posted update that fills timeView. The finally block restores the zone
            // so a failed assertion does not carry it into later tests.
            AppHost.idle();
            assertEquals("00:00/01:02:03", player.timeView.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(View.GONE, player.playButton.getVisibility());
        long now = SystemClock.uptimeMillis();
        // A down and an up 80 ms apart at one point make a tap, which pauses the video and brings
        // back the play button.
        player.videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        player.videoView.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(player.videoView.isPlaying());
        assertEquals(View.VISIBLE, player.playButton.getVisibility());
    }

    @Test
    public void theOfficialAccountLinkOnMeOpensTheWebPage() throws Exception {
        BeachActivity beach = AppHost.atBeach("1");
        beach.findViewById(R.id.view_icon_msg).performClick();
        MainActivity main = AppHost.follow(beach, MainActivity.class).get();
        // The tab is chosen by tag, and the looper is idled so the Me fragment is attached before
        // the lookup.
        main.tabHost.setCurrentTabByTag(MainActivity.TAB_ME);
        AppHost.idle();
        MeFragment me = (MeFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_ME);
        me.rootView.findViewById(R.id.tv_gzh).performClick();
        WebActivity web = AppHost.follow(main, WebActivity.class).get();
        assertEquals(ApiConfig.SHARE_URL, shadowOf(web.webView).getLastLoadedUrl());
        assertTrue(web.webView.getSettings().getJavaScriptEnabled());
        // back walks the page history before it leaves the screen
        shadowOf(web.webView).pushEntryToHistory(ApiConfig.SHARE_URL);
        shadowOf(web.webView).pushEntryToHistory(ApiConfig.WEB_ROOT + "user.html");
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
        assertFalse(web.isFinishing());
    }
}
