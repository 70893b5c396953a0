package com.meta.chat;

import static com.meta.chat.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;
import com.meta.chat.app.MsService;
import com.meta.chat.app.VoiceService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.image.FileCache;
import app.image.VoiceLoader;
import app.model.Conversation;
import app.model.UserProfile;
import app.image.Preferences;
import app.model.ChatMessage;
import app.model.MessageType;
import app.model.PushMessage;
import app.widget.RedPackOpenDialog;
import app.widget.SendRedPackDialog;
import app.widget.VoiceRecordPopup;
import com.meta.chat.view.CustomEditText;
import com.meta.chat.view.FaceView;
import com.meta.chat.view.SeekbarView;
import com.meta.chat.view.floating.FloatingActionMenu;
import chat.ChatListener;
import chat.ChatSession;
import emoji.FaceData;

/** Chat and messages (jobs J10.x): two users, the app's account A and a second chat session B. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Every session opened by peer(); closePeers destroys them after each test so no connection
     * outlives it.
     */
    private final List<ChatSession> peers = new ArrayList<ChatSession>();
    /**
     * Controller of the last chat built by chatWith, kept so a test can pause, stop and destroy
     * that screen.
     */
    private ActivityController<ChatActivity> chatScreen;

    /** A second account with its own chat session (the app's chat.ChatSession); what it receives goes to got. */
    private ChatSession peer(final List<String> got) throws Exception {
        AppHost.startStandIns();
        // Registering makes B the signed-in account, so getUid on the next line is B's uid. Later
        // atBeach("385") makes A the signed-in one.
        AppHost.register("384");
        ChatSession s = new ChatSession(new Handler(Looper.getMainLooper()), ChatApi.getInstance().getUid());
        // Only incoming messages matter: each raw message is appended to got, and tests read it
        // back with PushMessage. Callers pass a synchronized list because tests poll it while
        // messages arrive.
        s.setListener(new ChatListener() {
            @Override
            public void onMessage(String message) {
                got.add(message);
            }

            @Override
            public void onReady() {
            }

            @Override
            public void onError() {
            }
        }, false);
        peers.add(s);
        return s;
    }

    /** The signed-in account uploads a file (21 picture, 22 voice) as the app does; returns its key. */
    private static String upload(int type, byte[] body) throws Exception {
        // Slot 0 holds the status and slot 1 the reply data. The callback writes the data first,
        // so the poll, which only looks at slot 0, never sees a status without its data.
        final Object[] reply = new Object[2];
        ApiRequest r = new ApiRequest(RuntimeEnvironment.getApplication(), (status, data, tag) -> {
            reply[1] = data;
            reply[0] = status;
        }, "upload");
        r.setStream(new ByteArrayInputStream(body));
        r.put("type", type);
        ChatApi.getInstance().dispatch(r);
        AppHost.waitFor(() -> reply[0] != null);
        // Status 1 means the upload went through; the reply data is the key the file is served
        // under.
        assertEquals(1, reply[0]);
        return reply[1].toString();
    }

    private static byte[] png() throws Exception {
        // Takes the first PNG seeded in the app data's files folder; if there is none, seeds is
        // empty or null and the call throws.
        File[] seeds = new File(AppHost.dataDir(), "files").listFiles((dir, name) -> name.endsWith(".png"));
        return Files.readAllBytes(seeds[0].toPath());
    }

    private static MsService service() {
        return MsApplication.getInstance().getMsService();
    }

    private static String me() {
        // Uid of the account currently stored as signed in, which is A once atBeach or chatWith
        // has run.
        return new Preferences(RuntimeEnvironment.getApplication()).getUid();
    }

    @After
    public void closePeers() {
        for (ChatSession s : peers) {
            // Destroying B's sessions after each test keeps one test's connections from reaching
            // the next.
            s.destroy();
        }
    }

    /** A screen-on broadcast while the chat connection is still being made opens no second session. */
    @Test
    public void aBroadcastWhileConnectingOpensNoSecondSession() throws Exception {
        AppHost.atBeach("385");
        MsService service = MsApplication.getInstance().getMsService();
        // While the test holds the service's lock, a connection that has opened its session cannot
        // hand it over. Every open connection therefore stays visible in sessionsOpened while the
        // broadcast is handled.
        synchronized (service) { // an opened session is taken over by the service only after this block
            service.login(me());
            service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            AppHost.waitFor(() -> sessionsOpened() > 0);
            // Gives a second connection, if the broadcast started one, a second to open its
            // session before counting.
            Thread.sleep(1000);
            assertEquals(1, sessionsOpened());
        }
    }

    /** Connections of MsService that opened their session and wait to hand it over. */
    private static int sessionsOpened() {
        int n = 0;
        // Counts live threads whose top frame is startSession. For example, one connection waiting
        // to hand over gives 1, and a duplicate started by the broadcast would give 2.
        for (StackTraceElement[] frames : Thread.getAllStackTraces().values()) {
            if (frames.length > 0 && frames[0].getMethodName().equals("startSession")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aMessageFromAnotherUserIsStoredAndTippedOnTheBeachAndOpensTheChat() throws Exception {
        ChatSession b = peer(Collections.synchronizedList(new ArrayList<String>()));
        BeachActivity beach = AppHost.atBeach("385");
        // A must be connected before B sends, or the tip and stored message this test waits for
        // would have nothing to come from.
        AppHost.waitFor(() -> service().isRunning());

        b.session.Send(me(), "你好，在吗");
        AppHost.waitFor(() -> beach.findViewById(R.id.msgTip).getVisibility() == View.VISIBLE);
        // Bounding the list by Long.MAX_VALUE reads the latest messages, up to 20, of the
        // conversation with B.
        List<ChatMessage> stored = MsApplication.getInstance().getLocalStore().listBeforeByUsername(Long.MAX_VALUE, 20, b.account);
        assertEquals(1, stored.size());
        assertEquals("你好，在吗", stored.get(0).getContent());
        // The one unread message shows as "1" on the beach's message icon.
        assertEquals(1, MsApplication.getInstance().getLocalStore().getUnreadCount());
        assertEquals("1", ((TextView) beach.findViewById(R.id.tv_icon_msg)).getText().toString());

        TextView tip = beach.findViewById(R.id.msgView);
        assertEquals("用户" + b.account + "发了私信", tip.getText().toString());
        tip.performClick();
        ChatActivity chat = AppHost.follow(beach, ChatActivity.class).get();
        assertEquals(b.account, chat.user);
        assertEquals("你好，在吗", chat.messages.get(chat.messages.size() - 1).getContent());
        // Opening the chat marks B's message read, so the unread count drops back to 0.
        assertEquals(0, MsApplication.getInstance().getLocalStore().getUnreadCount());
    }

    /** A at the beach with the chat up, and a chat screen opened on B. */
    private ChatActivity chatWith(String user) throws Exception {
        AppHost.atBeach("385");
        AppHost.waitFor(() -> service().isRunning());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("name", "B");
        // setup() runs the screen through create, start and resume; the controller is kept for
        // tests that later close it.
        chatScreen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        return chatScreen.get();
    }

    private static ChatMessage last(ChatActivity chat) {
        // Throws on an empty list, which is why the waits check isEmpty before calling it.
        return chat.messages.get(chat.messages.size() - 1);
    }

    private static void type(ChatActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.textbox)).setText(text);
    }

    @Test
    public void aTypedTextIsSentToThePeerAndShownAsSent() throws Exception {
        List<String> got = Collections.synchronizedList(new ArrayList<String>());
        ChatSession b = peer(got);
        ChatActivity chat = chatWith(b.account);
        // an empty box offers "more" instead of send
        assertEquals(View.GONE, chat.findViewById(R.id.send).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.sendmore).getVisibility());

        type(chat, "晚上好");
        chat.findViewById(R.id.send).performClick();
        AppHost.waitFor(() -> !got.isEmpty());
        // B receives a push message naming A as the sender.
        PushMessage note = new PushMessage(got.get(0));
        assertEquals("晚上好", note.getMsg());
        assertEquals(me(), note.getTaName());
        AppHost.waitFor(() -> !chat.messages.isEmpty() && "晚上好".equals(last(chat).getContent()));
        // Direction 1 is what a sent message carries once it has gone out.
        assertEquals(1, last(chat).getDirection());
        // The sent message is also stored locally under B's conversation.
        assertEquals(1, MsApplication.getInstance().getLocalStore().listBeforeByUsername(Long.MAX_VALUE, 20, b.account).size());
    }

    @Test
    public void aMessageThatFailedIsResentWithTheResendIcon() throws Exception {
        List<String> got = Collections.synchronizedList(new ArrayList<String>());
        ChatSession b = peer(got);
        ChatActivity chat = chatWith(b.account);
        // With the service disconnected, the send fails and the message is kept with direction 2
        // and a resend icon.
        service().disconnect();
        type(chat, "掉线了吗");
        chat.findViewById(R.id.send).performClick();
        AppHost.waitFor(() -> !chat.messages.isEmpty() && "掉线了吗".equals(last(chat).getContent()));
        assertEquals(2, last(chat).getDirection());
        // A fresh row for the last message shows its resend icon; the row is kept to click and
        // rebind later.
        View row = chat.adapter.getView(chat.messages.size() - 1, null, chat.listView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.reSend).getVisibility());

        // The resend only goes through once the service is connected and running again.
        service().connect(me());
        AppHost.waitFor(() -> service().isRunning());
        row.findViewById(R.id.reSend).performClick();
        AppHost.waitFor(() -> !got.isEmpty());
        assertEquals("掉线了吗", new PushMessage(got.get(0)).getMsg());
        AppHost.waitFor(() -> last(chat).getDirection() == 1);
        assertEquals("掉线了吗", last(chat).getContent());
        // the row that showed the failed copy, bound to the sent one, offers no resend
        assertEquals(View.GONE, chat.adapter.getView(chat.messages.size() - 1, row, chat.listView).findViewById(R.id.reSend).getVisibility());
        // the resent copy took the failed one's place: once, as sent, also in the chat opened again
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup().get();
        List<ChatMessage> shown = new ArrayList<ChatMessage>(again.messages);
        shown.removeIf(m -> !"掉线了吗".equals(m.getContent()));
        assertEquals(1, shown.size());
        assertEquals(1, shown.get(0).getDirection());
    }

    @Test
    public void facesPickedFromThePanelGoIntoTheTextBox() throws Exception {
        List<String> got = Collections.synchronizedList(new ArrayList<String>());
        ChatSession b = peer(got);
        ChatActivity chat = chatWith(b.account);
        chat.findViewById(R.id.face).performClick();
        View panel = chat.findViewById(R.id.faceView);
        assertEquals(View.VISIBLE, panel.getVisibility());
        FaceView faces = (FaceView) panel; // on the first launch the recent faces hold the first face
        // On first use the recent-faces list is seeded with the first face of page 1.
        assertEquals(FaceData.pageFaceIds[1][0], faces.historyFaces.get(0).intValue());
        panel.findViewById(R.id.face_tab1).performClick();
        // Lets the work posted by the tab switch run before face_00 is looked up.
        AppHost.idle();
        View face = panel.findViewById(R.id.face_00);
        face.performClick();
        CustomEditText box = (CustomEditText) chat.findViewById(R.id.textbox);
        // The box text is the assertion message, so a failure shows what was inserted.
        assertTrue(box.getTxt(), box.getTxt().length() > 0);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.send).getVisibility());
        chat.findViewById(R.id.send).performClick();
        AppHost.waitFor(() -> !got.isEmpty());
        assertTrue(new PushMessage(got.get(0)).getMsg().length() > 0);

        // a face picked is kept as the most recent one for the next chat
        faces.pages[1].findViewById(R.id.face_01).performClick();
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup().get();
        again.findViewById(R.id.face).performClick();
        FaceView next = (FaceView) again.findViewById(R.id.faceView);
        next.findViewById(R.id.face_tab0).performClick();
        AppHost.idle();
        // The tag of the first recent face is the id of the face picked last.
        assertEquals(FaceData.pageFaceIds[1][1], next.pages[0].findViewById(R.id.face_00).getTag());
    }

    @Test
    public void aShakeVibratesTheReceiverAndSendingOneAsksForVip() throws Exception {
        ChatSession b = peer(Collections.synchronizedList(new ArrayList<String>()));
        ChatActivity chat = chatWith(b.account);
        b.session.Send(me(), "振动了一下！");
        AppHost.waitFor(() -> !chat.messages.isEmpty());
        // A received shake is stored with direction 4 and vibrates the device for 1000 ms.
        assertEquals(4, last(chat).getDirection());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());

        // the account holds no VIP: the shake button offers the VIP packages and sends nothing
        chat.findViewById(R.id.vibration).performClick();
        // Without VIP, the shake button only opens the VIP prompt; its positive button leads to
        // the VIP package screen.
        AlertDialog vip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("开通VIP可使用更多高级功能哦！", shadowOf(vip).getMessage().toString());
        vip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        AppHost.follow(chat, PayPackageActivity.class);
        assertEquals(1, chat.messages.size() - 1);
    }

    @Test
    public void aMessageInTheBackgroundPostsANotificationUnlessSwitchedOff() throws Exception {
        // B never uploaded a photo: the stand-in serves its plain avatar
        ChatSession b = peer(Collections.synchronizedList(new ArrayList<String>()));
        AppHost.atBeach("385");
        AppHost.waitFor(() -> service().isRunning());
        Context app = RuntimeEnvironment.getApplication();
        // An empty list of running processes makes the app look as if it is not in the foreground,
        // so incoming messages may post a notification.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // With tip_newmsg set to 1, notifications are off.
        new Preferences(app).putInt("tip_newmsg", 1);
        b.session.Send(me(), "第一条");
        AppHost.waitFor(() -> MsApplication.getInstance().getLocalStore().getUnreadCount() == 1);
        // Advances two seconds of scheduled work so that any delayed notification would have
        // posted before the count is checked.
        AppHost.idleFor(2000);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // With tip_newmsg set to 0, they are on again.
        new Preferences(app).putInt("tip_newmsg", 0);
        b.session.Send(me(), "第二条");
        AppHost.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("用户" + b.account + "发了私信", shadowOf(n).getContentText().toString());

        // tapping it opens the home screen, which passes on to the chat with B
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The notification's saved intent opens the beach first, which forwards to the main screen
        // and then to the chat with B.
        BeachActivity home = Robolectric.buildActivity(BeachActivity.class, tap).setup().get();
        MainActivity main = AppHost.follow(home, MainActivity.class).get();
        assertEquals(b.account, AppHost.follow(main, ChatActivity.class).get().user);
    }

    @Test
    public void aVisitIsRecordedAndItsTipOpensTheVisitorsProfile() throws Exception {
        ChatSession b = peer(Collections.synchronizedList(new ArrayList<String>()));
        BeachActivity beach = AppHost.atBeach("385");
        AppHost.waitFor(() -> service().isRunning());
        // "#visit" is handled as a visit, not as a chat message.
        b.session.Send(me(), "#visit");
        TextView tip = beach.findViewById(R.id.msgView);
        AppHost.waitFor(() -> beach.findViewById(R.id.msgTip).getVisibility() == View.VISIBLE);
        assertEquals("用户" + b.account + "正在看你", tip.getText().toString());
        // The visit is recorded for B with one unread visit.
        assertEquals(1, MsApplication.getInstance().getLocalStore().visitDao.findVisit(b.account).getUnreadCount());
        tip.performClick();
        // Tapping the tip opens B's profile, with B's uid under "user".
        assertEquals(b.account, AppHost.follow(beach, TaProfileActivity.class).getIntent().getStringExtra("user"));
    }

    @Test
    public void theMessageTabTipsAMessageListsTheConversationOpensItAndDeletesIt() throws Exception {
        ChatSession b = peer(Collections.synchronizedList(new ArrayList<String>()));
        BeachActivity beach = AppHost.atBeach("385");
        AppHost.waitFor(() -> service().isRunning());
        beach.findViewById(R.id.view_icon_msg).performClick();
        MainActivity main = AppHost.follow(beach, MainActivity.class).get();
        ListView list = (ListView) main.findViewById(R.id.taList);
        // the online-service row ("admin") is always listed
        assertEquals(1, list.getAdapter().getCount());

        b.session.Send(me(), "看消息页");
        AppHost.waitFor(() -> main.findViewById(R.id.msgTip).getVisibility() == View.VISIBLE);
        assertEquals("用户" + b.account + "发了私信", ((TextView) main.findViewById(R.id.msgView)).getText().toString());
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2);
        // The order of the admin row and B's row is not fixed, so B's row is found first.
        int row = b.account.equals(((Conversation) list.getAdapter().getItem(0)).getUsername()) ? 0 : 1;

        // Clicking with a built row passes a real view to the item listener.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        ChatActivity chat = AppHost.follow(main, ChatActivity.class).get();
        assertEquals(b.account, chat.user);
        assertEquals("看消息页", last(chat).getContent());
        // read: the tab's and the beach's badges clear
        AppHost.idle();
        // Reading the conversation hides both the message tab badge and the beach's label.
        assertEquals(View.INVISIBLE, main.messageBadge.getVisibility());
        assertEquals(View.INVISIBLE, beach.msgLabel.getVisibility());

        // long press: 删除对话 removes this one, 删除全部 the rest (the admin row stays listed)
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        assertEquals(1, list.getAdapter().getCount());
        // Deleting the conversation also deletes its stored messages.
        assertEquals(0, MsApplication.getInstance().getLocalStore().listBeforeByUsername(Long.MAX_VALUE, 20, b.account).size());
        b.session.Send(me(), "又来了");
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Deleting all is pressed on row 0, and the admin row is still the one listed afterwards.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("admin", ((Conversation) list.getAdapter().getItem(0)).getUsername());
    }

    @Test
    public void onlineServiceOpensAChatWithAdminThatTheServerReceives() throws Exception {
        AppHost.atBeach("385");
        AppHost.waitFor(() -> service().isRunning());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The online-service entry opens a chat with the user "admin".
        settings.findViewById(R.id.onlineService).performClick();
        ChatActivity chat = AppHost.follow(settings, ChatActivity.class).get();
        assertEquals("admin", chat.user);
        type(chat, "客服你好");
        chat.findViewById(R.id.send).performClick();
        // The message only counts once it reaches direction 1, sent.
        AppHost.waitFor(() -> !chat.messages.isEmpty() && last(chat).getDirection() == 1);
        assertEquals("客服你好", last(chat).getContent());
    }

    @Test
    public void mediaNeedVipAndNothingIsUploadedWithoutIt() throws Exception {
        ChatSession b = peer(Collections.synchronizedList(new ArrayList<String>()));
        ChatActivity chat = chatWith(b.account);
        chat.findViewById(R.id.btn_append_atta).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        // The picker is answered with a small temporary PNG; a non-VIP gets the VIP prompt and the
        // pending type stays Other_type.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AlertDialog vip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("开通VIP可使用更多高级功能哦！", shadowOf(vip).getMessage().toString());
        assertEquals(MessageType.Other_type, chat.sendExtraView.pendingType);

        // a recorded video from the camera screen is refused the same way
        ShadowAlertDialog.reset();
        // The video result is fed straight to handleActivityResult, the same way the camera
        // screen's result would arrive.
        chat.sendExtraView.handleActivityResult(12, Activity.RESULT_OK, new Intent()
                .putExtra("videoUrl", photo.getPath()).putExtra("duration", "3").putExtra("firstFrame", photo.getPath()));
        assertEquals("开通VIP可使用更多高级功能哦！",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(chat.messages.isEmpty());
    }

    @Test
    public void aRedPacketNeedsMoreThanTenCoinsAndABalance() throws Exception {
        ChatSession b = peer(Collections.synchronizedList(new ArrayList<String>()));
        ChatActivity chat = chatWith(b.account);
        chat.findViewById(R.id.redpack).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof SendRedPackDialog);
        ((EditText) d.findViewById(R.id.et_amount)).setText("10");
        d.findViewById(R.id.btn_ok).performClick();
        // An amount of 10 is refused; the amount must be an integer above 10.
        assertEquals("金额必须大于10的整数", ShadowToast.getTextOfLatestToast());

        // a new account holds no coins: the stand-in answers 3
        ((EditText) d.findViewById(R.id.et_amount)).setText("20");
        d.findViewById(R.id.btn_ok).performClick();
        // An amount of 20 passes the check, but the empty balance is refused and the pay screen
        // opens.
        AppHost.waitFor(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
        AppHost.follow(chat, PayActivity.class);
        assertTrue(chat.messages.isEmpty());
    }

    @Test
    public void aReceivedPictureOpensAndAReceivedVoicePlays() throws Exception {
        ChatSession b = peer(Collections.synchronizedList(new ArrayList<String>()));
        // Both uploads run while B is still signed in, before chatWith signs in A, so B owns the
        // keys.
        String picture = upload(21, png());
        String voice = upload(22, "#!AMR\n voice".getBytes("UTF-8"));
        ChatActivity chat = chatWith(b.account);
        b.session.Send(me(), "<u opt=utype::picture;keyid::" + picture + "></u>");
        b.session.Send(me(), "<u opt=utype::audio;keyid::" + voice + "></u>");
        // The picture and the voice land at positions 1 and 2 of the chat's list.
        AppHost.waitFor(() -> chat.messages.size() == 3);

        chat.adapter.getView(1, null, chat.listView).findViewById(R.id.rec_img).performClick();
        Intent viewer = AppHost.follow(chat, ViewPagerActivity.class).getIntent();
        // The viewer's "alum" extra carries the picture's key.
        assertTrue(viewer.getStringExtra("alum"), viewer.getStringExtra("alum").contains(picture));

        // Path the voice is cached at. Registering 2000 ms of media for that path lets the shadow
        // player prepare and play the file once it is downloaded.
        String file = FileCache.getInstance(chat).getDirPath() + "/" + VoiceLoader.getFileName(UserProfile.buildVoiceUrl(voice));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(2000, 0));
        chat.adapter.getView(2, null, chat.listView).findViewById(R.id.rec_audio).performClick();
        AppHost.waitFor(() -> chat.adapter.player != null && chat.adapter.player.isPlaying());
        assertTrue(new File(file).length() > 0);
        // leaving the chat lets the player go
        MediaPlayer played = chat.adapter.player.player;
        // Closing the screen releases the adapter's player, which the shadow reports as END.
        chatScreen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
    }

    @Test
    public void holdingTheMicForAMomentIsTooShortAndALongerRecordingAsksForVip() throws Exception {
        ChatSession b = peer(Collections.synchronizedList(new ArrayList<String>()));
        ChatActivity chat = chatWith(b.account);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View mic = chat.findViewById(R.id.text_mic);
        // Drives the mic's touch listener directly with synthetic down and up events, since no
        // real touch reaches it.
        chat.sendExtraView.touchListener.onTouch(mic, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppHost.idle();
        chat.sendExtraView.touchListener.onTouch(mic, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppHost.idle();
        // A press released at once is refused as too short.
        assertEquals("时间太短！", ShadowToast.getTextOfLatestToast());

        chat.sendExtraView.touchListener.onTouch(mic, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(1500); // the popup times the recording by the wall clock
        AppHost.idle();
        chat.sendExtraView.touchListener.onTouch(mic, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppHost.idle();
        assertEquals("开通VIP可使用更多高级功能哦！",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(chat.messages.isEmpty());
    }

    @Test
    public void aClosedChatsPlayerBarLetsGoOfTheVoiceService() throws Exception {
        ChatSession b = peer(Collections.synchronizedList(new ArrayList<String>()));
        SeekbarView bar = chatWith(b.account).seekbarView;
        // The player bar is registered with the voice service while the chat is open.
        assertTrue(VoiceService.listeners.contains(bar));
        chatScreen.pause().stop().destroy();
        assertTrue(!VoiceService.listeners.contains(bar));
        // Scheduling on a cancelled Timer throws IllegalStateException, so reaching the catch is
        // the expected outcome.
        try {
            bar.progressTimer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            throw new AssertionError("the closed chat's progress timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void aGiftFromTheChatMenuIsBoughtSentAndAnnouncedAndAThemeWithoutCoinsOpensPay() throws Exception {
        List<String> got = Collections.synchronizedList(new ArrayList<String>());
        ChatSession b = peer(got);
        ChatActivity chat = chatWith(b.account);
        // Element 0 of the sign-in reply is the status, 1 on success.
        assertEquals(1, AppHost.request("SignIn")[0]); // the daily sign-in earns the 10 coins a rose costs

        FloatingActionMenu menu = (FloatingActionMenu) chat.findViewById(R.id.floating_actions_menu);
        menu.mainButton.performClick();
        // Child 3 of the expanded menu is the entry that opens the gift grid.
        menu.itemsLayout.getChildAt(3).performClick();
        Dialog gifts = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) gifts.findViewById(R.id.goodsList);
        AppHost.waitFor(() -> grid.getAdapter().getCount() > 0);
        grid.performItemClick(null, 0, 0);
        // A new dialog, the purchase confirmation, replaces the gift grid once a gift is picked.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != gifts);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确认购买玫瑰并送给B", ((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
        // dialog_left2 confirms the purchase.
        confirm.findViewById(R.id.dialog_left2).performClick();
        AppHost.waitFor(() -> !got.isEmpty());
        assertEquals("我送了你1个\"玫瑰\"", new PushMessage(got.get(0)).getMsg());
        AppHost.waitFor(() -> !chat.messages.isEmpty());
        assertEquals("我送了你1个\"玫瑰\"", last(chat).getContent());

        // a chat theme costs 50 coins; the balance is spent: the pay screen opens
        chat.findViewById(R.id.bg_theme).performClick();
        Dialog themes = ShadowDialog.getLatestDialog();
        GridView themeGrid = (GridView) themes.findViewById(R.id.goodsList);
        AppHost.waitFor(() -> themeGrid.getAdapter().getCount() > 0);
        themeGrid.performItemClick(null, 0, 0);
        // The pay screen is followed only once the chat has started it.
        AppHost.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        AppHost.follow(chat, PayActivity.class);
    }

    @Test
    public void aReceivedRedPacketTheServerNeverIssuedFailsToOpen() throws Exception {
        ChatSession b = peer(Collections.synchronizedList(new ArrayList<String>()));
        ChatActivity chat = chatWith(b.account);
        // B holds no coins, so the stand-in never issued this packet: opening it is refused
        b.session.Send(me(), "<u opt=utype::redpack;redpackobj::{\"id\":\"999999\",\"amount\":\"20\",\"state\":\"0\","
                + "\"name\":\"B\",\"title\":\"恭喜发财\",\"username\":\"" + b.account + "\"}></u>");
        AppHost.waitFor(() -> chat.messages.size() == 2);
        View row = chat.adapter.getView(1, null, chat.listView);
        assertEquals("恭喜发财", ((TextView) row.findViewById(R.id.rec_redpack_title)).getText().toString());
        row.findViewById(R.id.rec_redpack_layout).performClick();
        Dialog open = ShadowDialog.getLatestDialog();
        assertTrue(open instanceof RedPackOpenDialog);
        TextView amount = (TextView) open.findViewById(R.id.tv_amount);
        amount.performClick();
        // The amount label is replaced with the failure text once the server refuses the claim.
        AppHost.waitFor(() -> "红包领取失败".equals(amount.getText().toString()));
    }

    /** An admin notice of a paid package, as the chat server pushes it, is what makes the account VIP. */
    @Test
    public void anAdminNoticeOfAPaidPackageMakesTheAccountVipAndOpensTheGate() throws Exception {
        BeachActivity beach = AppHost.atBeach("384");
        Preferences prefs = new Preferences(beach);
        assertTrue(!prefs.getUser().isVip());
        assertTrue(!MsApplication.getInstance().checkVipAccess(beach));
        // Pushes the admin notice of a paid package; after it the stored user is VIP and the VIP
        // check passes.
        AppHost.paidVip();
        assertTrue(prefs.getUser().isVip());
        assertTrue(MsApplication.getInstance().checkVipAccess(beach));
    }

    /** Waits for B's next message, checks it names a media of the given kind, and returns the bytes its key serves. */
    private static byte[] received(List<String> got, int index, String utype) throws Exception {
        AppHost.waitFor(() -> got.size() > index);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<u opt=utype::" + utype + ";keyid::(\\w+)></u>")
                .matcher(new PushMessage(got.get(index)).getMsg());
        assertTrue(got.get(index), m.matches());
        return fetch(m.group(1));
    }

    /** What the stand-in serves for an uploaded key. */
    private static byte[] fetch(String key) throws Exception {
        try (java.io.InputStream in = new java.net.URL(app.config.ApiConfig.IMAGE_URL + "?key=" + key).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int c; (c = in.read()) >= 0; ) {
                out.write(c);
            }
            return out.toByteArray();
        }
    }

    /** A microphone that another app holds at the first press, and that has heard nothing when the second press ends. */
    @Implements(MediaRecorder.class)
    public static class BusyThenSilentMicrophone extends ShadowMediaRecorder {
        /**
         * Counts start calls across all recorders; it is static, so the test resets it before use.
         */
        static int starts;
        static BusyThenSilentMicrophone last;

        @Implementation
        protected void start() {
            last = this;
            // The first start throws, as a microphone held elsewhere would; later starts go
            // through.
            if (++starts == 1) {
                throw new RuntimeException("start failed.");
            }
            super.start();
        }

        @Implementation
        protected void stop() {
            // When starts is 2, the second press's stop throws, as if nothing was heard.
            if (starts == 2) {
                throw new RuntimeException("stop failed.");
            }
            super.stop();
        }
    }

    @Test
    @Config(shadows = BusyThenSilentMicrophone.class)
    public void aMicrophoneThatFailsIsLetGoAndTheNextPressRecordsAgain() throws Exception {
        BusyThenSilentMicrophone.starts = 0;
        ChatSession b = peer(Collections.synchronizedList(new ArrayList<String>()));
        ChatActivity chat = chatWith(b.account);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View mic = chat.findViewById(R.id.text_mic);
        chat.sendExtraView.touchListener.onTouch(mic, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // After the failed start, the error toast shows, the recorder is released and no amplitude
        // updates are left queued.
        assertEquals("录音时遇到错误", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, BusyThenSilentMicrophone.last.getState());
        assertFalse(chat.sendExtraView.micPopup.handler.hasMessages(VoiceRecordPopup.MSG_UPDATE_AMPLITUDE));
        // Releasing the first press must not leave the popup stuck, or the next press could not
        // record.
        chat.sendExtraView.touchListener.onTouch(mic, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        // the next press records; let go at once, its stop fails and the recorder is still let go
        chat.sendExtraView.touchListener.onTouch(mic, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppHost.idle();
        chat.sendExtraView.touchListener.onTouch(mic, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppHost.idle();
        assertEquals("时间太短！", ShadowToast.getTextOfLatestToast());
        // Even with stop failing, the second recorder ends released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, BusyThenSilentMicrophone.last.getState());
    }

    @Test
    public void aVipSendsAPictureAndAVoiceThatThePeerCanFetch() throws Exception {
        List<String> got = Collections.synchronizedList(new ArrayList<String>());
        ChatSession b = peer(got);
        ChatActivity chat = chatWith(b.account);
        AppHost.paidVip();
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), png());
        pick(chat, Uri.fromFile(photo));
        assertTrue(java.util.Arrays.equals(png(), received(got, 0, "picture")));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View mic = chat.findViewById(R.id.text_mic);
        chat.sendExtraView.touchListener.onTouch(mic, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        byte[] voice = "#!AMR\n spoken".getBytes("UTF-8");
        // The shadow recorder writes nothing, so the test writes the voice bytes into the popup's
        // file while it records.
        Files.write(new File(chat.sendExtraView.micPopup.filePath).toPath(), voice); // what the microphone records
        // Held long enough to pass the too-short check, which uses the wall clock.
        Thread.sleep(1500);
        chat.sendExtraView.touchListener.onTouch(mic, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Message 1 of B's is the audio; its key serves exactly the bytes written.
        assertTrue(java.util.Arrays.equals(voice, received(got, 1, "audio")));
        AppHost.waitFor(() -> last(chat).getContent().contains("utype::audio") && last(chat).getDirection() == 1);
    }

    /** A gallery app's provider that lists its pictures without a file path (no _data column). */
    public static class GalleryProvider extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Answers every query with one row holding only a display name, so no file path can be
         * read from it.
         */
        public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] {"_display_name"});
            c.addRow(new Object[] {"photo.png"});
            return c;
        }
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** Taps the picture button and answers the picker with the given picture. */
    private static void pick(ChatActivity chat, Uri picture) {
        chat.findViewById(R.id.btn_append_atta).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }

    @Test
    public void aPictureTheServerRefusesOrThatHasNoFileIsReportedAndOneFromDownloadsIsSent() throws Exception {
        List<String> got = Collections.synchronizedList(new ArrayList<String>());
        ChatSession b = peer(got);
        ChatActivity chat = chatWith(b.account);
        AppHost.paidVip();
        // an empty file: the server refuses the upload, and the menu is free for the next picture
        pick(chat, Uri.fromFile(File.createTempFile("empty", ".png")));
        AppHost.waitFor(() -> "上传失败，请重新提交！".equals(ShadowToast.getTextOfLatestToast()));

        Robolectric.setupContentProvider(GalleryProvider.class, "com.example.gallery");
        // A content URI from the gallery provider gives no file path, so the file-error toast
        // shows.
        pick(chat, Uri.parse("content://com.example.gallery/photos/7"));
        assertEquals("文件出错，请重试。", ShadowToast.getTextOfLatestToast());

        // Downloads on newer releases: the document id is "raw:" and the file's path
        ProviderInfo downloads = new ProviderInfo();
        downloads.authority = "com.android.providers.downloads.documents";
        downloads.packageName = "com.android.providers.downloads";
        downloads.name = "DownloadStorageProvider";
        ResolveInfo info = new ResolveInfo();
        info.providerInfo = downloads;
        // Registering the provider lets the document URI resolve; a document id of "raw:" plus a
        // path points straight at the file.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), png());
        pick(chat, DocumentsContract.buildDocumentUri(downloads.authority, "raw:" + photo.getPath()));
        // The picture from that URI is uploaded and reaches B byte for byte.
        assertTrue(java.util.Arrays.equals(png(), received(got, 0, "picture")));
    }

    @Test
    public void aVipSendsAVideoFromTheCameraWithItsCoverFrame() throws Exception {
        List<String> got = Collections.synchronizedList(new ArrayList<String>());
        ChatSession b = peer(got);
        ChatActivity chat = chatWith(b.account);
        AppHost.paidVip();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        // The camera button opens CameraActivity for a result; the test answers with a clip, a
        // duration and a cover frame.
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        File video = File.createTempFile("video", ".mp4");
        byte[] clip = "....ftypmp42 clip".getBytes("UTF-8");
        Files.write(video.toPath(), clip);
        File frame = File.createTempFile("frame", ".jpg");
        Files.write(frame.toPath(), png());
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("videoUrl", video.getPath())
                .putExtra("duration", "3000").putExtra("firstFrame", frame.getPath()));
        AppHost.waitFor(() -> !got.isEmpty());
        // B's message carries the video key, the cover key and the duration as passed; each key
        // serves the bytes that were written.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<u opt=utype::video;videokeyid::(\\w+);coverkeyid::(\\w+);duration::3000></u>")
                .matcher(new PushMessage(got.get(0)).getMsg());
        assertTrue(got.get(0), m.matches());
        assertTrue(java.util.Arrays.equals(clip, fetch(m.group(1))));
        assertTrue(java.util.Arrays.equals(png(), fetch(m.group(2))));
    }
}
