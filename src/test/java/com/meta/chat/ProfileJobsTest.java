/*
 * Tests the signed-in user's own profile screens and holds the shared steps PeopleJobsTest reuses.
 * newUser registers through AppHost and keeps each account's phone number in MOBS by uid, so
 * signIn can later log back in with it; the app acts as the last account registered or signed in.
 * startApp marks the privacy terms accepted and goes from the splash to the beach, and openMeTab
 * goes on to MainActivity and returns its Me fragment. profileOf, choose and toast read the
 * server's profile, tap a row in the latest list dialog and read the latest toast, and tests
 * compare screens with the server's saved profile.
 */
package com.meta.chat;

import static com.meta.chat.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.view.CustomSpinner;
import com.meta.chat.view.FlowView;
import com.meta.chat.view.ProfileViewPhoto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.api.ChatApi;
import app.config.ApiConfig;
import app.dao.EnumDao;
import app.image.Preferences;
import app.model.Filter;
import app.model.UserProfile;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.util.List;

/** Group 12, my own profile: the Me tab, my profile and its editor, album, gifts, impressions, services. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Before
    public void standIns() throws Exception {
        // Runs before every test, so accounts and server data from one test do not reach the next.
        AppHost.startStandIns();
    }

    // ------------------------------------------------------------------ shared steps (PeopleJobsTest too)

    /** Registers a phone account of the given sex and returns its username (the app is signed in as it). */
    static String newUser(String sex) throws Exception {
        String mob = AppHost.register(sex);
        // Registering also signs the app in, so ChatApi's uid at this point is the new account's
        // username.
        String uid = ChatApi.getInstance().getUid();
        // Stored so signIn can find the phone number for this uid later.
        MOBS.put(uid, mob);
        return uid;
    }

    /**
     * Shared by both test classes; nothing here clears it, and a uid is looked up only after its
     * own newUser call.
     */
    static final java.util.Map<String, String> MOBS = new java.util.HashMap<String, String>();

    /** Signs the app in as that account (getAcc, as the login screen does). */
    static void signIn(String uid) throws Exception {
        // Signs in with the phone number saved by newUser and a fixed password; a first reply
        // element of 1 means the login succeeded.
        Object[] reply = AppHost.request("getAcc", "acc", MOBS.get(uid), "password", "123456");
        assertEquals(1, reply[0]);
        // Afterwards ChatApi carries this uid, so the requests that follow act as this account.
        assertEquals(uid, ChatApi.getInstance().getUid());
    }

    /** Starts the app for the signed-in account (terms accepted): the splash leads to the beach. */
    static BeachActivity startApp() throws Exception {
        // Set before launch so the splash does not stop at the privacy terms.
        new Preferences(RuntimeEnvironment.getApplication()).setInt("agreeprivacy", 1);
        Activity splash = AppHost.launch().get();
        // Gives the splash its 3000 ms to move on to the beach before follow looks for it.
        AppHost.idleFor(3000);
        return AppHost.follow(splash, BeachActivity.class).get();
    }

    /** Starts the app and opens the Me tab from the beach. */
    static MeFragment openMeTab() throws Exception {
        BeachActivity beach = startApp();
        beach.findViewById(R.id.view_icon_my).performClick();
        MainActivity main = AppHost.follow(beach, MainActivity.class).get();
        // Lets the fragment transaction commit; before that, findFragmentByTag would return null
        // for TAB_ME.
        AppHost.idle();
        MeFragment me = (MeFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_ME);
        assertNotNull(me);
        return me;
    }

    static Object[] profileOf(String uid) throws Exception {
        // Element 1 of the reply is the profile JSON string the tests pass to UserProfile.
        return AppHost.request("getUserInfo", "username", uid);
    }

    /** Taps row index of the list in the latest dialog (ListChoiceDialog). */
    static void choose(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The list sits somewhere in the dialog's view tree, so it is found by type from the decor
        // view.
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        // A dialog list under Robolectric gets no layout pass of its own, so it is measured and
        // laid out at 480x800; the row view comes from the adapter, and an index past the end
        // fails there.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
    }

    static String toast() {
        // Null when no toast has been shown yet.
        return ShadowToast.getTextOfLatestToast();
    }

    // ------------------------------------------------------------------ jobs

    /** J12.1 + J12.2: header, counters and visitors; an unpaid user tapping the visitors row is sent to the offers. */
    @Test
    public void meTabShowsCountersAndVisitorsAndUpsellsTheVisitorList() throws Exception {
        String me = newUser("384");
        String fan = newUser("385");
        // Read while signed in as fan, so fan counts as a visitor; setUser, also sent as fan,
        // makes fan a fan of me.
        profileOf(me);
        AppHost.request("setUser", "username", me, "name", "x", "type", 0);
        signIn(me);

        MeFragment tab = openMeTab();
        // the counters and the visitors come in separate replies, in any order
        AppHost.waitFor(() -> tab.visitAdapter != null && tab.visitAdapter.getCount() == 1
                && ((TextView) tab.findView(R.id.tv_fans)).getText().toString().equals("1"));
        assertEquals("0", ((TextView) tab.findView(R.id.tv_Attents)).getText().toString());
        // The shown user id is ApiConfig.APP_ID, then "7", then the username.
        assertEquals(ApiConfig.APP_ID + "7" + me, ((TextView) tab.findView(R.id.iuseridtxt)).getText().toString());

        // The user has not paid, so the visitors row starts the VIP offers instead of the visitors
        // list.
        tab.findView(R.id.lay_visitList).performClick();
        Intent next = shadowOf(tab.getActivity()).getNextStartedActivity();
        assertEquals(PayPackageActivity.class.getName(), next.getComponent().getClassName());
    }

    /** J12.4 + J12.5: Me -> my profile page -> rename. */
    @Test
    public void myProfilePageRenamesMe() throws Exception {
        String me = newUser("384");
        MeFragment tab = openMeTab();
        tab.findView(R.id.lay_userinfo).performClick();
        MyProfileActivity page = AppHost.follow(tab.getActivity(), MyProfileActivity.class).get();
        AppHost.waitFor(() -> page.currentUser != null);
        // My profile page shows the same composed id as the Me tab.
        assertEquals(ApiConfig.APP_ID + "7" + me, page.uidView.getText().toString());

        page.findViewById(R.id.iv_edit_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_uname)).setText("新名字");
        dialog.findViewById(R.id.btn_ok).performClick();
        // The toast marks the server's answer, so the name can then be read back from the server.
        AppHost.waitFor(() -> "设置成功".equals(toast()));
        assertEquals("新名字", new UserProfile((String) profileOf(me)[1]).getName());
        // The new name is also set in the page's result intent for the screen that opened it.
        assertEquals("新名字", shadowOf(page).getResultIntent().getStringExtra("name"));
    }

    /** J12.6: Me -> edit my profile: name, a dictionary spinner, a trait; saved on the server. */
    @Test
    public void editingMyProfileSavesItOnTheServer() throws Exception {
        String me = newUser("385");
        MeFragment tab = openMeTab();
        AppHost.waitFor(() -> tab.userInfo != null);
        tab.findView(R.id.tv_editmyinfo).performClick();
        MyProfileEditActivity edit = AppHost.follow(tab.getActivity(), MyProfileEditActivity.class).get();
        AppHost.idle();

        edit.userNameEdit.setText("小红");
        // An empty introduction is saved as the default text checked below.
        edit.profileEdit.setText("");
        edit.eduSpinner.performClick();
        // choose(2) taps the third education row; reading the same adapter item gives the id that
        // should be saved.
        choose(2);
        Filter edu = (Filter) edit.eduSpinner.getAdapter().getItem(2);
        edit.traitText.performClick();
        AlertDialog traits = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the first trait and confirms; one trait should be saved.
        traits.getListView().performItemClick(null, 0, 0);
        traits.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        edit.rightButton.performClick();
        AppHost.waitFor(edit::isFinishing);
        assertEquals("设置成功", toast());

        UserProfile saved = new UserProfile((String) profileOf(me)[1]);
        assertEquals("小红", saved.getName());
        assertEquals(edu.getId(), saved.getInt("edu"));
        assertEquals(1, saved.getTraits().size());
        assertEquals(edit.traitNames[0], saved.getTraits().get(0).getName());
        // The emptied introduction comes back from the server as this fixed default sentence.
        assertEquals("这人很懒，什么都没写", saved.getProfile());

        // the Me tab gets the saved profile back, and the next edit starts from it
        shadowOf(tab.getActivity()).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        tab.findView(R.id.tv_editmyinfo).performClick();
        MyProfileEditActivity again = AppHost.follow(tab.getActivity(), MyProfileEditActivity.class).get();
        // The new editor starts from the name just saved, not the one the tab had before.
        assertEquals("小红", again.userNameEdit.getText().toString());
    }

    /** J12.7: My album: add a photo from the gallery, view it full screen, delete it; replace the avatar (crop). */
    @Test
    public void albumAddsViewsAndDeletesAPhotoAndReplacesTheAvatar() throws Exception {
        String me = newUser("384");
        MeFragment tab = openMeTab();
        tab.findView(R.id.tv_myalum).performClick();
        MySuccessActivity album = AppHost.follow(tab.getActivity(), MySuccessActivity.class).get();
        AppHost.waitFor(() -> album.currentUser != null);
        ProfileViewPhoto photos = album.photoView;
        // Cell 0 is the avatar and cell 1 the add cell while there are no photos.
        assertEquals("addimg", photos.photoKeys.get(1));

        photos.onItemClick(photos.photoGrid, null, 1, 1);
        // Row 0 of the source menu opens the gallery with ACTION_PICK.
        choose(0);
        Intent pick = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content resolver returns a 20x20 PNG for that URI, so the picked picture can be
        // decoded.
        shadowOf(album.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
        // the server cannot be reached: the upload fails, and the add cell takes a picture again
        ApiConfig.setBaseUrl("127.0.0.1:9/");
        try {
            shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
            AppHost.waitFor(() -> photos.uploadBitmap == null);
        } finally {
            // Reset in finally, so a failed wait does not leave later steps and tests pointed at
            // the unreachable address.
            ApiConfig.setBaseUrl("");
        }
        photos.onItemClick(photos.photoGrid, null, 1, 1);
        choose(0);
        pick = shadowOf(album).getNextStartedActivityForResult().intent;
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // A successful upload puts the photo's key, starting with "A", into cell 1.
        AppHost.waitFor(() -> photos.photoKeys.get(1).startsWith("A"));
        String key = photos.photoKeys.get(1);
        assertEquals(1, new UserProfile((String) profileOf(me)[1]).getPhotos().size());

        photos.onItemClick(photos.photoGrid, null, 1, 1);
        Intent viewer = shadowOf(album).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(0, viewer.getIntExtra("index", -1)); // the first photo: the empty avatar cell is not one

        // Long press on the photo, then row 0 of the menu, deletes it from the grid and from the
        // server.
        photos.onItemLongClick(photos.photoGrid, null, 1, 1);
        choose(0);
        AppHost.waitFor(() -> !photos.photoKeys.contains(key));
        assertEquals(0, new UserProfile((String) profileOf(me)[1]).getPhotos().size());

        // Avatar: long press on cell 0 -> gallery -> crop -> upload as the avatar.
        photos.onItemLongClick(photos.photoGrid, null, 0, 0);
        choose(0);
        Intent avatarPick = shadowOf(album).getNextStartedActivityForResult().intent;
        shadowOf(album).receiveResult(avatarPick, Activity.RESULT_OK, new Intent().setData(picture));
        // For the avatar, the pick is followed by a crop intent, and only the crop's result is
        // uploaded.
        Intent crop = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(album).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(picture));
        // Cell 0 becomes "U" plus my username once the avatar upload ends.
        AppHost.waitFor(() -> ("U" + me).equals(photos.photoKeys.get(0)));
        // The album sets result code 1 for the screen that opened it.
        assertEquals(1, shadowOf(album).getResultCode());

        // back on the Me tab, the new avatar replaces the one shown (size 45)
        ImageView head = (ImageView) tab.findView(R.id.iv_my_photo);
        AppHost.waitFor(() -> head.getDrawable() instanceof BitmapDrawable);
        Bitmap old = ((BitmapDrawable) head.getDrawable()).getBitmap();
        // Delivering the album's result to MainActivity makes the Me tab load the avatar again
        // into a new bitmap.
        shadowOf(tab.getActivity()).receiveResult(album.getIntent(), 1, shadowOf(album).getResultIntent());
        AppHost.waitFor(() -> ((BitmapDrawable) head.getDrawable()).getBitmap() != old);
    }

    /** J12.8 + J12.9: gifts and impressions pages; another user's greeting shows as a counted word. */
    @Test
    public void impressionsPageCountsAGreetingAndTheGiftPageShowsNone() throws Exception {
        String me = newUser("384");
        newUser("385");
        // Sent while signed in as the second account: it gives me the impression with index 2,
        // then the session goes back to me.
        AppHost.request("setTag", "username", me, "name", "x", "tag", 2);
        signIn(me);
        MeFragment tab = openMeTab();

        tab.findView(R.id.tv_mypraise).performClick();
        MySuccessActivity praise = AppHost.follow(tab.getActivity(), MySuccessActivity.class).get();
        AppHost.waitFor(() -> praise.currentUser != null);
        FlowView words = praise.wordFlowView;
        assertEquals(1, words.getChildCount());
        String word = praise.getResources().getStringArray(R.array.arr_man)[2];
        // The word is item 2 of arr_man, shown with its count as " x1".
        assertEquals(word + " x1", ((TextView) words.getChildAt(0)).getText().toString());
        // the section is as high as its one row of words (with the spacing above it)
        AppHost.idleFor(100);
        View section = praise.findViewById(R.id.lay_wordsflow);
        // Worked example: one 40 px row with 10 px verticalSpacing gives a 50 px section.
        assertEquals(words.getChildAt(0).getHeight() + words.verticalSpacing, section.getLayoutParams().height);

        tab.findView(R.id.tv_mygift).performClick();
        MySuccessActivity gifts = AppHost.follow(tab.getActivity(), MySuccessActivity.class).get();
        AppHost.waitFor(() -> gifts.currentUser != null);
        // A new user has no gifts, so the empty text shows inside the visible gift section.
        assertEquals(View.VISIBLE, gifts.findViewById(R.id.tv_nogift).getVisibility());
        assertEquals(View.VISIBLE, gifts.findViewById(R.id.lay_gift).getVisibility());
    }

    /** J13.6 (Me -> my services): the three sections load; a new user sees the empty placeholders. */
    @Test
    public void myServicesShowsEmptySections() throws Exception {
        newUser("384");
        MeFragment tab = openMeTab();
        tab.findView(R.id.tv_myservice).performClick();
        AccountActivity services = AppHost.follow(tab.getActivity(), AccountActivity.class).get();
        // The three sections load from separate replies; the test waits for the gift placeholder,
        // then checks the award one.
        AppHost.waitFor(() -> services.findViewById(R.id.tv_nogift).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, services.findViewById(R.id.tv_noaward).getVisibility());
    }

    // ------------------------------------------------------------------ rules

    /** Profile fields and dictionaries: stored values preselect the editor (height end, house, blood), trait sums decode by bits, an untouched save keeps them. */
    @Test
    public void profileFieldsAndDictionariesSurviveAnUntouchedSave() throws Exception {
        String me = newUser("384");
        // Height 300, trait 5, house 1 and blood 3 are stored before the editor opens.
        AppHost.request("setUserinfo", "height", 300, "trait", 5, "hous", 1, "blood", 3);
        MeFragment tab = openMeTab();
        AppHost.waitFor(() -> tab.userInfo != null);
        tab.findView(R.id.tv_editmyinfo).performClick();
        MyProfileEditActivity edit = AppHost.follow(tab.getActivity(), MyProfileEditActivity.class).get();
        AppHost.idle();

        // Traits are summed bits: 5 is binary 101, bits 0 and 2, so two traits; -1 gives none.
        assertEquals(2, edit.getTraitsByValue(5).size());
        assertEquals(0, edit.getTraitsByValue(-1).size());
        // A height of 300 is past every range, so the spinner selects the last, open-ended entry.
        assertEquals("190以上", edit.heightSpinner.getSelectedItem().toString());
        assertEquals("有", edit.houseSpinner.getSelectedItem().toString());
        // The blood label for 3 comes from EnumDao, so the check follows whatever name that
        // dictionary holds.
        assertEquals(new EnumDao(edit).nameOf(3, EnumDao.TYPE_BLOOD), edit.bloodSpinner.getSelectedItem().toString());
        // Saving without touching any field must send the stored values back unchanged, 300, 5, 1
        // and 3.
        edit.rightButton.performClick();
        AppHost.waitFor(edit::isFinishing);
        UserProfile saved = new UserProfile((String) profileOf(me)[1]);
        assertEquals(300, saved.getHeight());
        assertEquals(5, saved.getInt("trait"));
        assertEquals(1, saved.getInt("hous"));
        assertEquals(3, saved.getInt("blood"));
    }

    /** Opening the trait and hobby dialogs and cancelling them keeps the saved traits and hobbies. */
    @Test
    public void cancelledTraitAndHobbyDialogsKeepWhatWasSaved() throws Exception {
        String me = newUser("385");
        AppHost.request("setUserinfo", "trait", 5, "hobby", 3);
        MeFragment tab = openMeTab();
        AppHost.waitFor(() -> tab.userInfo != null);
        tab.findView(R.id.tv_editmyinfo).performClick();
        MyProfileEditActivity edit = AppHost.follow(tab.getActivity(), MyProfileEditActivity.class).get();
        AppHost.idle();
        edit.traitText.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        edit.hobbyText.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets the dialog dismissals finish before saving.
        AppHost.idle();
        edit.rightButton.performClick();
        AppHost.waitFor(edit::isFinishing);
        UserProfile saved = new UserProfile((String) profileOf(me)[1]);
        assertEquals(5, saved.getInt("trait"));
        assertEquals(3, saved.getInt("hobby"));
    }

}
