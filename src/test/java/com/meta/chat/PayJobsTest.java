/*
 * Drives the app's payment screens under Robolectric and checks both what the screens show and the
 * orders the server held by AppHost records. The helpers build the path one step at a time: atMe
 * reaches the Me screen, payTypeFor30 goes on through the recharge centre to the pay type screen
 * for the second coin package, and myOrders reads back the server's orders for the user stored in
 * Preferences. huaweiChannel changes the manufacturer and channel metadata the app reads, so it
 * must run before any screen is opened. Purchases marked owned through Iap are cleared after every
 * test by unpaid.
 */
package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.huawei.hms.iap.Iap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import app.image.Preferences;

/** Group 13: recharge centre, VIP packages, choosing a pay type, coupons, Huawei purchases (J13.1-J13.4, J13.9-J13.11). */
@RunWith(RobolectricTestRunner.class)
// The WeChat SDK's classes carry no stack map frames, which the JVM's verifier requires; Robolectric
// rewrites the classes it instruments with frames.
public class PayJobsTest {

    /**
     * Runs after every test, passed or failed, so a purchase one test marks owned through Iap does
     * not carry into the next test.
     */
    @After
    public void unpaid() {
        Iap.clearForTest();
    }

    /**
     * Gets to the beach through AppHost.atBeach with the "384" argument, then taps the Me icon and
     * returns the MainActivity that the tap started.
     */
    private static MainActivity atMe() throws Exception {
        BeachActivity beach = AppHost.atBeach("384");
        return open(beach, R.id.view_icon_my, MainActivity.class).get();
    }

    /**
     * Taps the view with the given id and returns a controller for the cls activity the tap should
     * have started, which AppHost.follow builds from the started intent. A wrong id makes
     * findViewById return null, so performClick fails at once with a NullPointerException.
     */
    private static <T extends Activity> ActivityController<T> open(Activity from, int id, Class<T> cls) {
        from.findViewById(id).performClick();
        return AppHost.follow(from, cls);
    }

    /** Me -> recharge centre -> the second coin package (30 yuan, set 2) -> pay type screen. */
    private static ActivityController<PayTypeActivity> payTypeFor30() throws Exception {
        PayActivity pay = open(atMe(), R.id.lay_gold, PayActivity.class).get();
        // The goods list fills from a server reply, so the tap waits for the adapter; tapping
        // earlier would find no adapter and no rows.
        AppHost.waitFor(() -> pay.goodsListView.getAdapter() != null);
        // Position 1 is the second row. The orders made from this screen carry gid "2", one more
        // than the row index.
        pay.goodsListView.performItemClick(null, 1, 1);
        return AppHost.follow(pay, PayTypeActivity.class);
    }

    /** The orders the stand-in server holds for the signed-in user. */
    private static JSONArray myOrders() throws Exception {
        // Reads the whole server state on each call, so every call sees orders made since the last
        // one.
        JSONObject state = AppHost.serverState();
        String me = new Preferences(RuntimeEnvironment.getApplication()).getUserName();
        JSONArray all = state.optJSONArray("orders");
        JSONArray mine = new JSONArray();
        // A missing "orders" array gives an empty result instead of an exception, because the loop
        // checks all for null before each step. Orders keep the server array's order, so index 0
        // is this user's first order.
        for (int i = 0; all != null && i < all.length(); i++) {
            if (me.equals(all.getJSONObject(i).getString("username"))) {
                mine.put(all.getJSONObject(i));
            }
        }
        return mine;
    }

    private static void huaweiChannel() throws Exception {
        // Build.MANUFACTURER and the UMENG_CHANNEL metadata are read when screens open, so this
        // must run before payTypeFor30; the "330121" value is written as given.
        ShadowBuild.setManufacturer("HUAWEI");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("UMENG_CHANNEL", "330121");
    }

