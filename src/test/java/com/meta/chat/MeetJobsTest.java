/*
 * Tests of the meet screens: the city and My lists in MeetFragment, footer paging, and joining or
 * starting a meet with and without an avatar. openMeets goes from the beach to MainActivity and
 * adds the fragment. openMeetsWithAvatar first uploads a photo and waits for the profile flag, so
 * the avatar checks pass and requests reach the server. The fields main and meets carry the
 * current screen and fragment between the helpers and each test body.
 */
package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.driftbottle.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.config.ApiConfig;
import app.image.Preferences;

/**
 * Meets (J14.6–J14.10). MainActivity has no "Meet" tab, so the test makes MeetFragment the way
 * MainActivity's tab loader does (by class name, into realtabcontent under the tag "Meet").
 * The stand-in seeds one city meet; its users own no meet coupon, so joining and starting end in
 * the server's "no coupon" answer.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetJobsTest {
    private static final String NO_COUPON = "没有“约会券”哦，去海滩抽取吧！";
    private MainActivity main;
    private MeetFragment meets;

    private void openMeets(BeachActivity beach) throws Exception {
        beach.findViewById(R.id.view_icon_msg).performClick();
        main = AppHost.follow(beach, MainActivity.class).get();
        addMeetTab();
    }

    private void addMeetTab() throws Exception {
        // The class is found by name and built with its no-argument constructor. commitNow
        // attaches it synchronously, so its views exist before the wait.
        meets = (MeetFragment) Class.forName("com.meta.chat." + "Meet" + "Fragment").newInstance();
        main.getSupportFragmentManager().beginTransaction().add(R.id.realtabcontent, meets, "Meet").commitNow();
        // Loading is asynchronous, so the wait ends only once the adapter holds a row with this
        // subject.
        AppHost.waitFor(() -> cityRow("周末海边散步") != null);
    }

    /** The city list's row with the given subject, bound as the list binds it. */
    private View cityRow(String subject) {
        ListAdapter adapter = meets.cityListView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, meets.cityListView);
            if (((TextView) row.findViewById(R.id.tv_subject)).getText().toString().equals(subject)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void browsingMeetsListsTheCityMeetsThenMine() throws Exception {
        openMeets(AppHost.atBeach("1"));
        assertEquals(View.VISIBLE, cityRow("周末海边散步").findViewById(R.id.btn_request_meet).getVisibility());
        // The default of -1 makes the wait pass only when opening My sets the count to 0, not when
        // the key is removed.
        new Preferences(main).putInt("meet_unread", 3);
        meets.myTab.performClick();
        AppHost.waitFor(() -> new Preferences(main).getInt("meet_unread", -1) == 0);
        assertEquals(View.VISIBLE, meets.myRefreshView.getVisibility());
        assertEquals(View.GONE, meets.cityRefreshView.getVisibility());

        // the next page cannot be had: the next pull-up asks for the same page again
        ApiConfig.setBaseUrl("127.0.0.1:9/");
        try {
            meets.onFooterRefresh(meets.myRefreshView);
            AppHost.waitFor(() -> !meets.progressDialog.isShowing());
        } finally {
            ApiConfig.setBaseUrl("");
        }
        // If the failed load had advanced the index, it would read 2 here.
        assertEquals(1, meets.myListView.pageIndex);
    }

    /** The user puts up an avatar (the upload ProfileViewPhoto sends); the Me tab then reloads the profile. */
    private void openMeetsWithAvatar(BeachActivity beach) throws Exception {
        // A one-slot array lets the lambda record the callback's first argument; waitFor polls
        // until it is set.
        final Object[] reply = new Object[1];
        ApiRequest upload = new ApiRequest(RuntimeEnvironment.getApplication(), (s, d, t) -> reply[0] = s, "upload");
        upload.setStream(new ByteArrayInputStream(new byte[] {(byte) 0x89, 'P', 'N', 'G'}));
        upload.addParam("type", 11);
        ChatApi.getInstance().dispatch(upload);
        AppHost.waitFor(() -> reply[0] != null);
        beach.findViewById(R.id.view_icon_msg).performClick();
        main = AppHost.follow(beach, MainActivity.class).get();
        main.tabHost.setCurrentTabByTag(MainActivity.TAB_ME);
        // Switching to the Me tab reloads the profile. hasProStateBit8 turning true is what the
        // test takes as the uploaded avatar being on record, and only then is the meet tab added.
        AppHost.waitFor(() -> new Preferences(main).getProfile().hasProStateBit8());
        addMeetTab();
    }

    @Test
    public void askingToJoinAMeetSendsTheRequest() throws Exception {
        openMeetsWithAvatar(AppHost.atBeach("2"));
        cityRow("周末海边散步").findViewById(R.id.btn_request_meet).performClick();
        // With an avatar, the join request reaches the server, and its refusal arrives later as a
        // toast, so the test waits for that exact text.
        AppHost.waitFor(() -> NO_COUPON.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void askingToJoinWithoutAnAvatarLeadsToThePhotoUpload() throws Exception {
        openMeets(AppHost.atBeach("1"));
        cityRow("周末海边散步").findViewById(R.id.btn_request_meet).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("为了体现您的约会诚意,请先上传头像!"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets the dialog click's start request run before the started intent is read.
        AppHost.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MySuccessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("photo", next.getStringExtra("profileType"));
    }

    @Test
    public void startingAMeetWithASubjectSendsItToTheServer() throws Exception {
        openMeetsWithAvatar(AppHost.atBeach("1"));
        meets.rootView.findViewById(R.id.launchMeet).performClick();
        MeetLaunchActivity launch = AppHost.follow(main, MeetLaunchActivity.class).get();

        launch.subjectView.performClick();
        MeetEditActivity edit = AppHost.follow(launch, MeetEditActivity.class).get();
        edit.subjectEdit.setText("一起去看海");
        edit.rightButton.performClick();
        assertTrue(edit.isFinishing());
        // Robolectric returns no result on its own, so the edit screen's result is handed to
        // launch with edit's own intent as the request.
        shadowOf(launch).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("一起去看海", launch.subjectView.getText().toString());

        launch.rightButton.performClick();
        AppHost.waitFor(() -> NO_COUPON.equals(ShadowToast.getTextOfLatestToast()));
        // The server's refusal leaves the launch screen open.
        assertTrue(!launch.isFinishing());
    }

    @Test
    public void startingAMeetWithoutAnAvatarLeadsToTheMeTab() throws Exception {
        openMeets(AppHost.atBeach("2"));
        meets.rootView.findViewById(R.id.launchMeet).performClick();
        MeetLaunchActivity launch = AppHost.follow(main, MeetLaunchActivity.class).get();
        launch.subjectView.performClick();
        // The subject comes back as an edit-screen result with code 1, skipping MeetEditActivity,
        // so the avatar check is the first thing the submit hits.
        shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivity(), 1, new Intent().putExtra("subject", "一起去看海"));
        launch.rightButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("必须上传头像后才能发起约会哦!", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Me", next.getStringExtra("tag"));
    }

    @Test
    public void aMeetWithoutASubjectIsNotSent() throws Exception {
        openMeets(AppHost.atBeach("2"));
        meets.rootView.findViewById(R.id.launchMeet).performClick();
        MeetLaunchActivity launch = AppHost.follow(main, MeetLaunchActivity.class).get();
        // With no subject, the check fails before any request is made, so the toast is there at
        // once without waiting.
        launch.rightButton.performClick();
        assertEquals("约会主题不能为空", ShadowToast.getTextOfLatestToast());
    }
}
