/*
 * Checks the privacy terms on a first launch: setUp starts the servers, grants permissions,
 * launches and finds the WebDialog showing; one test accepts and one declines.
 */
package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;

import com.driftbottle.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.base.WebDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Activity splash;
    private Dialog privacy;

    @Before
    public void launch() throws Exception {
        AppHost.startStandIns();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        splash = AppHost.launch().get();
        // No agreement is stored, so the latest dialog is the privacy terms.
        privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy instanceof WebDialog);
        assertTrue(privacy.isShowing());
    }

    @Test
    public void acceptingThePrivacyTermsSendsTheSilentLogin() throws Exception {
        // The left button accepts.
        privacy.findViewById(R.id.dialog_btn_left).performClick();
        AppHost.idleFor(3000);
        // The stand-in server does not know this device: the login answers -3, which opens registration.
        AppHost.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(RegistActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void decliningThePrivacyTermsClosesTheApp() {
        privacy.findViewById(R.id.dialog_btn_right).performClick();
        // Declining finishes the splash at once, with no wait.
        assertTrue(splash.isFinishing());
    }
}
