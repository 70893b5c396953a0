/*
 * Runs first start, registration and login on RegistActivity through Robolectric against local
 * servers started before each test. launchPastTheTerms grants permissions and stores the privacy
 * agreement, so the splash goes straight on to its login. pickSexAndAge opens the phone form,
 * newPhone makes a fresh number, and submit waits for a new toast before checking its text. Tests
 * that need an existing account create one with AppHost.register, note the uid, then clear
 * preferences, so the app has to find the account again by device or by phone and password.
 */
package com.meta.chat;

import static com.meta.chat.AppHost.click;
import static com.meta.chat.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.image.Preferences;
import app.widget.IdentifyingCodeDialog;

/** First start, registration and login on RegistActivity (jobs J09.2, J09.3, J09.5, J09.6, J09.7). */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.startStandIns();
        prefs = new Preferences(RuntimeEnvironment.getApplication());
    }

    /** Register tab, a sex button and the age wheel's OK: the phone form opens. */
    private static void pickSexAndAge(RegistActivity regist, int sexButton) {
        click(regist, R.id.tab_right);
        click(regist, sexButton);
        // The age wheel is the dialog the sex button opens. Its OK accepts the preset age, which
        // the registration test later finds stored as 22.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        // Runs the click's posted work, so the phone form's visibility has changed before the
        // assert.
        AppHost.idle();
        assertEquals(View.VISIBLE, regist.findViewById(R.id.registmob).getVisibility());
    }

    private static String newPhone() {
        // Makes 15 plus nine zero-padded random digits, an 11-digit number. For example, 0.0042 *
        // 1e9 = 4200000 gives 15004200000. Random, so a run rarely reuses a number the server
        // already has.
        return String.format("15%09d", (long) (Math.random() * 1e9));
    }

    /** Starts from the launcher with the permissions granted and the terms agreed; returns the splash once it moves on. */
    private Activity launchPastTheTerms() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // agreeprivacy = 1 skips the privacy dialog that StartTest meets on a fresh start.
        prefs.setInt("agreeprivacy", 1);
        final Activity splash = AppHost.launch().get();
        AppHost.idleFor(3000);
        // After the splash delay the login answer still has to arrive; the first started activity
        // shows the splash has moved on.
        AppHost.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    @Test
    public void anUnknownDeviceRegistersByPhoneAndTheNextStartGoesStraightToTheBeach() throws Exception {
        final Activity splash = launchPastTheTerms();
        final RegistActivity regist = AppHost.follow(splash, RegistActivity.class).get();

        pickSexAndAge(regist, R.id.button_male);
        type(regist, R.id.et_phone_num, newPhone());
        click(regist, R.id.btn_verification_code);
        // verifyCode is set once the server answers the SMS request; the test reads it in place of
        // an SMS.
        AppHost.waitFor(() -> regist.verifyCode != null);
        assertTrue(regist.findViewById(R.id.et_verification_code).isFocused());
        type(regist, R.id.et_verification_code, regist.verifyCode); // the code the SMS brings
        type(regist, R.id.et_password, "123456");
        click(regist, R.id.btn_regist);
        AppHost.waitFor(() -> shadowOf(regist).peekNextStartedActivity() != null);
        AppHost.follow(regist, BeachActivity.class);
        assertTrue(prefs.isLoggedIn());
        // The age wheel's preset, accepted unchanged in pickSexAndAge.
        assertEquals(22, prefs.getInt("age", 0));

        // A second launch skips registration because the login is now stored.
        Activity next = AppHost.launch().get();
        AppHost.idleFor(3000);
        AppHost.follow(next, BeachActivity.class);
    }

    @Test
    public void aKnownDeviceWithoutAStoredLoginIsLoggedInAndGoesToTheBeach() throws Exception {
        // register makes the server know this device; clearing preferences drops the stored login
        // but not that.
        AppHost.register("384");
        String uid = prefs.getUid();
        prefs.clear();
        final Activity splash = launchPastTheTerms();
        AppHost.follow(splash, BeachActivity.class);
        assertTrue(splash.isFinishing());
        // The silent login gets back the same uid.
        assertEquals(uid, prefs.getUid());
    }

    @Test
    public void aWomanPassesThePictureCodeBeforeTheSmsCodeAndTheButtonCountsDown() throws Exception {
        final RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        pickSexAndAge(regist, R.id.button_female);
        type(regist, R.id.et_phone_num, newPhone());
        click(regist, R.id.btn_verification_code);
        // With the female button, the code request first shows a picture code dialog.
        IdentifyingCodeDialog captcha = (IdentifyingCodeDialog) ShadowDialog.getLatestDialog();
        captcha.codeEdit.setText("x");
        captcha.findViewById(R.id.dialog_left2).performClick();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

        // A second request builds a new dialog; entering its own code passes it on to the SMS
        // request.
        click(regist, R.id.btn_verification_code);
        captcha = (IdentifyingCodeDialog) ShadowDialog.getLatestDialog();
        captcha.codeEdit.setText(captcha.code);
        captcha.findViewById(R.id.dialog_left2).performClick();
        AppHost.waitFor(() -> regist.verifyCode != null);

        final TextView button = (TextView) regist.findViewById(R.id.btn_verification_code);
        // The button shows the seconds left: 59 first, then 58 after the ignored click. Being
        // selected marks the countdown.
        AppHost.waitFor(() -> "59".equals(button.getText().toString()));
        assertTrue(button.isSelected());
        click(regist, R.id.btn_verification_code); // ignored while counting: no new picture code
        assertSame(captcha, ShadowDialog.getLatestDialog());
        AppHost.waitFor(() -> "58".equals(button.getText().toString()));
    }

    @Test
    public void theFormsCheckTheirFieldsAndShowWhatTheServerAnswers() throws Exception {
        String taken = AppHost.register("384");
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        pickSexAndAge(regist, R.id.button_male);
        // Four digits: the code request is refused at once.
        type(regist, R.id.et_phone_num, "1234");
        click(regist, R.id.btn_verification_code);
        assertEquals("输入手机号", ShadowToast.getTextOfLatestToast());
        // The register button checks the phone format on its own.
        click(regist, R.id.btn_regist);
        assertEquals("输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(regist, R.id.et_phone_num, newPhone());
        // Two digits fail the code check; five pass it and reach the password check.
        type(regist, R.id.et_verification_code, "12");
        click(regist, R.id.btn_regist);
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
        type(regist, R.id.et_verification_code, "12345");
        type(regist, R.id.et_password, "12345");
        click(regist, R.id.btn_regist);
        assertEquals("密码不能少于6位", ShadowToast.getTextOfLatestToast());

        type(regist, R.id.et_password, "123456");
        submit(regist, "验证码错误"); // 2: no code was sent to this number
        type(regist, R.id.et_phone_num, taken);
        submit(regist, "该号码已注册，请登陆或者使用其他号码"); // 3 -> login tab
        // A taken number switches to the login tab and leaves register mode.
        assertTrue(regist.tabLeft.isSelected());
        assertFalse(regist.registMode);

        click(regist, R.id.tv_accLogin);
        type(regist, R.id.et_password, "654321");
        submit(regist, regist.getString(R.string.str_invalid_account)); // -3: wrong password
        type(regist, R.id.et_phone_num, newPhone());
        type(regist, R.id.et_password, "123456");
        submit(regist, "该号码未注册"); // 9 -> register tab
        assertTrue(regist.tabRight.isSelected());
        // No refused answer started another activity.
        assertNull(shadowOf(regist).peekNextStartedActivity());
    }

    private static void submit(RegistActivity regist, final String toast) throws Exception {
        // The previous Toast is kept, so the wait ends on a new Toast object even when its text
        // repeats an earlier one.
        final Toast last = ShadowToast.getLatestToast();
        click(regist, R.id.btn_regist);
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != last);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRegisteredUserLogsInWithPhoneAndPassword() throws Exception {
        String mob = AppHost.register("385");
        String uid = prefs.getUid();
        prefs.clear();
        final RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        click(regist, R.id.tab_left);
        // tv_accLogin turns the login tab to phone and password, which shows the same phone form.
        click(regist, R.id.tv_accLogin);
        assertEquals(View.VISIBLE, regist.findViewById(R.id.registmob).getVisibility());
        type(regist, R.id.et_phone_num, mob);
        type(regist, R.id.et_password, "123456");
        click(regist, R.id.btn_regist);
        AppHost.waitFor(() -> shadowOf(regist).peekNextStartedActivity() != null);
        AppHost.follow(regist, BeachActivity.class);
        assertEquals(uid, prefs.getUid());
    }
}
