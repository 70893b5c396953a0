/*
 * Robolectric tests of question bottles: the setup registers one account, then signs in as a
 * second account at the beach, claims the 10 sign-in coins and throws a question bottle. Each test
 * then starts from that shared state (the other account's uid, the beach screen and the bottle's
 * id). From there it either walks the ask and answer screens or acts as the other account through
 * BeachJobsTest.as, which makes server calls under that account. Setup must finish before any test
 * reads these fields.
 */
package com.meta.chat;

import static com.meta.chat.BeachJobsTest.as;
import static com.meta.chat.BeachJobsTest.text;
import static com.meta.chat.BeachJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.api.ChatApi;
import app.model.ChatMessage;
import app.model.Conversation;
import app.model.PushMessage;
import signin.SignInDialog;

/** Group 11: my question bottles, their answers, accepting one, and answering someone else's. */
@RunWith(RobolectricTestRunner.class)
public class BottleJobsTest {
    /**
     * Uid of the first registered account, read before the second registration makes the beach
     * account the signed-in one.
     */
    private String other;
    private BeachActivity beach;
    /**
     * Id of the thrown bottle as the local store holds it; calls made as the other account pass it
     * without its first character.
     */
    private String bottleId;

    /** Another user exists; I sign in for 10 coins and throw a question bottle with them. */
    @Before
    public void throwAQuestion() throws Exception {
        AppHost.startStandIns();
        AppHost.register("384");
        // Read straight after register("384"), so it is that account's uid; atBeach("385") then
        // switches ChatApi to the beach account.
        other = ChatApi.getInstance().getUid();
        beach = AppHost.atBeach("385");
        beach.findViewById(R.id.iv_signin).performClick();
        SignInDialog signIn = (SignInDialog) ShadowDialog.getLatestDialog();
        // The sign-in button is clicked only once the dialog has loaded its quest.
        AppHost.waitFor(() -> signIn.signQuest != null);
        signIn.clickView.performClick();
        // Signing in is done when the beach's coin label reads 10.
        AppHost.waitFor(() -> "10".equals(text(beach, R.id.tv_gold)));
        signIn.dismiss();
        // Throws a type-3 (question) bottle; the tests expect the beach balance at 0 and the
        // bottle's gold at 10, so the sign-in coins go with it.
        BeachJobsTest.throwBottle(beach, 3, "海有多深？");
        until(() -> "瓶子已漂向远方".equals(ShadowToast.getTextOfLatestToast()));
        // get(0) holds because this is the only question bottle the fresh account has thrown.
        bottleId = MsApplication.getInstance().getLocalStore().getAskBottles().get(0).getId();
    }

    @Test
    public void myQuestionBottleIsListedUnderMessages() throws Exception {
        // All 10 sign-in coins were staked on the bottle.
        assertEquals("0", text(beach, R.id.tv_gold));
        beach.findViewById(R.id.view_icon_msg).performClick();
        MainActivity main = AppHost.follow(beach, MainActivity.class).get();
        main.findViewById(R.id.top_right_button).performClick();
        AskBottleActivity asks = AppHost.follow(main, AskBottleActivity.class).get();
        ListView list = (ListView) asks.findViewById(R.id.taList);
        assertEquals(1, list.getCount());
        Conversation question = (Conversation) list.getItemAtPosition(0);
        assertEquals("海有多深？", question.getMessage());
        assertEquals(10, question.getGold());
        assertEquals(View.GONE, asks.findViewById(R.id.msg_nothing_smile).getVisibility());
    }

    @Test
    public void anAnswerArrivesAndOpensTheChatWithItsWriter() throws Exception {
        // The other account answers through setBottle; element 0 of its reply is the status, "1"
        // on success.
        assertEquals("1", as(other, "setBottle", "id", bottleId.substring(1), "msg", "一万米")[0]);
        // the server tells me at once: a tip on the beach
        AppHost.waitFor(() -> beach.msgTipLayout.getVisibility() == View.VISIBLE);
        assertEquals("系统提示：你的问题瓶子有了新的回答", text(beach, R.id.msgView));
        AnswerBottleActivity answers = openAnswers();
        ListView list = (ListView) answers.findViewById(R.id.taList);
        AppHost.waitFor(() -> list.getCount() == 1);
        // A row click with no view is enough to open the chat; the started intent carries the
        // answer writer's uid under "user".
        list.performItemClick(null, 0, 0);
        Intent chat = shadowOf(answers).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(other, chat.getStringExtra("user"));
    }