    // J13.1
    @Test
    public void rechargeCentreListsTheCoinPackagesAndOpensThePayTypeScreen() throws Exception {
        PayActivity pay = open(atMe(), R.id.lay_gold, PayActivity.class).get();
        AppHost.waitFor(() -> pay.goodsListView.getAdapter() != null);
        // The recharge centre lists three coin packages.
        assertEquals(3, pay.goodsListView.getAdapter().getCount());
        // Row index 2 is the third package; the intent carries pay 98 and gid 3, again one more
        // than the row index.
        pay.goodsListView.performItemClick(null, 2, 2);
        // getNextStartedActivity takes the intent off the shadow's queue without starting the
        // activity, so only the intent's extras are checked here.
        Intent next = shadowOf(pay).getNextStartedActivity();
        assertEquals(PayTypeActivity.class.getName(), next.getComponent().getClassName());
        // The -1 defaults make a missing extra fail the assertion instead of reading as 0.
        assertEquals(98, next.getIntExtra("pay", -1));
        assertEquals(3, next.getIntExtra("gid", -1));
    }

    // J13.2
    @Test
    public void vipPackagesAreListedAndOpenThePayTypeScreen() throws Exception {
        PayPackageActivity offers = open(atMe(), R.id.senior_member, PayPackageActivity.class).get();
        AppHost.waitFor(() -> offers.goodsListView.getAdapter() != null);
        // Two VIP packages are listed; the first row starts the pay type screen with gid 4.
        assertEquals(2, offers.goodsListView.getAdapter().getCount());
        offers.goodsListView.performItemClick(null, 0, 0);
        Intent next = shadowOf(offers).getNextStartedActivity();
        assertEquals(PayTypeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("gid", -1));
    }

    // J13.3 (WeChat, the default) and J13.11: the order is made on the server, WeChat is not installed.
    @Test
    public void weixinOrderIsCreatedButWeixinIsNotInstalled() throws Exception {
        PayTypeActivity payType = payTypeFor30().get();
        // Opening the pay type screen is already counted on the server under "count2", before
        // anything is submitted.
        assertTrue(AppHost.serverState().getJSONObject("clicks").getLong("count2") >= 1);
        // With the default pay type, the order is created on the server first and the missing app
        // is found afterwards, so the toast is awaited and the order exists when it shows.
        payType.findViewById(R.id.btn_submit_orders).performClick();
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("你还没有安装微信,请使用其他方式支付", ShadowToast.getTextOfLatestToast());
        JSONObject order = myOrders().getJSONObject(0);
        // Type "7" is what this default pay type writes, gid "2" is the package chosen in
        // payTypeFor30, and the order stays "unpaid".
        assertEquals("7", order.getString("type"));
        assertEquals("2", order.getString("gid"));
        assertEquals("unpaid", order.getString("state"));
        // Nothing was paid, so the stored user is still not VIP.
        assertFalse(new Preferences(payType).getUser().isVip());
    }

    // J13.3 (Alipay): the pay SDK answers without a payment.
    @Test
    public void alipayOrderAnswersUnpaid() throws Exception {
        PayTypeActivity payType = payTypeFor30().get();
        // Switching to the pay type behind alipayButton before submitting makes the order's type
        // "9" instead of "7".
        payType.alipayButton.performClick();
        payType.findViewById(R.id.btn_submit_orders).performClick();
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals("9", myOrders().getJSONObject(0).getString("type"));
    }

