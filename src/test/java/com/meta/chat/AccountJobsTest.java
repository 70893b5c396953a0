/*
 * Drives the account screens through their views against the local servers: switching the account,
 * deleting it from settings or from the logoff screen, logging in with a password, binding a phone
 * number, and the third-party sign-in buttons. Each test reaches its screen through AppHost (a
 * registered user at the beach, then settings) or builds the activity directly. It then clicks and
 * types as a user would. Finally it checks toasts, the next started activity, the saved login in
 * Preferences and, through loginStatus, what the server now answers for the credentials.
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
import android.view.View;
import android.widget.EditText;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.image.Preferences;

/** Switch, delete and bind the account; the other sign-ins (jobs J09.8-J09.10, J09.16-J09.18, J09.20). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        // After the first call in this JVM, startStandIns returns at once.
        AppHost.startStandIns();
        prefs = new Preferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Asks the server to log in with the credentials and returns only the status: the tests expect
     * 1 for a live account and 9 once it has been deleted.
     */
    private static int loginStatus(String account, String password) throws Exception {
        return (Integer) AppHost.request("getAcc", "acc", account, "password", password)[0];
    }

    @Test
    public void switchingTheAccountForgetsTheLoginAndOpensTheRegisterScreen() throws Exception {
        SettingsActivity settings = AppHost.settings(AppHost.atBeach("384"));
        // the replies to the screens passed on the way (their profile saves the login) come first
        HostApplication.endPreviousRequests();
        click(settings, R.id.switchAccount);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left2).performClick(); // 确定
        // follow fails unless RegistActivity was the next activity started, and it consumes that
        // start.
        AppHost.follow(settings, RegistActivity.class);
        assertFalse(prefs.isLoggedIn());
        // Besides forgetting the login, the settings screen closes itself.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void deletingTheAccountInSettingsEndsItOnTheServer() throws Exception {
        SettingsActivity settings = AppHost.settings(AppHost.atBeach("385"));
        String uid = prefs.getUid();
        click(settings, R.id.logoutAccount);
        // The positive button of the confirm dialog starts the deletion, which ends on a
        // background reply, so waitFor polls until the local login is gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !prefs.isLoggedIn());
        // Status 9 for the old credentials shows that the server no longer accepts the account.
        assertEquals(9, loginStatus(uid, "123456"));
    }

    @Test
    public void theLogoffScreenDeletesTheAccountWithItsPassword() throws Exception {
        String mob = AppHost.register("384");
        LogoffActivity logoff = Robolectric.buildActivity(LogoffActivity.class).setup().get();
        // With no password typed, the click stops at the toast.
        click(logoff, R.id.login);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(logoff, R.id.password, "123456");
        click(logoff, R.id.login);
        AppHost.waitFor(() -> !prefs.isLoggedIn());
        assertEquals(9, loginStatus(mob, "123456"));
    }

    @Test
    public void theLoginScreenLogsInWithAccountAndPassword() throws Exception {
        String mob = AppHost.register("385");
        String uid = prefs.getUid();
        // Clearing the preferences signs the device out, while the server account with password
        // 123456 stays.
        prefs.clear();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.button_huawei).getVisibility());
        click(login, R.id.login);
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.username, mob);
        type(login, R.id.password, "123456");
        click(login, R.id.login);
        // peekNextStartedActivity leaves the start in place for follow, which then asserts the
        // beach screen and consumes it; the login reply arrives in the background, hence the wait.
        AppHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        AppHost.follow(login, BeachActivity.class);
        // The uid saved after logging in is the one the account had at registration.
        assertEquals(uid, prefs.getUid());
    }

    @Test
    public void bindingAPhoneNumberSetsTheAccountAndPassword() throws Exception {
        SettingsActivity settings = AppHost.settings(AppHost.atBeach("384"));
        click(settings, R.id.settingsAccount);
        SettingsAccountActivity bind = AppHost.follow(settings, SettingsAccountActivity.class).get();
        // Four digits fail the phone check before the passwords are looked at.
        type(bind, R.id.username, "2345");
        click(bind, R.id.ok);
        assertEquals("账号必须为正确手机号码", ShadowToast.getTextOfLatestToast());
        // "17" plus nine random zero-padded digits gives an eleven-digit number, a new one in each
        // run.
        String mob = String.format("17%09d", (long) (Math.random() * 1e9));
        type(bind, R.id.username, mob);
        type(bind, R.id.password, "54321");
        type(bind, R.id.password2, "54320");
        click(bind, R.id.ok);
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
        type(bind, R.id.password2, "54321");
        click(bind, R.id.ok);
        // On valid input the screen closes at once, and the success toast follows from the
        // background reply.
        assertTrue(bind.isFinishing());
        AppHost.waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        // The saved profile now carries pro state bit 2, and the server accepts the new number
        // with the new password.
        assertTrue(prefs.getUserProfile().hasProStateBit2());
        assertEquals(1, loginStatus(mob, "54321"));
    }

    @Test
    public void weChatAndHuaweiSignInEndInTheirSdksRefusals() {
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        click(regist, R.id.button_weixin);
        assertEquals("您还未安装微信", ShadowToast.getTextOfLatestToast());

        // Shown only on Huawei devices of channel 330121; the account stand-in refuses the sign-in.
        assertEquals(View.GONE, regist.findViewById(R.id.button_huawei).getVisibility());
        click(regist, R.id.button_huawei);
        // No activity was started and loginType stays empty, so no sign-in went ahead.
        assertNull(shadowOf(regist).peekNextStartedActivity());
        assertEquals("", regist.loginType);
    }
}
