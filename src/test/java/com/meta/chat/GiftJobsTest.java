/*
 * Robolectric tests that drive real screens through AppHost to check gifting and the follow quota.
 * Each test first registers a second account with anotherUser, then logs in at the beach as
 * another account and opens that account's profile with start. buyRose walks the gift dialog
 * through to the purchase confirmation, and assertStarted checks which activity a screen launched.
 * anotherUser must run first because it reads the new account's identity back from Preferences
 * right after registering.
 */
package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.view.floating.FloatingActionMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.image.Preferences;
import app.image.Quota;

/** Group 13: my services, gifts, chat themes and the VIP, quota and coin gates (J13.6-J13.8, J13.10). */
@RunWith(RobolectricTestRunner.class)
// The WeChat SDK's classes carry no stack map frames, which the JVM's verifier requires; Robolectric
// rewrites the classes it instruments with frames.
public class GiftJobsTest {

    /** Registers another account (call before atBeach); returns {username, name, phone}. */
    private static String[] anotherUser() throws Exception {
        AppHost.startStandIns();
        String mob = AppHost.register("385");
        Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
        // Preferences is read after register, so these values are the newly registered account's;
        // the phone at index 2 is later used to log in as the recipient.
        return new String[] {prefs.getUserName(), prefs.getUser().getName(), mob};
    }

    private static <T extends Activity> T start(Class<T> cls, String[] ta) {
        // Only the username and name go into the intent; the phone at index 2 is not passed on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("user", ta[0]).putExtra("name", ta[1]);
        // setup() runs the activity through create, start and resume, so its views exist and can
        // be clicked.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void assertStarted(Activity from, Class<?> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // A missing launch is compared as null, so the assertion fails with a readable message
        // instead of throwing a NullPointerException.
        assertEquals(cls.getName(), next == null ? null : next.getComponent().getClassName());
    }

    /** Opens the gift dialog on Ta's profile, taps the rose (the first gift) and confirms buying it. */
    private static app.base.GoodsDialog buyRose(TaProfileActivity ta) throws Exception {
        ta.findViewById(R.id.btn_gift).performClick();
        app.base.GoodsDialog gifts = (app.base.GoodsDialog) ShadowDialog.getLatestDialog();
        // Waiting for all three gifts to load makes sure position 0 is the rose when it is tapped.
        AppHost.waitFor(() -> gifts.goodsGrid.getAdapter().getCount() == 3);
        gifts.goodsGrid.performItemClick(null, 0, 0);
        // The gift dialog stays the latest dialog until the confirmation opens over it.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != gifts);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确认购买玫瑰并送给" + ta.nickname,
                ((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
        // The gift dialog is returned so the caller can wait for it to close once the purchase
        // finishes.
        confirm.findViewById(R.id.dialog_left2).performClick();
        return gifts;
    }

    // J13.7 with coins from the daily sign-in, and J13.6: the recipient's services list the rose.
    @Test
    public void giftPaidWithCoinsShowsInTheRecipientsServices() throws Exception {
        String[] other = anotherUser();
        AppHost.atBeach("384");
        // A result of 1 means the sign-in succeeded, which gives the coins that pay for the rose.
        assertEquals(1, AppHost.request("SignIn")[0]);
        TaProfileActivity ta = start(TaProfileActivity.class, other);
        app.base.GoodsDialog gifts = buyRose(ta);
        AppHost.waitFor(() -> !gifts.isShowing());
        // No activity was started, so the purchase was paid with coins rather than sent to a
        // payment screen.
        assertEquals(null, shadowOf(ta).peekNextStartedActivity());
        assertEquals("0", AppHost.request("fee")[1]);

        // the recipient logs in on this device and opens My services
        assertEquals(1, AppHost.request("getAcc", "acc", other[2], "password", "123456")[0]);
        Activity splash = AppHost.launch().get();
        // Advances the clock so the splash screen can move on to the beach.
        AppHost.idleFor(3000);
        BeachActivity beach = AppHost.follow(splash, BeachActivity.class).get();
        beach.findViewById(R.id.view_icon_my).performClick();
        MainActivity me = AppHost.follow(beach, MainActivity.class).get();
        me.findViewById(R.id.tv_myservice).performClick();
        AccountActivity services = AppHost.follow(me, AccountActivity.class).get();
        GridView received = (GridView) services.findViewById(R.id.gv_gift);
        AppHost.waitFor(() -> received.getAdapter().getCount() == 1);
        // The received rose hides the no-gift hint, while the empty goods hint stays visible.
        assertEquals(View.GONE, services.findViewById(R.id.tv_nogift).getVisibility());
        assertEquals(View.VISIBLE, services.findViewById(R.id.nogood).getVisibility());
    }

    // The daily quota gate: with quota left, following goes to the server; once it is used up,
    // following stops and offers the card packages.
    @Test
    public void followNeedsDailyQuota() throws Exception {
        String[] other = anotherUser();
        AppHost.atBeach("384");
        TaProfileActivity ta = start(TaProfileActivity.class, other);
        ta.findViewById(R.id.btn_att).performClick();
        AppHost.idle();
        // No alert appeared, which shows quota was still left when following.
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof AlertDialog));
        assertEquals(1, ta.relation.getAttention());
        ta.findViewById(R.id.btn_att).performClick();
        // Uses up the whole free daily allowance, so the next follow hits the gate.
        for (int i = 0; i < Quota.FREE_PER_DAY; i++) {
            Quota.consume(ta);
        }
        ta.findViewById(R.id.btn_att).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您今日的发信体验次数已经用完，请购买看信卡与TA畅聊。", shadowOf(ask).getMessage().toString());
        // Accepting the offer must open the card package screen.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertStarted(ta, PayPackageActivity.class);
    }
}