    // J13.4: a coupon picked in the list comes back to the pay screen and goes with the order.
    @Test
    public void pickedCouponLowersThePriceAndGoesWithTheOrder() throws Exception {
        PayTypeActivity payType = payTypeFor30().get();
        payType.findViewById(R.id.layout_coupon_info).performClick();
        // peekNextStartedActivity leaves the intent queued so AppHost.follow can still start
        // CouponListActivity from it; the peeked intent is kept so its result can be delivered
        // back below.
        Intent pick = shadowOf(payType).peekNextStartedActivity();
        CouponListActivity coupons = AppHost.follow(payType, CouponListActivity.class).get();
        ListView list = (ListView) coupons.findViewById(R.id.wallList);
        // This user has exactly one coupon on the server, and the list fills from a reply, so the
        // test waits for that single row.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertTrue(coupons.isFinishing());
        // Robolectric does not route a finished activity's result by itself, so the coupon list's
        // code and intent are delivered to the pay screen by hand.
        shadowOf(payType).receiveResult(pick, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
        // Worked example: the 30 yuan package minus the 5 yuan coupon gives the ¥25 shown.
        assertEquals("-5", ((TextView) payType.findViewById(R.id.tv_couponTips)).getText().toString());
        assertEquals("¥25", ((TextView) payType.findViewById(R.id.tv_moneyTips)).getText().toString());
        payType.findViewById(R.id.btn_submit_orders).performClick();
        AppHost.waitFor(() -> myOrders().length() == 1);
        // The coupon's id goes with the order as "cid", matching the coupon the pay screen now
        // holds.
        assertEquals(String.valueOf(payType.coupon.getId()), myOrders().getJSONObject(0).getString("cid"));
    }

    // J13.3 (Huawei channel) and J13.9: the purchase intent is refused; a purchase a test marks owned is
    // not reported by the pay screen (no signature key) and is reported from the beach start, where the
    // stand-in server does not confirm it, so it stays owned and unconsumed.
    @Test
    public void huaweiOrderIsRefusedAndOwnedPurchasesStayUnsettled() throws Exception {
        huaweiChannel();
        ActivityController<PayTypeActivity> screen = payTypeFor30();
        PayTypeActivity payType = screen.get();
        // On this channel the pay mode bar is hidden, so the Huawei purchase is the only way to
        // pay.
        assertEquals(android.view.View.GONE, payType.findViewById(R.id.bar_pay_mode).getVisibility());
        payType.findViewById(R.id.btn_submit_orders).performClick();
        // orderNo is filled from the server's reply; idle then lets the purchase intent request
        // finish before the checks.
        AppHost.waitFor(() -> !payType.orderNo.isEmpty());
        AppHost.idle();
        JSONObject order = myOrders().getJSONObject(0);
        assertEquals("2", order.getString("type"));
        // The app keeps the server's order id under "orderno" in Preferences.
        assertEquals(order.getString("orderid"), new Preferences(payType).getString("orderno"));
        // The purchase intent is refused, so no purchase screen is started.
        assertNull(shadowOf(payType).getNextStartedActivity());

        // productId "2" matches the gid of the order above, and purchaseState 0 marks the purchase
        // as made.
        String purchase = "{\"productId\":\"2\",\"purchaseToken\":\"tok-1\",\"purchaseState\":0,"
                + "\"orderId\":\"hw-1\",\"payOrderId\":\"p-1\"}";
        Iap.setOwnedPurchaseForTest(purchase, "c2lnbmF0dXJl");
        // Pausing and resuming the pay screen makes it check for owned purchases again.
        screen.pause().resume();
        AppHost.idleFor(1000);
        assertFalse(myOrders().getJSONObject(0).has("receipt"));

        // A fresh launch, then the splash's 3000 ms before the beach, is what reports the owned
        // purchase to the server.
        Activity splash = AppHost.launch().get();
        AppHost.idleFor(3000);
        AppHost.follow(splash, BeachActivity.class).get();
        AppHost.waitFor(() -> myOrders().getJSONObject(0).has("receipt"));
        order = myOrders().getJSONObject(0);
        // The receipt stored on the order carries the purchase's orderId, but the order's state
        // does not change.
        assertEquals("hw-1", order.getJSONObject("receipt").getString("orderid"));
        assertEquals("unpaid", order.getString("state"));
        // The extra second gives any consume call time to run before the owned purchases are
        // counted.
        AppHost.idleFor(1000);
        assertEquals(1, Iap.getIapClient(splash).obtainOwnedPurchases(null).getResult().getInAppPurchaseDataList().size());
    }
}
