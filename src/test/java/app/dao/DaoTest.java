/*
 * Checks the DAO classes against the app's database through Robolectric's context. Contact and
 * bottle rows are kept per owner, the name given as the second constructor argument, and come back
 * sorted and filtered as the assertions show. TaDao lists contacts newest first with one admin
 * entry always last, BottleDao pages records before a time, EnumDao names ids, and MeetDao splits
 * rooms by whether the owner made them.
 */
package app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.model.ChatMessage;
import app.model.Conversation;
import app.model.Room;

/**
 * The DAOs' queries on the app database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DaoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a contact row whose name is what findTa looks up, while the user id carries a "nick-"
     * prefix so the test can tell the two fields apart.
     */
    private static Conversation contact(String username, long time) {
        Conversation c = new Conversation();
        c.setName(username);
        c.setUserId("nick-" + username);
        c.setAvatar("key");
        c.setTimestamp(time);
        return c;
    }

    @Test
    public void contactsAreNewestFirstAndAlwaysListAdmin() {
        TaDao dao = new TaDao(context, "me");
        // With no rows stored, the list still holds one admin entry.
        List<Conversation> empty = dao.listContacts();
        assertEquals(1, empty.size());
        assertEquals("admin", empty.get(0).getName());

        dao.insertTa(contact("old", 100));
        dao.insertTa(contact("new", 200));
        // A row of owner "other" with the newest time must not show up in the "me" list.
        new TaDao(context, "other").insertTa(contact("foreign", 300));
        List<Conversation> list = dao.listContacts();
        assertEquals(3, list.size());
        assertEquals("new", list.get(0).getName());
        assertEquals("nick-new", list.get(0).getUserId());
        assertEquals("old", list.get(1).getName());
        assertEquals("admin", list.get(2).getName());

        // a stored admin row is not listed twice
        dao.insertTa(contact("admin", 50));
        assertEquals(3, dao.listContacts().size());

        Conversation changed = contact("old", 400);
        changed.setUnread(2);
        // updateTa matches the row by name and returns the count of rows changed, 1 here.
        assertEquals(1, (int) dao.updateTa(changed));
        assertEquals(2, dao.findTa("old").getUnread());
        // findTa only sees this DAO's owner, so the row stored for "other" is not found.
        assertNull(dao.findTa("foreign"));
    }

    @Test
    public void bottlesBeforeATimeAreNewestFirstAndLimited() {
        BottleDao dao = new BottleDao(context, "me");
        for (long t = 1; t <= 5; t++) {
            ChatMessage m = new ChatMessage("u" + t, "", "msg" + t);
            m.setCreateTime(t * 1000);
            dao.insertRecord(m);
        }
        ChatMessage foreign = new ChatMessage("x", "", "x");
        foreign.setCreateTime(2500);
        new BottleDao(context, "other").insertRecord(foreign);

        // Of the rows at 1000 to 5000, the limit 4000 excludes the 4000 row itself, so 3000 and
        // 2000 come back, newest first, cut to two.
        List<ChatMessage> list = dao.listBefore(4000, 2);
        assertEquals(2, list.size());
        assertEquals(3000, list.get(0).getCreateTime());
        assertEquals(2000, list.get(1).getCreateTime());
        assertEquals("msg3", list.get(0).getContent());
        // With room for ten, only 1000, 2000 and 3000 qualify; the other owner's 2500 stays out.
        assertEquals(3, dao.listBefore(4000, 10).size());
    }

    @Test
    public void anEnumIdWithNoRowHasAnEmptyName() {
        // No row has id -1, so nameOf gives an empty string rather than null.
        assertEquals("", new EnumDao(context).nameOf(-1, EnumDao.TYPE_BLOOD));
    }

    @Test
    public void meetsAreSplitByOwnerFlag() {
        MeetDao dao = new MeetDao(context, "me");
        // Room 1 is made by "me" with no other users; room 2 is made by "ann" and lists "me" among
        // its users.
        dao.insertMeet(new Room("{'id':'1','state':'0','user':{'username':'me'},'users':[]}"));
        dao.insertMeet(new Room("{'id':'2','state':'0','user':{'username':'ann'},'users':[{'username':'me'}]}"));
        // The last argument picks the side: 0 gives rooms whose user is this owner, 1 gives rooms
        // made by others that the owner is in.
        List<Room> mine = dao.queryMeets(0, 10, 0);
        assertEquals(1, mine.size());
        assertEquals(1, mine.get(0).getInt("id"));
        List<Room> others = dao.queryMeets(0, 10, 1);
        assertEquals(1, others.size());
        // taking part in a meet stores state 1, read back over the JSON's value
        assertEquals(1, others.get(0).getInt("state"));
    }
}
