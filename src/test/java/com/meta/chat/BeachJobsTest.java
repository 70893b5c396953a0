/*
 * Drives the beach screen of a freshly registered user against the local servers: the coin count
 * and buttons, the music, throwing each type of bottle, fishing bottles up, coin prizes, a bottle
 * floating in by push, the update offer, the daily fishing limit, sign-in quests, the prize draw
 * and the tab buttons. A second user, registered before each test, throws the bottles that the
 * beach user fishes, through raw requests built by as(). The helpers open dialogs and pick rows as
 * a user would. until() advances the looper clock and steps the fishing view's animation while
 * waiting for a fished bottle's dialog.
 */
package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.driftbottle.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import app.api.ChatApi;
import com.meta.chat.app.MsApplication;
import app.config.ApiConfig;
import app.image.Preferences;
import app.model.Quest;
import app.wechat.ShareDialog;
import app.widget.MessageDialog;
import prize.PrizeDialog;
import signin.SignInDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Group 11: the beach, throwing and fishing bottles, sign-in, prizes, coins and leaving. */
@RunWith(RobolectricTestRunner.class)
public class BeachJobsTest {
    /** The stand-in's seed brings up coins on every 10th fishing of a user (Store: bottlereward). */
    private static final int REWARD_EVERY = 10;

    /**
     * The uid of a user registered before each test; the beach user is registered later, so this
     * one is always someone else.
     */
    private String other;

    @Before
    public void otherUser() throws Exception {
        AppHost.startStandIns();
        AppHost.register("384");
        // register leaves ChatApi signed in as the new user, which is how its uid is read here.
        other = ChatApi.getInstance().getUid();
    }

    @Test
    public void theBeachShowsMyCoinsAndTheNewSignInMark() throws Exception {
        BeachActivity beach = AppHost.atBeach("385");
        // The gold reaches the view from a background reply, hence the wait for the new account's
        // "0".
        AppHost.waitFor(() -> "0".equals(text(beach, R.id.tv_gold)));
        assertEquals(View.VISIBLE, beach.findViewById(R.id.tv_signin_new).getVisibility());
        for (int id : new int[] {R.id.tv_gold, R.id.iv_signin, R.id.tv_signin_new, R.id.iv_prize, R.id.iv_music,
                R.id.view_icon_send, R.id.view_icon_get, R.id.view_icon_msg, R.id.view_icon_my}) {
            // The resource name is the failure message, so a button that is not on the screen
            // names itself.
            assertTrue(beach.getResources().getResourceEntryName(id), AppHost.onScreen(beach, id));
        }
    }

