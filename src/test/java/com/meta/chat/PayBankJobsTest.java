/*
 * Tests PayBankActivity in phone card and bank modes, and the WebActivity payment page it opens.
 * payBank calls AppHost.atBeach and then starts the activity with curMode, gid 2 and an optional
 * pay amount. Leaving pay out is how a test gets a refused order. Outcomes show up as toasts,
 * MessageDialogs or started activities.
 */
package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.driftbottle.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.widget.BankCardPayView;

/** Group 13: bank, credit and phone card payment (J13.5, started directly: nothing in the app starts it) and the payment page. */
@RunWith(RobolectricTestRunner.class)
public class PayBankJobsTest {

    private static PayBankActivity payBank(String mode, Integer pay) throws Exception {
        AppHost.atBeach("384");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayBankActivity.class).putExtra("curMode", mode)
                .putExtra("gid", 2);
        // When pay is null, the intent carries no pay extra at all, rather than a zero.
        if (pay != null) {
            intent.putExtra("pay", pay.intValue());
        }
        return Robolectric.buildActivity(PayBankActivity.class, intent).setup().get();
    }

    private static String messageOf(Dialog dialog) {
        // MessageDialog puts its text in dialog_message, so it is read from that view rather than
        // through an AlertDialog shadow.
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    // J13.5, phone card: the form's checks, then the order is submitted.
    @Test
    public void phoneCardFormIsCheckedAndSubmitsTheOrder() throws Exception {
        PayBankActivity bank = payBank("paytype_phone", 30);
        EditText cardNo = (EditText) bank.findViewById(R.id.cardNo);
        // With nothing chosen, the card type check fires before the card number is looked at.
        bank.findViewById(R.id.submit).performClick();
        assertEquals("请选择（充值卡类型）", ShadowToast.getTextOfLatestToast());
        bank.findViewById(R.id.rbYD).performClick();
        // This 11-digit number is refused. The 16-digit one below, together with a password,
        // passes the form and sends the order.
        cardNo.setText("13912345678");
        bank.findViewById(R.id.submit).performClick();
        assertEquals("充值卡号错误", ShadowToast.getTextOfLatestToast());
        cardNo.setText("1234567890123456");
        ((EditText) bank.findViewById(R.id.pwd)).setText("87654321");
        bank.findViewById(R.id.submit).performClick();
        // The order reply arrives asynchronously, so the test waits until the latest dialog is a
        // MessageDialog.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof app.widget.MessageDialog);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(messageOf(done).startsWith("提交成功"));
        done.findViewById(R.id.dialog_left).performClick();
        assertTrue(bank.isFinishing());
    }

    // J13.5, bank list: a bank the server charges directly opens the payment page, which stays open
    // (the stand-in page takes no payment); a "/view.aspx" page asks before closing.
    @Test
    public void listedBankOpensThePaymentPage() throws Exception {
        PayBankActivity bank = payBank("paytype_bank", 30);
        // The order request goes out before WebActivity starts, so the test waits for the started
        // intent instead of following at once.
        bank.bankView.bankViews[0].performClick();
        AppHost.waitFor(() -> shadowOf(bank).peekNextStartedActivity() != null);
        WebActivity web = AppHost.follow(bank, WebActivity.class).get();
        String url = web.getIntent().getStringExtra("url");
        assertTrue(url.contains("web/pay.html?order="));
        assertEquals("充值中心", web.getIntent().getStringExtra("title"));
        assertEquals(url, shadowOf(web.webView).getLastLoadedUrl());
        // Robolectric loads no page, so page-finished events are sent by hand. The pay.html URL
        // keeps the screen open, while the view.aspx URL brings up the exit question.
        web.webViewClient.onPageFinished(web.webView, url);
        assertFalse(web.isFinishing());
        web.webViewClient.onPageFinished(web.webView, url.replace("pay.html", "view.aspx"));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否退出支付？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(web.isFinishing());
    }

    // J13.5, card form: a bank the server does not charge directly opens the debit card form, which
    // checks its fields; back returns to the bank list.
    @Test
    public void otherBankOpensTheCardFormAndBackReturnsToTheList() throws Exception {
        PayBankActivity bank = payBank("paytype_bank", 30);
        // Entry 5 swaps the list for the card form and sets mode to bankGrid. handleBack then puts
        // back the bank list and its mode.
        bank.bankView.bankViews[5].performClick();
        assertEquals("bankGrid", bank.mode);
        BankCardPayView form = (BankCardPayView) bank.contentContainer.getChildAt(0);
        form.submitButton.performClick();
        assertEquals("请填写银行卡号", ShadowToast.getTextOfLatestToast());
        bank.handleBack();
        assertEquals("paytype_bank", bank.mode);
        assertTrue(bank.contentContainer.getChildAt(0) instanceof app.widget.BankCardListView);
    }

    // A refused order (no amount given) shows the failure message.
    @Test
    public void refusedOrderShowsTheFailureMessage() throws Exception {
        PayBankActivity bank = payBank("paytype_bank", null);
        bank.bankView.bankViews[0].performClick();
        // The refusal also comes asynchronously, as a MessageDialog carrying the failure text.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof app.widget.MessageDialog);
        assertEquals("提交失败，请检查后重试。", messageOf(ShadowDialog.getLatestDialog()));
    }
}
