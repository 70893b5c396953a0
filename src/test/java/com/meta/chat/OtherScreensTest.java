/*
 * Tests of screens built straight from Robolectric: the older MeActivity and MessageActivity, and
 * VideoSurfaceActivity with MediaPlayer shadowed. The account screens first go through
 * AppHost.atBeach. The video tests register media info or an exception for the path before
 * building the activity, since the outcome is already checked right after setup.
 */
package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.driftbottle.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.model.Conversation;
import com.meta.chat.app.MsApplication;

/**
 * Screens of another version that nothing starts (J14.3, J14.11, J14.12): started directly,
 * as an older build would have started them.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    @Test
    public void theOlderMeScreenShowsTheAccountAndLeadsToTheConversations() throws Exception {
        AppHost.atBeach("1");
        assertEquals(1, AppHost.request("SignIn", "id", 1)[0]);
        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        // The gold count comes from a server reply after setup, so the test waits for the text
        // instead of asserting at once.
        AppHost.waitFor(() -> ((TextView) me.findViewById(R.id.tv_gold)).getText().toString().equals("10"));
        me.findViewById(R.id.lay_talks).performClick();
        MessageActivity talks = AppHost.follow(me, MessageActivity.class).get();
        assertEquals("提问瓶", talks.rightButton.getText().toString());

        // a new avatar: the photo shown (size 45) leaves the cache and is loaded again
        ImageView photo = (ImageView) me.findViewById(R.id.iv_my_photo);
        AppHost.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
        Bitmap old = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // onPhotoUpdated drops the cached avatar, so a reload puts a different Bitmap object in
        // the view. Comparing references is enough to see that.
        me.photoListener.onPhotoUpdated("");
        AppHost.waitFor(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap() != old);
    }

    @Test
    public void theOlderConversationListShowsAReceivedMessage() throws Exception {
        AppHost.atBeach("2");
        // a chat message as the chat server pushes it to the session callback
        MsApplication.getInstance().getMsService().chatListener.onMessage("{'msgtype':0,'taname':'100777','name':'海风',"
                + "'msg':'你好','sendtime':'2026/12/15 20:00:00','sex':'1','tag':{},'options':{}}");
        // idle runs what the listener posted to the main thread, so the conversation is stored
        // before MessageActivity reads its list.
        AppHost.idle();
        MessageActivity talks = Robolectric.buildActivity(MessageActivity.class).setup().get();
        boolean shown = false;
        // Every row is scanned because the order is not asserted; |= keeps shown true once a match
        // is found.
        for (int i = 0; i < talks.messageList.getCount(); i++) {
            shown |= ((Conversation) talks.messageList.getItemAtPosition(i)).getUsername().equals("100777");
        }
        assertTrue(shown);
        assertEquals(View.GONE, talks.findViewById(R.id.msg_nothing_smile).getVisibility());
        assertEquals(View.GONE, talks.findViewById(R.id.msg_header).getVisibility()); // one title bar
        talks.rightButton.performClick();
        assertEquals(AskBottleActivity.class.getName(), shadowOf(talks).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSurfaceVideoPlayerPlaysTheFileAndClosesAtTheEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "clip.mp4");
        // Only the file's existence matters. The shadow player uses the MediaInfo registered for
        // this path: 5000 ms long and ready with no delay.
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent intent = new Intent(app, VideoSurfaceActivity.class).putExtra("dataPath", file.getPath());
        ActivityController<VideoSurfaceActivity> screen = Robolectric.buildActivity(VideoSurfaceActivity.class, intent).setup();
        VideoSurfaceActivity player = screen.get();
        // the system reports the surface once it exists, and again when the app comes back from the background
        SurfaceHolder surface = shadowOf(player.surfaceView).getFakeSurfaceHolder();
        // Robolectric never calls the SurfaceHolder callbacks, so the test calls them. The second
        // surfaceCreated checks that playback survives a destroy and create pair.
        player.surfaceCreated(surface);
        AppHost.idle();
        assertTrue(player.player.isPlaying());
        player.surfaceDestroyed(surface);
        player.surfaceCreated(surface);
        assertTrue(player.player.isPlaying());
        // Completion finishes the screen, and destroy must then release the player, which its
        // shadow shows as END.
        shadowOf(player.player).invokeCompletionListener();
        assertTrue(player.isFinishing());
        screen.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.player).getState());
    }

    @Test
    public void theSurfaceVideoPlayerClosesOnAFileItCannotRead() throws Exception {
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.mp4").getPath();
        // addException makes setDataSource throw for this path, so the file never has to exist.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoSurfaceActivity.class).putExtra("dataPath", path);
        assertTrue(Robolectric.buildActivity(VideoSurfaceActivity.class, intent).setup().get().isFinishing());
    }
}