    @Test
    public void theMusicButtonTurnsTheSeaOffAndOn() throws Exception {
        BeachActivity beach = AppHost.atBeach("385");
        ImageView music = (ImageView) beach.findViewById(R.id.iv_music);
        music.performClick();
        // Each click flips the stored setting and the icon: 1 with yyg, then back to 0 with yyk.
        assertEquals(1, new Preferences(beach).getInt("bg_music", 0));
        assertEquals(R.drawable.yyg, shadowOf(music.getDrawable()).getCreatedFromResId());
        music.performClick();
        assertEquals(0, new Preferences(beach).getInt("bg_music", 0));
        assertEquals(R.drawable.yyk, shadowOf(music.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aClassicAndAMoodBottleFloatAway() throws Exception {
        BeachActivity beach = AppHost.atBeach("385");
        // Type 0 is the chooser's first row, and the success toast comes from the server's reply.
        throwBottle(beach, 0, "今晚的月亮很圆");
        until(() -> "瓶子已漂向远方".equals(ShadowToast.getTextOfLatestToast()));
        // Clears the last toast, so the next wait cannot be met by the first bottle's toast.
        ShadowToast.reset();
        beach.findViewById(R.id.view_icon_send).performClick();
        choose(1);
        Dialog send = ShadowDialog.getLatestDialog();
        // The second row's dialog has a choice of its own, so tv_send_trouble is clicked before
        // typing.
        send.findViewById(R.id.tv_send_trouble).performClick();
        ((EditText) send.findViewById(R.id.et_uname)).setText("有点烦");
        send.findViewById(R.id.btn_ok).performClick();
        until(() -> "瓶子已漂向远方".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void thePresetWordsFillTheBottleWhenTheServerAsksForThem() throws Exception {
        BeachActivity beach = AppHost.atBeach("385");
        // With sendsty set to "3", the send dialog's content depends on the server, as the two
        // halves below show.
        new Preferences(beach).putString("sendsty", "3");
        // with the server out of reach there are no words: the bottle is typed
        AppHost.run("stubs/stop.sh");
        try {
            beach.findViewById(R.id.view_icon_send).performClick();
            choose(0);
            Dialog typed = ShadowDialog.getLatestDialog();
            // With no server, the dialog falls back to its typing layout, et_lay.
            until(() -> typed.findViewById(R.id.et_lay).getVisibility() == View.VISIBLE);
            typed.dismiss();
        } finally {
            // Restarted in finally, so a failure here does not leave the servers down for later
            // tests; AppHost's flag never learns that they stopped.
            AppHost.run("stubs/start.sh");
        }
        beach.findViewById(R.id.view_icon_send).performClick();
        choose(0);
        Dialog send = ShadowDialog.getLatestDialog();
        // With the server back, the words arrive in the background: the text box shows 你好, and the
        // list holds four entries.
        until(() -> "你好".equals(((EditText) send.findViewById(R.id.et_uname)).getText().toString()));
        assertEquals(4, ((ListView) send.findViewById(R.id.msgList)).getCount());
        send.findViewById(R.id.btn_ok).performClick();
        until(() -> "瓶子已漂向远方".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bottlesThatCostGoldOpenThePayScreenWithoutEnoughCoins() throws Exception {
        BeachActivity beach = AppHost.atBeach("385");
        throwBottle(beach, 2, "找个有钱人");
        // Types 2 and 3 cost gold and a new account has none, so the toast shows and PayActivity
        // is started instead of the bottle being sent.
        AppHost.waitFor(() -> "金币不足".equals(ShadowToast.getTextOfLatestToast()));
        // getNextStartedActivity consumes the start, so the second check below sees only the
        // second bottle's.
        assertEquals(PayActivity.class.getName(), shadowOf(beach).getNextStartedActivity().getComponent().getClassName());
        ShadowToast.reset();
        throwBottle(beach, 3, "谁知道答案");
        AppHost.waitFor(() -> "金币不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(PayActivity.class.getName(), shadowOf(beach).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBottleThatFailedToGoCanBeThrownAgainAtOnce() throws Exception {
        BeachActivity beach = AppHost.atBeach("385");
        ConnectivityManager net = (ConnectivityManager) beach.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        // Dropping the network and sending the connectivity broadcast lets the app see the change;
        // idle delivers the broadcast.
        shadowOf(net).setActiveNetworkInfo(null); // the network drops
        beach.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        throwBottle(beach, 0, "有人在吗");
        AppHost.waitFor(() -> "发送失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // Restoring the saved network info and broadcasting again lets the very same bottle be
        // thrown with no waiting.
        shadowOf(net).setActiveNetworkInfo(online);
        beach.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        throwBottle(beach, 0, "有人在吗");
        until(() -> "瓶子已漂向远方".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theSendDialogRefusesAnEmptyBottleAndTheServerRefusesBannedWords() throws Exception {
        BeachActivity beach = AppHost.atBeach("385");
        // Blank text is refused by the dialog itself: the toast is already there, and the dialog
        // stays open.
        throwBottle(beach, 0, "   ");
        assertEquals("瓶子是空的，说点什么吧", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Text with banned words passes the dialog and is refused by the server, so its toast
        // comes later.
        throwBottle(beach, 0, "代开发票找我");
        AppHost.waitFor(() -> "瓶子包含违规信息".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void fishingBringsUpAnotherUsersBottleToReplyTo() throws Exception {
        // quietSea fishes as the beach user, signed in by the registration, to empty the sea for
        // it; the other user then throws one bottle, which the click below brings up.
        BeachActivity beach = atBeachAfter(() -> {
            quietSea();
            return as(other, "sendBottle", "msg", "有人在吗", "type", "0", "args", "0", "gold", "0", "v", "2");
        });
        beach.findViewById(R.id.view_icon_get).performClick();
        // Stepping fishingView's animation lets the fishing run on to the PickBottleDialog.
        until(() -> ShadowDialog.getLatestDialog() instanceof PickBottleDialog, beach.fishingView);
        Dialog bottle = ShadowDialog.getLatestDialog();
        assertEquals("有人在吗", ((TextView) bottle.findViewById(R.id.chatcontent)).getText().toString());
        assertEquals("", ((TextView) bottle.findViewById(R.id.vip_icon)).getText().toString()); // the thrower is no VIP
        // Answering the bottle opens a chat with its thrower, passed as the user extra.
        bottle.findViewById(R.id.btn_ok).performClick();
        Intent chat = shadowOf(beach).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(other, chat.getStringExtra("user"));
    }

    @Test
    public void aBottleNotWantedIsThrownBack() throws Exception {
        BeachActivity beach = atBeachAfter(() -> {
            quietSea();
            return as(other, "sendBottle", "msg", "扔回去吧", "type", "0", "args", "0", "gold", "0", "v", "2");
        });
        beach.findViewById(R.id.view_icon_get).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof PickBottleDialog, beach.fishingView);
        // Cancel throws the bottle back: the same toast as for a sent bottle, and no chat starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        until(() -> "瓶子已漂向远方".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(beach).getNextStartedActivity());
    }

    @Test
    public void everyTenthFishingBringsUpCoins() throws Exception {
        // the host plays the prize sound as a device would (Robolectric knows no media by itself)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        BeachActivity beach = AppHost.atBeach("385");
        int tries = quietSea();
        // After quietSea the next fishing is never a reward, and the loop fishes until the next
        // one falls on a multiple of ten: from 12 tries it makes 13 through 19, so the click is
        // the 20th.
        while ((tries + 1) % REWARD_EVERY != 0) {
            AppHost.request("getBottle", "tv", "1");
            tries++;
        }
        beach.findViewById(R.id.view_icon_get).performClick();
        // The reward shows as a popup rather than a dialog, so the wait checks rewardPopup.
        until(() -> beach.rewardPopup != null && beach.rewardPopup.isShowing(), beach.fishingView);
        assertEquals("您人品爆发，打捞到金币5枚",
                ((TextView) beach.rewardPopup.getContentView().findViewById(R.id.tv_tip)).getText().toString());
        // btn_ikow closes the popup.
        beach.rewardPopup.getContentView().findViewById(R.id.btn_ikow).performClick();
        assertFalse(beach.rewardPopup.isShowing());
    }

    @Test
    public void aBottleFloatingToMeStaysOnTheBeachUntilOpened() throws Exception {
        String[] floating = new String[1];
        BeachActivity beach = atBeachAfter(() -> {
            quietSea();
            as(other, "sendBottle", "msg", "漂过来的", "type", "0", "args", "0", "gold", "0", "v", "2");
            // the bottle as the server sends it
            return floating[0] = (String) AppHost.request("getBottle", "tv", "1")[1];
        });
        // The reply to getBottle, delivered through the chat listener as a push, floats onto the
        // beach as a view tagged with the thrower's uid.
        MsApplication.getInstance().getMsService().chatListener.onMessage(floating[0]);
        AppHost.waitFor(() -> beach.bottleGroup.findViewWithTag(other) != null);
        // The bottle is also kept in the local store; the time limit lies five minutes ahead, so a
        // bottle stamped up to now is counted.
        assertEquals(1, MsApplication.getInstance().getLocalStore().getBottles(System.currentTimeMillis() + 300000, 10).size());
        View bottle = beach.bottleGroup.findViewWithTag(other);
        bottle.performClick();
        assertEquals("漂过来的", text(ShadowDialog.getLatestDialog(), R.id.chatcontent));
        // Opening the bottle removes its view from the beach and its row from the store.
        assertEquals(null, bottle.getParent());
        assertEquals(0, MsApplication.getInstance().getLocalStore().getBottles(System.currentTimeMillis() + 300000, 10).size());
    }

    @Test
    public void anOlderBuildIsOfferedTheUpdateWhenTheBeachOpens() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Version code 0, set before the launch, makes the update check see an older build.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        BeachActivity beach = AppHost.atBeach("385");
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("更新提示", text(update, R.id.dialog_title));
        // dialog_right declines, so the dialog closes and the beach stays.
        update.findViewById(R.id.dialog_right).performClick();
        assertFalse(update.isShowing());
        assertFalse(beach.isFinishing());
    }

    @Test
    public void pastTheDailyFishingTriesANonVipUserIsAskedToShare() throws Exception {
        BeachActivity beach = AppHost.atBeach("385");
        Preferences prefs = new Preferences(beach);
        // the stand-in's config allows 15 tries per share
        assertEquals("15", prefs.getString("topcount"));
        // With 15 tries used, this click is still let through and counted as the 16th.
        prefs.putInt("fishingCount", 15);
        beach.findViewById(R.id.view_icon_get).performClick();
        assertEquals(16, prefs.getInt("fishingCount", 0));
        // Waits for that fishing to end, with both views hidden, before trying again.
        until(() -> !beach.gettingBottle.isShown() && !beach.fishingView.isShown(), beach.fishingView);
        beach.findViewById(R.id.view_icon_get).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof MessageDialog);
        assertEquals("分享后获得更多捕捞机会，朋友助力越多，获得次数越多哦！\n开通vip次数不限哦！", text(share, R.id.dialog_message));
        // Past the limit the click only asks the user to share, and the try is not counted.
        assertEquals(16, prefs.getInt("fishingCount", 0));
        // dialog_left accepts, which opens the share dialog.
        share.findViewById(R.id.dialog_left).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
    }

    @Test
    public void signingInAddsTodaysCoins() throws Exception {
        BeachActivity beach = AppHost.atBeach("385");
        // tap goes through the screen's touch handling, so the icon must be on the screen and not
        // covered.
        AppHost.tap(beach, R.id.iv_signin);
        assertEquals(View.INVISIBLE, beach.findViewById(R.id.tv_signin_new).getVisibility());
        SignInDialog dialog = (SignInDialog) ShadowDialog.getLatestDialog();
        // signQuest is set from a background reply, and the day count is read only after that.
        AppHost.waitFor(() -> dialog.signQuest != null);
        assertEquals("0天", dialog.tipView.getText().toString());
        dialog.clickView.performClick();
        AppHost.waitFor(() -> "已签到".equals(dialog.clickView.getText().toString()));
        assertEquals("1天", dialog.tipView.getText().toString());
        // The new user's 0 coins become 10 after signing in.
        AppHost.waitFor(() -> "10".equals(text(beach, R.id.tv_gold)));
    }

    @Test
    public void aDoneQuestPaysItsGoldOnceAndOnlyFromItsOwnRow() throws Exception {
        BeachActivity beach = AppHost.atBeach("385");
        // Three bottles sent as the beach user through ChatApi; the test expects them to make the
        // dialog's first quest claimable.
        for (String msg : new String[] {"一", "二", "三"}) {
            AppHost.request("sendBottle", "msg", msg, "type", 0, "args", 0, "gold", 0, "v", "2");
        }
        beach.findViewById(R.id.iv_signin).performClick();
        SignInDialog dialog = (SignInDialog) ShadowDialog.getLatestDialog();
        AppHost.waitFor(() -> dialog.questAdapter != null);
        // A quest needing a count of 3, with a state showing 0 done.
        Quest unfinished = new Quest("{'quest':{'id':99,'fun':'Chat','title':'聊天','description':'','amount':50,'count':3},"
                + "'state':{'count':0,'lastday':0,'amount':0}}");
        // The adapter gets the dialog's first, claimable quest and the unfinished one, so a single
        // row view can be rebound between them.
        SignInDialog.QuestAdapter adapter = dialog.new QuestAdapter(beach, Arrays.asList(dialog.quests.get(0), unfinished));
        View row = adapter.getView(0, null, dialog.questList);
        TextView claim = (TextView) row.findViewById(R.id.tv_quest_click);
        assertEquals("领金币", claim.getText().toString());
        // the list recycles the row for a quest not done yet: its button claims nothing
        adapter.getView(1, row, dialog.questList);
        assertEquals("未完成", claim.getText().toString());
        // The click must claim nothing: after a second and an idle, the server's fee answer is
        // still "0".
        claim.performClick();
        Thread.sleep(1000);
        AppHost.idle();
        assertEquals("0", AppHost.request("fee")[1]);
        // Rebinding the row to the done quest makes the same button claim, so the label becomes
        // 已完成 and the gold 20.
        adapter.getView(0, row, dialog.questList);
        claim.performClick();
        AppHost.waitFor(() -> "已完成".equals(claim.getText().toString()));
        AppHost.waitFor(() -> "20".equals(text(beach, R.id.tv_gold)));
    }

    @Test
    public void theDrawAddsTheCoinsWonOnceADay() throws Exception {
        BeachActivity beach = AppHost.atBeach("385");
        AppHost.tap(beach, R.id.iv_prize);
        PrizeDialog prize = (PrizeDialog) ShadowDialog.getLatestDialog();
        // dialog_left2 draws, and the result comes as a toast from the background reply.
        prize.findViewById(R.id.dialog_left2).performClick();
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Strips everything but digits, so a toast naming 8 coins leaves "8", which must equal the
        // new account's coin count after the draw.
        String won = ShadowToast.getTextOfLatestToast().replaceAll("[^0-9]", "");
        assertEquals(won, text(beach, R.id.tv_gold));
        // A second draw on the same day wins nothing.
        beach.findViewById(R.id.iv_prize).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left2).performClick();
        AppHost.waitFor(() -> "什么都没抽到".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theMessageAndMeButtonsOpenTheirTabs() throws Exception {
        BeachActivity beach = AppHost.atBeach("385");
        beach.findViewById(R.id.view_icon_msg).performClick();
        MainActivity main = AppHost.follow(beach, MainActivity.class).get();
        // Both icons start MainActivity, each on its own tab.
        assertEquals("Message", ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        beach.findViewById(R.id.view_icon_my).performClick();
        main = AppHost.follow(beach, MainActivity.class).get();
        assertEquals("Me", ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    /** Opens the type chooser, picks the type, types the text and presses OK. */
    static void throwBottle(BeachActivity beach, int type, String text) {
        beach.findViewById(R.id.view_icon_send).performClick();
        // type is the row index in the chooser, 0 for the first row.
        choose(type);
        Dialog send = ShadowDialog.getLatestDialog();
        ((EditText) send.findViewById(R.id.et_uname)).setText(text);
        send.findViewById(R.id.btn_ok).performClick();
    }

    /** Picks a row of the list dialog that shows last. */
    static void choose(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The chooser's list is the first child of dialog_body; the click passes no view, with
        // both position and id set to index.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(R.id.dialog_body)).getChildAt(0);
        list.performItemClick(null, index, index);
    }

    /**
     * Fishes (as the app's user, through its ChatApi) until the sea holds no bottle for this user, and
     * then on until the next fishing is not a coin prize; returns how many tries were made.
     */
    static int quietSea() throws Exception {
        // Counts from 1 for the request in the loop condition. Status 4 ends the loop and is taken
        // as the empty sea.
        int tries = 1;
        while ((Integer) AppHost.request("getBottle", "tv", "1")[0] != 4) {
            tries++;
        }
        // If the next fishing would be a reward, it is made now: 9 tries become 10, so the next is
        // the 11th.
        if ((tries + 1) % REWARD_EVERY == 0) {
            AppHost.request("getBottle", "tv", "1");
            tries++;
        }
        return tries;
    }

    /**
     * As AppHost.atBeach, with something done after the registration and before the start, while I am
     * not online (so that the server floats no bottle to me meanwhile).
     */
    static BeachActivity atBeachAfter(Callable<?> meanwhile) throws Exception {
        // Unlike AppHost.atBeach, it does not start the servers itself, since the @Before method
        // has done so.
        AppHost.register("385");
        meanwhile.call();
        // From here on it matches atBeach: terms accepted, splash launched and three seconds of
        // looper time.
        new Preferences(RuntimeEnvironment.getApplication()).setInt("agreeprivacy", 1);
        android.app.Activity splash = AppHost.launch().get();
        AppHost.idleFor(3000);
        return AppHost.follow(splash, BeachActivity.class).get();
    }

    static String text(Object from, int id) {
        // Any object that is not a Dialog is cast to Activity, and the view must be a TextView.
        View v = from instanceof Dialog ? ((Dialog) from).findViewById(id) : ((android.app.Activity) from).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * Like AppHost.waitFor, with the clock moving on, so that animations run. The given views' animations
     * are also stepped the way drawing steps them: Robolectric stops a repeating one after its first repeat.
     */
    static void until(Callable<Boolean> condition, View... animated) throws Exception {
        // The limit is 30 s of real time; each round moves the looper clock 100 ms on, which is
        // how animations and delayed posts advance.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
            AppHost.idleFor(100);
            for (View v : animated) {
                if (v.getAnimation() != null) {
                    // Asking the animation for its transformation at the current animation time
                    // steps it on, as a draw would.
                    v.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
                }
            }
        }
    }

    /** Another user's request to the stand-in server (that user's own app is not on this device). */
    static String[] as(String user, String op, String... kv) throws Exception {
        // module is the user's uid and action its first five characters, so the uid must have at
        // least five; only the values are URL-encoded.
        StringBuilder form = new StringBuilder("version=appv2&module=" + user + "&action=" + user.substring(0, 5) + "&operation=" + op);
        for (int i = 0; i < kv.length; i += 2) {
            form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        // Turning on output makes HttpURLConnection send a POST; the form goes to the api path of
        // the app's base URL.
        HttpURLConnection c = (HttpURLConnection) new URL(ApiConfig.BASE_URL + "api").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        // The reply is split at its first newline into at most two strings, which the callers here
        // do not read.
        return bytes.toString("UTF-8").split("\n", 2);
    }

    @Test
    public void pastTheDailyFishingTriesAVipUserGoesOnFishing() throws Exception {
        BeachActivity beach = AppHost.atBeach("385");
        // paidVip makes the account VIP through the admin notice.
        AppHost.paidVip();
        Preferences prefs = new Preferences(beach);
        // 16 is past the 15 tries the config allows, yet the VIP's click fishes, counts 17 and
        // shows no share dialog.
        prefs.putInt("fishingCount", 16);
        beach.findViewById(R.id.view_icon_get).performClick();
        assertEquals(17, prefs.getInt("fishingCount", 0));
        assertFalse(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertEquals(View.VISIBLE, beach.gettingBottle.getVisibility());
    }
}
