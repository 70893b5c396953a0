/*
 * Stores chat room messages as ChatMessage rows in m_chatroom for one account, with each row tied
 * to a chatroom id. Each method hands a DbCallback to the inherited execute, with 0 for queries
 * and 1 for writes. Rows convert through toContentValues and fillFromCursor, reached by the static
 * valuesOf and readRecord bridges. There are two listings: listBeforeByChatroom pages a room's
 * history backward by time, and listTopByChatroom returns that room's rows whose top column is 1,
 * newest first.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatroomDao extends BaseDao {

    public static String TABLE_NAME = "m_chatroom";
    /**
     * Account that chatroom listings, username deletes and tag clears filter on, and that every
     * written row is stamped with.
     */
    public String account;

    public ChatroomDao(Context context, String account) {
        super(context);
        this.account = account;
    }

    public void deleteByUsername(final String username) {
        execute(1, new DbCallback<Void>() {
            @Override
            public Void execute(SQLiteDatabase db) {
                // Removes every row for this username under this account, across all rooms.
                db.delete(TABLE_NAME, "username = ? and account=?", new String[]{username,
                        account});
                return null;
            }
        });
    }

    /**
     * sortLevel is stored in sex, messageJson in parts and optionsJson in option. chatroomid and
     * top are written here; fillFromCursor does not read those columns back, but the option it
     * loads carries the same room and top.
     */
    private ContentValues toContentValues(ChatMessage record) {
        // No id is put, so inserts get a database-assigned id and updates leave the stored id
        // unchanged.
        ContentValues values = new ContentValues();
        values.put("username", record.getSender());
        values.put("time", record.getCreateTime());
        values.put("msg", record.getContent());
        values.put("flag", record.getDirection());
        values.put("type", record.getMediaType());
        values.put("tag", record.getContentType());
        values.put("tip", record.getExtra());
        values.put("account", account);
        values.put("name", record.getAttachment());
        values.put("chatroomid", record.getChatroomId());
        values.put("option", record.getOptionsJson());
        values.put("sex", record.getSortLevel());
        values.put("parts", record.getMessageJson());
        values.put("top", record.getTop());//是否置顶
        return values;
    }

    public Integer updateRecord(final ChatMessage record) {
        return execute(1, new DbCallback<Integer>() {
            @Override
            public Integer execute(SQLiteDatabase db) {
                // Matches on local id only and overwrites every mapped column with the record's
                // current values, including chatroomid, top and account.
                return db.update(TABLE_NAME, valuesOf(ChatroomDao.this, record), "id = ? ",
                        new String[]{record.getLocalId() + ""});
            }
        });
    }

    public Integer clearTagByUsername(final String username) {
        return execute(1, new DbCallback<Integer>() {
            @Override
            public Integer execute(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                // Resets rows tagged 2 for this user to tag 0 with an empty tip; the number of
                // rows changed is returned.
                values.put("tag", "0");
                values.put("tip", "");
                return db.update(TABLE_NAME, values, "account=? and username = ? and tag=2 ",
                        new String[]{account, username});
            }
        });
    }

    public Integer deleteAll() {
        return execute(1, new DbCallback<Integer>() {
            @Override
            public Integer execute(SQLiteDatabase db) {
                // No where clause, so rows of every account and room are deleted.
                return db.delete(TABLE_NAME, null, null);
            }
        });
    }

    public Integer clearAllTags() {
        return execute(1, new DbCallback<Integer>() {
            @Override
            public Integer execute(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                // Same reset as clearTagByUsername, across all usernames of this account.
                values.put("tag", "0");
                values.put("tip", "");
                return db.update(TABLE_NAME, values, "account=? and tag=2 ",
                        new String[]{account});
            }
        });
    }

    public List<ChatMessage> listBeforeByChatroom(final long before, final int limit, final int chatroomId) {
        return execute(0, new DbCallback<List<ChatMessage>>() {
            @Override
            public List<ChatMessage> execute(SQLiteDatabase db) {
                // chatroomId is passed as text for the placeholder. For example, before=9000,
                // limit=30 and chatroomId=12 return up to 30 rows of room 12 older than 9000,
                // newest first. The oldest time returned is the next page's before.
                cursor = db.query(TABLE_NAME, null, "time < ? and account=? and chatroomid=? ",
                        new String[]{Long.toString(before), account, chatroomId + ""}, null, null, " time desc",
                        limit + "");

                List<ChatMessage> tmp = new ArrayList<ChatMessage>();
                while (cursor.moveToNext()) {
                    ChatMessage record = new ChatMessage();
                    readRecord(ChatroomDao.this, cursor, record);
                    tmp.add(record);
                }
                return tmp;
            }
        });
    }

    //置顶
    public List<ChatMessage> listTopByChatroom(final long before, final int limit, final int chatroomId) {
        return execute(0, new DbCallback<List<ChatMessage>>() {
            @Override
            public List<ChatMessage> execute(SQLiteDatabase db) {
                // Filters on account, room and top=1, then orders newest first and caps the result
                // at limit rows.
                cursor = db.query(TABLE_NAME, null, "account=? and chatroomid=? and top=1 ",
                        new String[]{account, chatroomId + ""}, null, null, " time desc",
                        limit + "");

                List<ChatMessage> tmp = new ArrayList<ChatMessage>();
                // Each pinned row becomes its own ChatMessage; no pinned rows gives an empty list.
                while (cursor.moveToNext()) {
                    ChatMessage record = new ChatMessage();
                    readRecord(ChatroomDao.this, cursor, record);
                    tmp.add(record);
                }
                return tmp;
            }
        });
    }

    public void deleteById(final int id) {
        execute(1, new DbCallback<Void>() {
            @Override
            public Void execute(SQLiteDatabase db) {
                // Deletes by local id alone, whatever the account or room.
                db.delete(TABLE_NAME, "id = ? ", new String[]{id + ""});
                return null;
            }
        });
    }

    public Long insertRecord(final ChatMessage record) {
        return execute(1, new DbCallback<Long>() {
            @Override
            public Long execute(SQLiteDatabase db) {
                // Returns the new row id, or -1 if the insert fails.
                return db.insert(TABLE_NAME, null, valuesOf(ChatroomDao.this, record));
            }
        });
    }

    private void fillFromCursor(Cursor cursor, ChatMessage record) {
        // sex is read back into sortLevel and parts into messageJson, mirroring toContentValues,
        // along with id into localId.
        record.setLocalId(cursor.getInt(cursor.getColumnIndex("id")));
        record.setSender(cursor.getString(cursor.getColumnIndex("username")));
        record.setCreateTime(cursor.getLong(cursor.getColumnIndex("time")));
        record.setContent(cursor.getString(cursor.getColumnIndex("msg")));
        record.setDirection(cursor.getInt(cursor.getColumnIndex("flag")));
        record.setMediaType(cursor.getInt(cursor.getColumnIndex("type")));
        record.setContentType(cursor.getInt(cursor.getColumnIndex("tag")));
        record.setExtra(cursor.getString(cursor.getColumnIndex("tip")));
        record.setAttachment(cursor.getString(cursor.getColumnIndex("name")));
        record.setOptionsJson(cursor.getString(cursor.getColumnIndex("option")));
        record.setMessageJson(cursor.getString(cursor.getColumnIndex("parts")));
        record.setSortLevel(cursor.getInt(cursor.getColumnIndex("sex")));
    }

    public static void readRecord(ChatroomDao table, Cursor c, ChatMessage record) {
        // Static bridge to the private fillFromCursor, given the instance that callbacks pass as
        // ChatroomDao.this.
        table.fillFromCursor(c, record);
    }

    public static ContentValues valuesOf(ChatroomDao table, ChatMessage record) {
        // Static bridge to toContentValues; it needs the instance because the values carry its
        // account.
        return table.toContentValues(record);
    }

}