    @Test
    public void acceptingAnAnswerMarksItAndPaysTheAnswerer() throws Exception {
        as(other, "setBottle", "id", bottleId.substring(1), "msg", "一万米");
        as(other, "setBottle", "id", bottleId.substring(1), "msg", "很深");
        AnswerBottleActivity answers = openAnswers();
        ListView list = (ListView) answers.findViewById(R.id.taList);
        AppHost.waitFor(() -> list.getCount() == 2);
        // Building with a null convertView gives fresh rows; both are kept so they can be rebound
        // to other positions later.
        View row = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.unread).getVisibility()); // no badge the adapter never fills
        row.findViewById(R.id.tv_accept).performClick();
        // Rebinding the clicked row to position 0 shows the accepted label in place of the accept
        // button.
        row = list.getAdapter().getView(0, row, list);
        TextView accept = (TextView) row.findViewById(R.id.tv_accept);
        assertEquals("已采纳", accept.getText().toString());
        assertEquals(View.VISIBLE, accept.getVisibility());
        // the other answer's row, reused for the accepted one: its label accepts nothing
        list.getAdapter().getView(0, second, list).findViewById(R.id.tv_accept).performClick();
        // Once one answer is accepted, the other answer's row hides its accept label.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.tv_accept).getVisibility());
        // The answerer's fee, element 1 of getfee, reaches 10: the bottle's gold is paid to them.
        AppHost.waitFor(() -> "10".equals(as(other, "getfee")[1]));
    }

    @Test
    public void answeringAQuestionBottleNeedsTextAndAGoneBottleFails() throws Exception {
        ChatMessage gone = new ChatMessage(new PushMessage("{'msgtype':2,'taname':'" + other + "','name':'问者','msg':'你是谁？',"
                + "'sendtime':'2026/01/01 10:00:00','options':{'id':'B999999','bottletype':'3','args':'0','gold':'10'}}"));
        beach.showBottleDetail(gone);
        PickBottleDialog dialog = (PickBottleDialog) ShadowDialog.getLatestDialog();
        assertEquals("赏金币10个", text(dialog, R.id.tv_args));
        // With the reply box empty, OK shows a toast and leaves the dialog open.
        dialog.okButton.performClick();
        assertEquals("回复是空的，说点什么吧", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.replyInput.setText("我是海");
        dialog.okButton.performClick();
        AppHost.waitFor(() -> ShadowToast.showedToast("发送失败"));
    }

    @Test
    public void myAnswerToAQuestionBottleReachesItsThrower() throws Exception {
        // The other account throws a question bottle with no gold; element 1 of the reply is the
        // new bottle's id.
        String[] thrown = as(other, "sendBottle", "msg", "你喜欢海吗？", "type", "3", "args", "0", "gold", "0", "v", "2");
        ChatMessage question = new ChatMessage(new PushMessage("{'msgtype':2,'taname':'" + other + "','name':'问者','msg':'你喜欢海吗？',"
                + "'sendtime':'2026/01/01 10:00:00','options':{'id':'" + thrown[1] + "','bottletype':'3','args':'0','gold':'0'}}"));
        beach.showBottleDetail(question);
        PickBottleDialog dialog = (PickBottleDialog) ShadowDialog.getLatestDialog();
        dialog.replyInput.setText("喜欢");
        dialog.okButton.performClick();
        // GetFollows on that bottle, called as its thrower, lists the reply once it has arrived.
        AppHost.waitFor(() -> as(other, "GetFollows", "id", thrown[1].substring(1))[1].contains("喜欢"));
    }

    /** My question bottles → the row of my bottle. */
    private AnswerBottleActivity openAnswers() {
        // A fresh ask screen; row 0 is the single bottle thrown in setup.
        AskBottleActivity asks = Robolectric.buildActivity(AskBottleActivity.class).setup().get();
        ListView list = (ListView) asks.findViewById(R.id.taList);
        list.performItemClick(null, 0, 0);
        return AppHost.follow(asks, AnswerBottleActivity.class).get();
    }
}
