/*
 * Reads and writes ChatMessage rows in the m_bottle table for one account. Each public method
 * wraps its SQL in a DbCallback and hands it to the inherited execute, passing 0 for queries and 1
 * for inserts, updates and deletes. Rows go in through toContentValues and come out through
 * fillFromCursor. Both are reached through the static valuesOf and readRecord, so the anonymous
 * callbacks can pass BottleDao.this. Username lookups and tag clearing are limited to the
 * constructor's account, but deleteById, updateRecord and deleteAll are not.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class BottleDao extends BaseDao {

    public static String TABLE_NAME = "m_bottle";
    /**
     * Account that the username queries and tag clears are limited to; it is also written into the
     * account column of every row this DAO inserts or updates.
     */
    public String account;

    public BottleDao(Context context, String account) {
        super(context);
        this.account = account;
    }

    public void deleteByUsername(final String username) {
        execute(1, new DbCallback<Void>() {
            @Override
            public Void execute(SQLiteDatabase db) {
                // Removes every row for this username under this account, not just one.
                db.delete(TABLE_NAME, "username = ? and account=?", new String[]{username,
                        account});
                return null;
            }
        });
    }

    public ChatMessage getByUsername(final String username) {
        return execute(0, new DbCallback<ChatMessage>() {
            @Override
            public ChatMessage execute(SQLiteDatabase db) {
                // There is no ORDER BY, so when several rows share the username, the one returned
                // is whichever SQLite yields first.
                cursor = db.query(TABLE_NAME, null, " username = ? and account=?",
                        new String[]{username, account}, null, null, null);
                if (cursor.moveToFirst()) {
                    ChatMessage record = new ChatMessage();
                    readRecord(BottleDao.this, cursor, record);
                    return record;
                }
                // An empty result gives null, not an empty message.
                return null;
            }
        });
    }

    private ContentValues toContentValues(ChatMessage record) {
        // Column mapping is sender to username, createTime to time, content to msg, direction to
        // flag, mediaType to type, contentType to tag, extra to tip and attachment to name. No id
        // is put, so inserts get one from the database and updates keep the stored one.
        ContentValues values = new ContentValues();
        values.put("username", record.getSender());
        values.put("time", record.getCreateTime());
        values.put("msg", record.getContent());
        values.put("flag", record.getDirection());
        values.put("type", record.getMediaType());
        values.put("tag", record.getContentType());
        values.put("tip", record.getExtra());
        values.put("name", record.getAttachment());
        values.put("account", account);
        return values;
    }

    public Integer updateRecord(final ChatMessage record) {
        return execute(1, new DbCallback<Integer>() {
            @Override
            public Integer execute(SQLiteDatabase db) {
                // Matches on the local id alone. Because valuesOf includes account, the row's
                // account column is rewritten to this DAO's account.
                return db.update(TABLE_NAME, valuesOf(BottleDao.this, record), "id = ? ",
                        new String[]{record.getLocalId() + ""});
            }
        });
    }
    public Integer clearTagByUsername(final String username) {
        return execute(1, new DbCallback<Integer>() {
            @Override
            public Integer execute(SQLiteDatabase db) {
                // Resets only rows tagged 2 to tag 0 with an empty tip. For example, three
                // messages from one user tagged 2 become tag 0 and the call returns 3.
                ContentValues values = new ContentValues();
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
                // A null where clause deletes the rows of every account and returns how many were
                // removed.
                return db.delete(TABLE_NAME, null, null);
            }
        });
    }
    public Integer clearAllTags() {
        return execute(1, new DbCallback<Integer>() {
            @Override
            public Integer execute(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put("tag", "0");
                values.put("tip", "");
                // Same reset as clearTagByUsername, but across every username of this account.
                return db.update(TABLE_NAME, values, "account=? and tag=2 ",
                        new String[]{account});
            }
        });
    }

    public List<ChatMessage> listBefore(final long before, final int limit) {
        return execute(0, new DbCallback<List<ChatMessage>>() {
            @Override
            public List<ChatMessage> execute(SQLiteDatabase db) {
                // Pages backward in time, returning rows strictly older than before, newest first,
                // at most limit rows. For example, before=5000 and limit=20 return up to 20 rows
                // with time 4999 or lower. Passing the oldest time from that page fetches the next
                // one.
                cursor = db.query(TABLE_NAME, null, "time < ? and account=?",
                        new String[]{Long.toString(before), account}, null, null, " time desc",
                        limit + "");

                List<ChatMessage> tmp = new ArrayList<ChatMessage>();
                // moveToNext starts before the first row, so each row is read once, and an empty
                // cursor leaves the list empty.
                while (cursor.moveToNext()) {
                    ChatMessage record = new ChatMessage();
                    readRecord(BottleDao.this, cursor, record);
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
                db.delete(TABLE_NAME, "id = ? ", new String[]{id + ""});
                return null;
            }
        });
    }

    public Long insertRecord(final ChatMessage record) {
        return execute(1, new DbCallback<Long>() {
            @Override
            public Long execute(SQLiteDatabase db) {
                // db.insert returns the new row id, or -1 if the insert fails.
                return db.insert(TABLE_NAME, null, valuesOf(BottleDao.this, record));
            }
        });
    }

    private void fillFromCursor(Cursor cursor, ChatMessage record) {
        // Reads back the columns toContentValues writes, plus id into localId; account is not read
        // back.
        record.setLocalId(cursor.getInt(cursor.getColumnIndex("id")));
        record.setSender(cursor.getString(cursor.getColumnIndex("username")));
        record.setAttachment(cursor.getString(cursor.getColumnIndex("name")));
        record.setCreateTime(cursor.getLong(cursor.getColumnIndex("time")));
        record.setContent(cursor.getString(cursor.getColumnIndex("msg")));
        record.setDirection(cursor.getInt(cursor.getColumnIndex("flag")));
        record.setMediaType(cursor.getInt(cursor.getColumnIndex("type")));
        record.setContentType(cursor.getInt(cursor.getColumnIndex("tag")));
        record.setExtra(cursor.getString(cursor.getColumnIndex("tip")));
    }

    public static void readRecord(BottleDao table, Cursor c, ChatMessage record) {
        // Static bridge to the private fillFromCursor, given the DAO instance that callbacks pass
        // as BottleDao.this.
        table.fillFromCursor(c, record);
    }

    public static ContentValues valuesOf(BottleDao table, ChatMessage record) {
        // Static bridge to toContentValues; it needs the instance because the values carry its
        // account.
        return table.toContentValues(record);
    }

}
