/*
 * Exercises the screens that show other users: follow, fans and visitor lists, the user wall,
 * another user's profile, and what can be done from it. Each test registers fresh accounts through
 * ProfileJobsTest; the app is signed in as the last one registered or signed in, so the order of
 * those calls decides who views whom. openProfile builds TaProfileActivity straight from the
 * extras the lists pass and waits for its profile to load. relate reads one key of the server's
 * relation data for a user, so tests can check that a follow or block reached the server.
 */
package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.view.PullToRefreshView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.UserAdapter;
import app.image.ImageLoader;
import app.image.Preferences;
import app.image.Quota;
import app.model.UserProfile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Group 12, other people: follows/fans lists, the user wall, another user's profile and its actions. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

    @Before
    public void standIns() throws Exception {
        // Runs before every test, so each test starts with AppHost's services freshly started.
        AppHost.startStandIns();
    }

    /** Starts the app, then opens another user's profile as the lists do (user, name) and waits for it to load. */
    static TaProfileActivity openProfile(String user) throws Exception {
        ProfileJobsTest.startApp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaProfileActivity.class)
                .putExtra("user", user).putExtra("name", "ta");
        // The profile page is built directly from an intent instead of being tapped to, after
        // startApp has taken the app to the beach.
        TaProfileActivity ta = Robolectric.buildActivity(TaProfileActivity.class, intent).setup().get();
        // The profile loads from a server reply, so callers only get the page once userInfo is
        // set.
        AppHost.waitFor(() -> ta.userInfo != null);
        return ta;
    }

    static String relate(String user, String key) throws Exception {
        // Element 1 of the getUserInfo reply is the profile JSON string; getRelate reads the
        // signed-in viewer's relation to that user, and a key such as "fav" or "denys" reads "1"
        // or "0".
        return new UserProfile((String) ProfileJobsTest.profileOf(user)[1]).getRelate().getString(key);
    }

    /** J12.3: Me -> fans opens the fans list (not the follows list); a row opens that user's profile. */
    @Test
    public void fansListFromMeShowsMyFanAndOpensTheirProfile() throws Exception {
        String me = ProfileJobsTest.newUser("384");
        String fan = ProfileJobsTest.newUser("385");
        // Sent while still signed in as fan, the last account registered; this is what puts fan in
        // me's fans list checked below.
        AppHost.request("setUser", "username", me, "name", "x", "type", 0);
        // Switches back to me, so the Me tab below is me's.
        ProfileJobsTest.signIn(me);
        MeFragment tab = ProfileJobsTest.openMeTab();
        tab.findView(R.id.lay_fans).performClick();
        UserListActivity list = AppHost.follow(tab.getActivity(), UserListActivity.class).get();
        AppHost.waitFor(() -> list.users.size() > 0);
        assertEquals("我的粉丝", list.titleView.getText().toString());
        assertEquals(1, list.users.size());
        assertEquals(fan, list.users.get(0).getUsername());
        // A pull-down part way leaves the arrow; past the header it turns, and back under it turns back.
        PullToRefreshView pull = list.refreshView;
        // Worked example: with a 60 px header, past is 60 / 0.3 + 10 = 210. A move to y = 105
        // pulls the header 31.5 px, still under 60; y = 315 pulls 94.5 px, past it; going back to
        // y = 105 drops under it again.
        int past = (int) (pull.headerHeight / 0.3f) + 10; // the header follows 30% of the finger's move
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, past / 2, 0));
        assertNull(pull.arrowImage.getAnimation());
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, past / 2 + past, 0));
        assertEquals(pull.flipAnimation, pull.arrowImage.getAnimation());
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, past / 2, 0));
        assertEquals(pull.reverseFlipAnimation, pull.arrowImage.getAnimation());
        // Lifts the finger at the under-the-header position, ending the gesture.
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, past / 2, 0));
        // A pull-up asks for the next page: there is none, so nothing is appended twice.
        list.onFooterRefresh(list.refreshView);
        AppHost.waitFor(() -> list.getString(R.string.str_empty).equals(ProfileJobsTest.toast()));
        assertEquals(1, list.users.size());

        // Row 0 is fan, so the started profile intent carries fan's username.
        list.onItemClick(list.listView, null, 0, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(TaProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(fan, next.getStringExtra("user"));
    }

    /** J12.2: the visitors list, as Me opens it for a VIP; a pull-up loads it again without doubling a visitor. */
    @Test
    public void visitorsListShowsEachVisitorOnce() throws Exception {
        String me = ProfileJobsTest.newUser("384");
        String visitor = ProfileJobsTest.newUser("385");
        // Read while signed in as visitor, the last account registered; this is what makes visitor
        // appear among me's visitors.
        ProfileJobsTest.profileOf(me);
        ProfileJobsTest.signIn(me);
        ProfileJobsTest.startApp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class).putExtra("", 2);
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
        AppHost.waitFor(() -> list.users.size() > 0);
        assertEquals("看过我的人", list.titleView.getText().toString());
        assertEquals(visitor, list.users.get(0).getUsername());
        list.onFooterRefresh(list.refreshView);
        // The reload has ended once its progress dialog closes; only then does the count show that
        // visitor was not added a second time.
        AppHost.waitFor(() -> !list.progressDialog.isShowing());
        assertEquals(1, list.users.size());
    }

    /** J12.20: the user wall (AttenActivity, started directly) lists other users; a tap opens a profile. */
    @Test
    public void userWallListsUsersAndOpensAProfile() throws Exception {
        ProfileJobsTest.newUser("385");
        // Registered last, "384" is the signed-in account, and the wall lists other users, so
        // profiles holds at least the "385" account.
        ProfileJobsTest.newUser("384");
        ProfileJobsTest.startApp();
        AttenActivity wall = Robolectric.buildActivity(AttenActivity.class).setup().get();
        AppHost.waitFor(() -> wall.profiles.size() > 0);
        wall.onItemClick(wall.wallList, null, 0, 0);
        Intent next = shadowOf(wall).getNextStartedActivity();
        assertEquals(TaProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(wall.profiles.get(0).getUsername(), next.getStringExtra("user"));

        // a changed avatar (dropped from the loader) asked for by two rows at once: both show the rounded copy
        String url = UserProfile.buildUserAvatarUrl(wall.profiles.get(0).getUsername());
        // The loader keys cached avatars by requested size and URL in this "px=size&url" form, so
        // the test builds the same string to evict and find it.
        String key = "px=" + wall.wallAdapter.avatarSize + "&" + url;
        ImageLoader loader = ImageLoader.getInstance(wall);
        loader.evict(key);
        // Two getView calls with no view to reuse give two rows asking for the same evicted avatar
        // at the same time.
        ImageView one = ((UserAdapter.UserViewHolder) wall.wallAdapter.getView(0, null, wall.wallList).getTag()).avatar;
        ImageView two = ((UserAdapter.UserViewHolder) wall.wallAdapter.getView(0, null, wall.wallList).getTag()).avatar;
        // The loader is done once no load threads remain and the cache holds the bitmap; idle then
        // runs the display steps posted to the main thread.
        AppHost.waitFor(() -> loader.threads.isEmpty() && loader.memoryCache.get(key) != null);
        AppHost.idle();
        Bitmap rounded = loader.memoryCache.get(key);
        // assertSame shows both rows got the very bitmap held in the cache, not separate copies.
        assertSame(rounded, ((BitmapDrawable) one.getDrawable()).getBitmap());
        assertSame(rounded, ((BitmapDrawable) two.getDrawable()).getBitmap());
    }

    /** J12.11 + J12.17: another user's profile with photos; an unpaid viewer sees the contact as VIP-only, and its tap leads to the VIP offers. */
    @Test
    public void profileOfAnotherUserShowsThemAndHidesContactFromNonVip() throws Exception {
        String ta = ProfileJobsTest.newUser("385");
        // Sent while ta is still the signed-in account, so ta's own name and phone are set; the
        // next registration then becomes the viewer.
        AppHost.request("setUserinfo", "name", "小美", "mob", "13800000000");
        ProfileJobsTest.newUser("384");
        TaProfileActivity page = openProfile(ta);
        assertEquals("小美", page.profileView.nameText.getText().toString());
        // The first photo item is ta's avatar, keyed "U" plus the username.
        assertEquals("U" + ta, page.photoItems.get(0));
        // The viewer has not paid, so the contact shows the VIP-only text in place of the phone
        // number.
        assertEquals("VIP会员可见 >>", page.profileView.contactText.getText().toString());
        // The bottom bar with the actions is shown when the profile is someone else's.
        assertEquals(View.VISIBLE, page.findViewById(R.id.bootbar).getVisibility());
        page.profileView.contactText.performClick(); // to the VIP offers
        // follow only succeeds if the tap started PayPackageActivity.
        AppHost.follow(page, PayPackageActivity.class);
    }

    /** J12.10: Me -> my home page shows my profile without the bottom bar. */
    @Test
    public void myHomePageHidesTheBottomBar() throws Exception {
        String me = ProfileJobsTest.newUser("384");
        MeFragment tab = ProfileJobsTest.openMeTab();
        tab.findView(R.id.tv_myhome).performClick();
        // Opened from my own Me tab, the profile page is for the signed-in user.
        TaProfileActivity home = AppHost.follow(tab.getActivity(), TaProfileActivity.class).get();
        AppHost.waitFor(() -> home.userInfo != null);
        assertEquals(me, home.userInfo.getUsername());
        // On my own page the bottom bar is hidden, unlike another user's page.
        assertEquals(View.GONE, home.findViewById(R.id.bootbar).getVisibility());
    }

    /** J12.16: the reload button fetches the profile again past the cache. */
    @Test
    public void reloadShowsTheFreshProfile() throws Exception {
        String ta = ProfileJobsTest.newUser("385");
        String me = ProfileJobsTest.newUser("384");
        TaProfileActivity page = openProfile(ta);
        // The rename has to be made as ta, then the session goes back to me so the page reloads as
        // the viewer.
        ProfileJobsTest.signIn(ta);
        AppHost.request("setUserinfo", "name", "改名了");
        ProfileJobsTest.signIn(me);
        // The right button fetches the profile again past the cache; the page may show the old
        // name until the reply comes in.
        page.rightButton.performClick();
        AppHost.waitFor(() -> "改名了".equals(page.userInfo.getName()));
        assertEquals("改名了", page.profileView.nameText.getText().toString());
    }

    /** J12.13: follow then unfollow: label, toast and the server relation flip. */
    @Test
    public void followAndUnfollow() throws Exception {
        String ta = ProfileJobsTest.newUser("385");
        ProfileJobsTest.newUser("384");
        TaProfileActivity page = openProfile(ta);
        page.attentionButton.performClick();
        // The toast marks the server's answer; by then the label has already changed to the
        // unfollow text.
        AppHost.waitFor(() -> "设置成功!".equals(ProfileJobsTest.toast()));
        assertEquals("取消关注", page.attentionButton.getText().toString());
        assertEquals("1", relate(ta, "fav"));

        page.attentionButton.performClick();
        // The second tap unfollows; the wait polls the server until "fav" reads "0", then the
        // label is back to the default follow text.
        AppHost.waitFor(() -> "0".equals(relate(ta, "fav")));
        assertEquals(page.getString(R.string.icon_att_text), page.attentionButton.getText().toString());
    }

    /** J12.15: block then unblock from the top-right menu. */
    @Test
    public void blockAndUnblock() throws Exception {
        String ta = ProfileJobsTest.newUser("385");
        ProfileJobsTest.newUser("384");
        TaProfileActivity page = openProfile(ta);
        // The report button opens the menu; row 1 toggles blocking, and its label in reportOptions
        // flips to say what the next tap will do.
        page.reportButton.performClick();
        ProfileJobsTest.choose(1);
        AppHost.waitFor(() -> "1".equals(relate(ta, "denys")));
        assertEquals("取消屏蔽", page.reportOptions[1]);

        page.reportButton.performClick();
        ProfileJobsTest.choose(1);
        AppHost.waitFor(() -> "0".equals(relate(ta, "denys")));
        assertEquals("屏蔽", page.reportOptions[1]);
    }

    /** J12.12: greet with an impression: the word goes to the server and the button turns grey. */
    @Test
    public void greetWithAnImpression() throws Exception {
        String ta = ProfileJobsTest.newUser("385");
        ProfileJobsTest.newUser("384");
        TaProfileActivity page = openProfile(ta);
        page.praiseButton.performClick();
        // The impression dialog is the latest dialog; gv_praise holds one child view per word.
        Dialog praise = ShadowDialog.getLatestDialog();
        android.view.ViewGroup words = (android.view.ViewGroup) praise.findViewById(R.id.gv_praise);
        words.getChildAt(3).performClick();
        // The expected word is item 3 of arr_women, the array the dialog's grid shows here.
        String word = page.getResources().getStringArray(R.array.arr_women)[3];
        AppHost.waitFor(() -> ("已发送：【印象】“" + word + "”，期待回复。").equals(ProfileJobsTest.toast()));
        // After the send, the page's relation records one impression given, and on the server ta's
        // tag3 count, matching word index 3, is 1.
        assertEquals(1, page.relation.getPraise());
        assertEquals(1, new UserProfile((String) ProfileJobsTest.profileOf(ta)[1]).getTags().getInt("tag3"));
    }

    /** Chat and gifts from another user's profile: chat opens the conversation; a gift without coins leads to recharge. */
    @Test
    public void chatAndGiftFromAProfile() throws Exception {
        String ta = ProfileJobsTest.newUser("385");
        ProfileJobsTest.newUser("384");
        TaProfileActivity page = openProfile(ta);
        page.chatButton.performClick();
        // The chat button starts ChatActivity with the profile's username; the intent is only
        // read, not started.
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ta, chat.getStringExtra("user"));

        page.giftButton.performClick();
        app.base.GoodsDialog gifts = (app.base.GoodsDialog) ShadowDialog.getLatestDialog();
        // The gift grid fills from a reply, so the tap waits for at least one gift.
        AppHost.waitFor(() -> gifts.goods.size() > 0);
        gifts.onItemClick(gifts.goodsGrid, null, 0, 0);
        // The new account has no coins, so a confirm dialog opens on top of the gift dialog;
        // waiting for a different latest dialog catches that.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != gifts);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // dialog_left2 takes the recharge path: the gift dialog closes and PayActivity is started.
        confirm.findViewById(R.id.dialog_left2).performClick();
        AppHost.waitFor(() -> !gifts.isShowing());
        Intent recharge = shadowOf(page).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), recharge.getComponent().getClassName());
    }

    /** J12.14: report with a text; an empty text sends nothing. */
    @Test
    public void reportAUser() throws Exception {
        String ta = ProfileJobsTest.newUser("385");
        ProfileJobsTest.newUser("384");
        TaProfileActivity page = openProfile(ta);
        page.reportButton.performClick();
        ProfileJobsTest.choose(0);
        ReportActivity report = AppHost.follow(page, ReportActivity.class).get();
        // With the text still empty, submitting never creates progressDialog, so nothing is sent.
        report.submitButton.performClick();
        assertNull(report.progressDialog);
        ((EditText) report.findViewById(R.id.et_info)).setText("广告骚扰");
        report.submitButton.performClick();
        // With text entered, the screen finishes once the server accepts the report.
        AppHost.waitFor(report::isFinishing);
        assertEquals("举报成功", ProfileJobsTest.toast());
    }

    /** Relation states: a closed account's page (status 2) says so and closes; the admin page closes at once. */
    @Test
    public void suspendedAndAdminPagesClose() throws Exception {
        String gone = ProfileJobsTest.newUser("385");
        // Closes the "385" account while it is still signed in; the next registration becomes the
        // viewer.
        AppHost.request("logoff");
        ProfileJobsTest.newUser("384");
        ProfileJobsTest.startApp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaProfileActivity.class).putExtra("user", gone);
        TaProfileActivity page = Robolectric.buildActivity(TaProfileActivity.class, intent).setup().get();
        // The closed account's profile reply makes the page show the toast and finish, so the test
        // waits for that.
        AppHost.waitFor(page::isFinishing);
        assertEquals("该用户因违反平台规则，已被停用", ProfileJobsTest.toast());

        Intent admin = new Intent(RuntimeEnvironment.getApplication(), TaProfileActivity.class).putExtra("user", "admin");
        // For "admin" the page is already finishing when setup returns, with no server reply
        // awaited.
        assertTrue(Robolectric.buildActivity(TaProfileActivity.class, admin).setup().get().isFinishing());
    }
}
