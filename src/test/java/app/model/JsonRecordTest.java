/*
 * Checks how JsonRecord and the Room, ChatMessage and PushMessage models read the app's JSON text.
 * Keys match without regard to case, and typed getters fall back to fixed values. Nested objects
 * and arrays stay as text that later parses into records, and lists can arrive as objects joined
 * by commas. ChatMessage also reads options from a marker in its content and splits its extra
 * field, while PushMessage carries its parts and options as embedded strings.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Parsing of the app's JSON: single quotes, case-insensitive keys, lists sent as "{..},{..},".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonRecordTest {

    @Test
    public void singleQuotedObjectWithLowercasedKeys() {
        JsonRecord r = new JsonRecord("{'UserName':'bob','Age':'23','vip':'true','h':12.5}");
        // Keys are matched without case, so "username" and "USERNAME" both reach "UserName".
        assertEquals("bob", r.getString("username"));
        assertEquals("bob", r.getString("USERNAME"));
        // Values given as quoted strings still convert: '23' reads as 23 and 'true' as true.
        assertEquals(23, r.getInt("age"));
        assertTrue(r.getBoolean("vip"));
        assertEquals(12.5, r.getDouble("h"), 0.001);
        // missing or non-integer values
        assertEquals(-1, r.getInt("missing"));
        // 12.5 is not an integer, so getInt gives the same -1 as a missing key.
        assertEquals(-1, r.getInt("h"));
        assertEquals("", r.getString("missing"));
        // getShort falls back to 0, not to -1 as getInt does.
        assertEquals(0, r.getShort("missing"));
    }

    @Test
    public void nestedValuesStayJsonText() {
        // The nested user object and the users array are read back as records: getUser gives one,
        // and getUsers gives one per array element.
        Room room = new Room("{'id':'7','user':{'username':'ann'},'users':[{'username':'a'},{'username':'b'}]}");
        assertEquals("ann", room.getUser().getString("username"));
        List<MessagePart> users = room.getUsers();
        assertEquals(2, users.size());
        assertEquals("b", users.get(1).getString("username"));
    }

    @Test
    public void invalidOrEmptyTextLeavesRecordEmpty() {
        JsonRecord r = new JsonRecord("not json");
        assertTrue(r.getValues().isEmpty());
        // With nothing parsed there is no JSON text, so toString returns null.
        assertNull(r.toString());
        assertTrue(new JsonRecord("").getValues().isEmpty());
    }

    @Test
    public void listJoinedByCommaWithTrailingSeparator() {
        List<MessagePart> parts = JsonRecord.parseAttrList("{'item':'a'},{'item':'b'},");
        assertEquals(2, parts.size());
        assertEquals("a", parts.get(0).getString("item"));
        // parseList also takes a bracketed array and builds each element through the creator that
        // Room supplies.
        List<Room> rooms = JsonRecord.parseList("[{'id':'1'},{'id':'2'},{'id':'3'}]", Room.creator());
        assertEquals(3, rooms.size());
        assertEquals(3, rooms.get(2).getInt("id"));
        // a broken tail keeps what parsed before it
        assertEquals(0, JsonRecord.parseAttrList("{'a':").size());
    }

    @Test
    public void setValueLowercasesKeyAndKeepsJsonText() {
        JsonRecord r = new JsonRecord("{'a':'1'}");
        // setValue stores under the lowercased key, so getInt("state") finds it, while the JSON
        // text given to the constructor is left as it was.
        r.setValue("State", 3);
        assertEquals(3, r.getInt("state"));
        assertEquals("{'a':'1'}", r.toString());
    }

    @Test
    public void chatMessageOptionsFromContentMarker() {
        // The last two arguments are read back below, 5 as the room and 1 as top.
        ChatMessage m = new ChatMessage("u1", "att", "hi", 0, 5, 1);
        assertEquals("5", m.getRoom());
        assertEquals(1, m.getTop());
        // Content holding a single quote, the same quote the parser accepts around strings, still
        // comes back whole as the text part.
        assertEquals("it's", new ChatMessage("u1", "att", "it's", 0, 5, 1).getParts().get(0).getString("text"));
        // The marker after "opt=" holds key::value entries separated by ';' and closed by '>',
        // here id B7 and gold 20.
        m.setContent("question opt=id::B7;gold::20>");
        assertEquals("B7", m.getId());
        assertEquals("20", m.getGold());
        // entries of the old options stay behind the marker's
        assertEquals("5", m.getRoom());
    }

    @Test
    public void chatMessagePartsAndExtraFields() {
        ChatMessage m = new ChatMessage("u1", "att", "hello");
        assertEquals("hello", m.getParts().get(0).getString("text"));
        assertEquals("it's", new ChatMessage("u1", "att", "it's").getParts().get(0).getString("text"));
        m.setContentType(5);
        // Under content type 5 the extra field splits on "||" into three parts, and the third is
        // read as a whole number.
        m.setExtra("a||b||12");
        assertEquals("a", m.getFirstPart());
        assertEquals("b", m.getSecondPart());
        assertEquals(12, m.getThirdPartNumber());
        m.setExtra("a||b||x");
        // A third part that is not a number reads as 0.
        assertEquals(0, m.getThirdPartNumber());
        m.setContentType(0);
        // Under content type 0 the parts are not split out, so the first part is empty.
        assertEquals("", m.getFirstPart());
    }

    @Test
    public void notificationPartsAndOptions() {
        // parts and options are JSON strings inside the object, and parts uses the comma-joined
        // list form with a trailing comma.
        PushMessage n = new PushMessage("{'name':'ann','parts':\"{'type':'text','text':'hi'},\",'options':\"{'bottleid':'9'}\"}");
        assertEquals("ann", n.getName());
        assertEquals("hi", n.getParts().get(0).getString("text"));
        assertEquals("9", n.getBottleId());
        // resetOptions empties only the options: bottleId falls back to "" while the record's
        // other values remain.
        n.resetOptions();
        assertEquals("", n.getBottleId());
        assertFalse(n.getValues().isEmpty());
    }

    @Test
    public void chatMessageFromANotificationWithAnUnreadableTimeKeepsItsFields() {
        // Whatever becomes of the sendtime value, sender, content and sort level are still taken
        // from taname, msg and sex.
        ChatMessage m = new ChatMessage(new PushMessage("{'taname':'ann','name':'安','msg':'你好','sendtime':'2026-01-01 10:00:00','sex':'384'}"));
        assertEquals("ann", m.getSender());
        assertEquals("你好", m.getContent());
        assertEquals(384, m.getSortLevel());
    }
}
