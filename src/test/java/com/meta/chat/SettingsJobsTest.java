/*
 * Drives the settings screen and the flows around it through Robolectric against the local servers
 * that AppHost.startStandIns starts before each test. Each test reaches a screen through AppHost
 * helpers such as atBeach, settings and follow, then checks toasts, started intents and the
 * Preferences values the app writes. Tests that need a different server state go through
 * adminEdits, which rewrites state.json in AppHost.dataDir between stop.sh and start.sh. Only
 * requests made after that restart see the edit, so tests edit first and log in afterwards.
 */
package com.meta.chat;

import static com.meta.chat.AppHost.click;
import static com.meta.chat.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;
import com.meta.chat.app.MsService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.config.ApiConfig;
import app.image.ImageCache;
import app.image.Preferences;
import app.model.Banner;
import app.model.ChatMessage;
import app.util.DateFormatter;

/** The settings screen and the jobs around it (J09.11-J09.14, J09.15, J09.19, J09.21-J09.24; report J12.14). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Built fresh in setUp on the application context, so the asserts read the values the app
     * stored during the test.
     */
    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        // Started first, so the first login or screen request in each test finds the servers up.
        AppHost.startStandIns();
        prefs = new Preferences(RuntimeEnvironment.getApplication());
    }

    private static void waitForToast(final String text) throws Exception {
        // Waits until the newest toast has exactly this text. An older toast with the same text
        // also satisfies it, so a repeated wait is only meaningful if some other toast came in
        // between.
        AppHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static FeedbackActivity feedback(SettingsActivity settings) {
        click(settings, R.id.feedback);
        // Returns the FeedbackActivity that the settings click started, as found by follow.
        return AppHost.follow(settings, FeedbackActivity.class).get();
    }

    @Test
    public void feedbackIsSentFromSettingsAndFromTheLoginScreen() throws Exception {
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        click(regist, R.id.loginFeedback);
        FeedbackActivity atLogin = AppHost.follow(regist, FeedbackActivity.class).get();
        type(atLogin, R.id.et_info, "登录不了");
        // The login screen takes feedback before any login has happened in this test.
        click(atLogin, R.id.btn_submit);
        waitForToast("提交成功，感谢您宝贵的建议。");

        FeedbackActivity feedback = feedback(AppHost.settings(AppHost.atBeach("384")));
        click(feedback, R.id.btn_submit);
        // Checked with no wait: the empty field is refused on the click itself. This toast also
        // sits between the two success toasts, so the wait below cannot pass on the first one.
        assertEquals("请填写您宝贵的意见", ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.et_info, "瓶子太少了");
        click(feedback, R.id.btn_submit);
        waitForToast("提交成功，感谢您宝贵的建议。");
        // A successful send empties the field.
        assertEquals("", ((TextView) feedback.findViewById(R.id.et_info)).getText().toString());
    }

    @Test
    public void theHiddenServerSwitchRestartsAtTheSplash() throws Exception {
        FeedbackActivity feedback = feedback(AppHost.settings(AppHost.atBeach("384")));
        // This exact text is not sent as feedback: submitting it opens ManageActivity instead.
        type(feedback, R.id.et_info, "ADMIN_PASSCODE");
        click(feedback, R.id.btn_submit);
        ManageActivity manage = AppHost.follow(feedback, ManageActivity.class).get();
        // Saved so the finally block can put HOST back for later tests in the same process.
        // BASE_URL is asserted unchanged below, so it needs no restore.
        String host = ApiConfig.HOST;
        String base = ApiConfig.BASE_URL;
        try {
            manage.rightButton.performClick(); // no server chosen: nothing happens
            assertEquals(null, shadowOf(manage).peekNextStartedActivity());
            click(manage, R.id.tv_meet_time_2); // the default server
            click(manage, R.id.tv_meet_pay_1); // and clear the stored data
            manage.rightButton.performClick();
            // the splash is only checked, not run: it would reach the chosen chat host, which is not this machine
            assertEquals(SplashActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
            // Choosing the default server rewrites HOST only, so BASE_URL still equals the saved
            // value.
            assertEquals("app.chathost.example", ApiConfig.HOST);
            assertEquals(base, ApiConfig.BASE_URL);
            // Choosing to clear the stored data also drops the stored login.
            assertFalse(prefs.isLoggedIn());
        } finally {
            ApiConfig.HOST = host;
        }
    }

    @Test
    public void aHiddenTestMessageIsSentOverChatAndKeptLocally() throws Exception {
        FeedbackActivity feedback = feedback(AppHost.settings(AppHost.atBeach("385")));
        // Waits until MsService reports it is running before the test text is submitted.
        AppHost.waitFor(() -> MsApplication.getInstance().getMsService().isRunning());
        // Builds an 18-character name from 009 and 15 zero-padded random digits. For example,
        // 0.000123 * 1e15 = 123000000000 gives 009000123000000000. The digits are random so
        // messages stored under earlier names never match.
        final String user = "009" + String.format("%015d", (long) (Math.random() * 1e15));
        // A text of this form is taken as a user name: submitting it sends a chat message to that
        // user and keeps it locally.
        type(feedback, R.id.et_info, user);
        click(feedback, R.id.btn_submit);
        // Polls the local store until a message for this user appears; the same query is repeated
        // below to read it.
        AppHost.waitFor(() -> !MsApplication.getInstance().getLocalStore().listBeforeByUsername(Long.MAX_VALUE, 1, user).isEmpty());
        ChatMessage sent = MsApplication.getInstance().getLocalStore().listBeforeByUsername(Long.MAX_VALUE, 1, user).get(0);
        assertEquals("你好", sent.getContent());
        assertEquals(2, sent.getDirection()); // sent, but the chat server knows no such user
    }

    @Test
    public void aboutShowsTheVersionAndTheUpdateCheckComparesWithTheServer() throws Exception {
        SettingsActivity settings = AppHost.settings(AppHost.atBeach("385"));
        click(settings, R.id.about);
        // The about dialog is the latest dialog, and its message ends with the installed version.
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertTrue(message.getText().toString().endsWith("版本 V1.0"));

        click(settings, R.id.update); // the server lists version 1, the one installed
        waitForToast("没有检查到更新版本");
    }

    @Test
    public void notificationAndRingAreSwitchedOff() throws Exception {
        SettingsActivity settings = AppHost.settings(AppHost.atBeach("384"));
        click(settings, R.id.tipNotifyMode);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1); // 关闭
        // The clicked item's index is stored, so 1 means switched off.
        assertEquals(1, prefs.getInt("tip_newmsg", 0));
        click(settings, R.id.tipVoiceMode);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, prefs.getInt("tip_ring", 0));
    }

    @Test
    public void helpAgreementAndPrivacyPagesOpen() throws Exception {
        SettingsActivity settings = AppHost.settings(AppHost.atBeach("385"));
        click(settings, R.id.used_policy);
        // Agreement and privacy pass their address in the url extra; only the intent is checked,
        // not the page.
        assertEquals(ApiConfig.USER_PAGE_URL, shadowOf(settings).getNextStartedActivity().getStringExtra("url"));
        click(settings, R.id.privacy_policy);
        assertEquals(ApiConfig.PRIVACY_URL, shadowOf(settings).getNextStartedActivity().getStringExtra("url"));
        click(settings, R.id.help);
        // Help is followed into WebActivity to check its title and the address its WebView loaded.
        WebActivity help = AppHost.follow(settings, WebActivity.class).get();
        assertEquals("帮助", help.titleView.getText().toString());
        assertEquals(ApiConfig.BASE_URL + "web/help.html",
                shadowOf(help.webView).getLastLoadedUrl());
    }

    /** A change the server's admin makes to the stand-in's state. */
    private interface AdminEdit {
        void apply(JSONObject state) throws Exception;
    }

    /** Makes the admin's change in the stand-in's state, while it is stopped. */
    private static void adminEdits(AdminEdit edit) throws Exception {
        // The state is read, edited and written between stop.sh and start.sh, so the server comes
        // back up with the changed state.json.
        AppHost.run("stubs/stop.sh");
        JSONObject state = AppHost.serverState();
        edit.apply(state);
        // Written as UTF-8 because the edits carry Chinese titles and messages.
        Files.write(new File(AppHost.dataDir(), "state.json").toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        AppHost.run("stubs/start.sh");
    }

    /** The server's admin links the splash banner to a page. */
    private static void linkSplashAd(String url) throws Exception {
        adminEdits(state -> {
            JSONArray ads = state.getJSONArray("ads");
            // Every ad at location splashactivity gets the link and title; ads at other locations
            // are left as they are.
            for (int i = 0; i < ads.length(); i++) {
                if (ads.getJSONObject(i).getString("location").equals("splashactivity")) {
                    ads.getJSONObject(i).put("url", url).put("title", "帮助");
                }
            }
        });
    }

    @Test
    public void configAndAdsArriveAfterLoginAndTheSplashAndAScreenShowTheirBanners() throws Exception {
        String help = ApiConfig.BASE_URL + "web/help.html";
        linkSplashAd(help);
        AppHost.atBeach("384");
        // Login fetches the config and the ads. topcount 15 and a splashAd naming splashactivity
        // show that both have been stored.
        AppHost.waitFor(() -> "15".equals(prefs.getString("topcount", ""))
                && prefs.getString("splashAd", "").contains("splashactivity"));
        // The cache file name is derived from the banner's image URL through
        // DateFormatter.toFileName. Waiting for that file means the relaunched splash can find the
        // image.
        File image = new File(ImageCache.getInstance(RuntimeEnvironment.getApplication()).getDir(),
                DateFormatter.toFileName(new Banner(prefs.getString("splashAd", "")).getImageUrl()));
        AppHost.waitFor(image::isFile);

        // Relaunched, the splash shows the ad: without a tap the beach alone opens, after a tap also the ad's page.
        SplashActivity splash = (SplashActivity) AppHost.launch().get();
        // A BitmapDrawable background means the cached ad image was applied.
        assertTrue(splash.splashLayout.getBackground() instanceof BitmapDrawable);
        // 3000 ms lets the splash delay run out, so the splash moves on to the beach.
        AppHost.idleFor(3000);
        assertNull(shadowOf(AppHost.follow(splash, BeachActivity.class).get()).getNextStartedActivity());
        splash = (SplashActivity) AppHost.launch().get();
        splash.splashLayout.performClick();
        AppHost.idleFor(3000);
        // After a tap the beach opens the ad's page in turn, one follow per step.
        WebActivity ad = AppHost.follow(AppHost.follow(splash, BeachActivity.class).get(), WebActivity.class).get();
        assertEquals(help, shadowOf(ad.webView).getLastLoadedUrl());

        // A banner the server lists for the settings screen.
        MsApplication.getInstance().getMsService().ads.add(new Banner("{'location':'settingsactivity','imgkey':'ad1.png',"
                + "'title':'帮助','url':'" + help + "'}"));
        // Built after the banner is added, so setup finds it among the service's ads.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.adImage.getVisibility());
        settings.adImage.performClick();
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("帮助", page.getStringExtra("title"));

        // Both banners linking a page on a secure address open it on a tap as well.
        String secure = "https://127.0.0.1/web/help.html";
        // Rewrites the stored splash ad in place; only its url changes, to an https address.
        prefs.putString("splashAd", new JSONObject(prefs.getString("splashAd", "")).put("url", secure).toString());
        splash = (SplashActivity) AppHost.launch().get();
        splash.splashLayout.performClick();
        // adClicked is read right after the tap, without waiting out the splash delay.
        assertTrue(splash.adClicked);
        // Inserted at index 0, ahead of the earlier http banner; the assert below shows the screen
        // uses this secure one.
        MsApplication.getInstance().getMsService().ads.add(0, new Banner("{'location':'settingsactivity','imgkey':'ad1.png',"
                + "'title':'帮助','url':'" + secure + "'}"));
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.adImage.performClick();
        assertEquals(secure, shadowOf(settings).getNextStartedActivity().getStringExtra("url"));
    }

    /** The server's admin sets the chat room's messages, one a line (config "msgs"): the next login loads them. */
    @Test
    public void newRoomMessagesOfTheConfigAreLoadedAfterLogin() throws Exception {
        // Two JSON objects separated by CRLF, one message a line.
        adminEdits(state -> state.getJSONObject("config").put("msgs", "{'msgtype':6,'taname':'100001','name':'海风','msg':'有人吗'}\r\n"
                + "{'msgtype':6,'taname':'100002','name':'小雨','msg':'在呢'}"));
        try {
            AppHost.atBeach("384");
            MsService service = MsApplication.getInstance().getMsService();
            AppHost.waitFor(() -> service.roomMessages.size() == 2);
            // Index 0 holds the second line's message, so the list is in reverse of the config
            // order.
            assertEquals("在呢", service.roomMessages.get(0).getMsg());
        } finally {
            // the next tests' logins find no room messages to load, as before
            adminEdits(state -> state.getJSONObject("config").put("msgs", ""));
        }
    }

    @Test
    public void twoBackPressesOnTheBeachLeaveTheApp() throws Exception {
        BeachActivity beach = AppHost.atBeach("385");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        beach.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first press only warns, and the beach stays open.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(beach.isFinishing());
        beach.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The second press, with no idle in between, finishes the beach.
        assertTrue(beach.isFinishing());
        // Leaving this way stores first = 1.
        assertEquals(1, prefs.getInt("first", 0));
    }
}
