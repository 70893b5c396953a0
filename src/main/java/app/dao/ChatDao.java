/*
 * Stores one-to-one chat messages as ChatMessage rows in m_chat, limited to the account given at
 * construction for username queries and tag clears. Every method wraps its SQL in a DbCallback run
 * by the inherited execute, with 0 for queries and 1 for writes. Conversion uses toContentValues
 * and fillFromCursor through the static valuesOf and readRecord bridges, which get ChatDao.this
 * from inside the callbacks. Unlike the bottle table, rows here also carry sortOrder in
 * mediastatus and optionsJson in option, and have no attachment column.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatDao extends BaseDao {

    public static String TABLE_NAME = "m_chat";
    /**
     * Account written into every inserted or updated row and used to filter username queries and
     * tag clears.
     */
    public String account;

    public ChatDao(Context context, String account) {
        super(context);
        this.account = account;
    }

    public void deleteByUsername(final String username) {
        execute(1, new DbCallback<Void>() {
            @Override
            public Void execute(SQLiteDatabase db) {
                // Removes the whole conversation with this username for this account.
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
                // There is no ORDER BY, so with several rows for the username, the first one
                // SQLite yields is returned.
                cursor = db.query(TABLE_NAME, null, " username = ? and account=?",
                        new String[]{username, account}, null, null, null);
                if (cursor.moveToFirst()) {
                    ChatMessage record = new ChatMessage();
                    readRecord(ChatDao.this, cursor, record);
                    return record;
                }
                // No matching row gives null.
                return null;
            }
        });
    }

    private ContentValues toContentValues(ChatMessage record) {
        // sortOrder is stored in mediastatus and optionsJson in option; fillFromCursor reads those
        // same columns back. No id is put, so the database assigns it on insert.
        ContentValues values = new ContentValues();
        values.put("username", record.getSender());
        values.put("time", record.getCreateTime());
        values.put("msg", record.getContent());
        values.put("flag", record.getDirection());
        values.put("type", record.getMediaType());
        values.put("mediastatus",record.getSortOrder());
        values.put("tag", record.getContentType());
        values.put("tip", record.getExtra());
        values.put("option", record.getOptionsJson());
        values.put("account", account);
        return values;
    }

    public Integer updateRecord(final ChatMessage record) {
        return execute(1, new DbCallback<Integer>() {
            @Override
            public Integer execute(SQLiteDatabase db) {
                // Matches on local id only and overwrites every mapped column, including account,
                // with the record's current values.
                return db.update(TABLE_NAME, valuesOf(ChatDao.this, record), "id = ? ",
                        new String[]{record.getLocalId() + ""});
            }
        });
    }

    public Integer clearTagByUsername(final String username) {
        return execute(1, new DbCallback<Integer>() {
            @Override
            public Integer execute(SQLiteDatabase db) {
                // Only rows tagged 2 are reset to tag 0 with an empty tip. The count of changed
                // rows is returned, so 0 means none for this user were tagged 2.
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
                // Clears the table for every account, not just this one.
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
                // Resets tag-2 rows for all usernames under this account.
                return db.update(TABLE_NAME, values, "account=? and tag=2 ",
                        new String[]{account});
            }
        });
    }

    public List<ChatMessage> listBeforeByUsername(final long before, final int limit, final String username) {
        return execute(0, new DbCallback<List<ChatMessage>>() {
            @Override
            public List<ChatMessage> execute(SQLiteDatabase db) {
                // Pages one conversation backward in time: rows older than before, newest first,
                // capped at limit. For example, before=8000 and limit=15 give up to 15 of this
                // user's messages with time 7999 or less. The last row's time is the next call's
                // before.
                cursor = db.query(TABLE_NAME, null, "time < ? and account=? and username=? ",
                        new String[]{Long.toString(before), account, username}, null, null, " time desc",
                        limit + "");

                List<ChatMessage> tmp = new ArrayList<ChatMessage>();
                // An empty cursor leaves the list empty; each row becomes a fresh ChatMessage.
                while (cursor.moveToNext()) {
                    ChatMessage record = new ChatMessage();
                    readRecord(ChatDao.this, cursor, record);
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
                // Returns the new row id, or -1 when the insert fails.
                return db.insert(TABLE_NAME, null, valuesOf(ChatDao.this, record));
            }
        });
    }

    private void fillFromCursor(Cursor cursor, ChatMessage record) {
        // Restores every column toContentValues writes, plus id into localId; account is not read
        // back.
        record.setLocalId(cursor.getInt(cursor.getColumnIndex("id")));
        record.setSender(cursor.getString(cursor.getColumnIndex("username")));
        record.setCreateTime(cursor.getLong(cursor.getColumnIndex("time")));
        record.setContent(cursor.getString(cursor.getColumnIndex("msg")));
        record.setDirection(cursor.getInt(cursor.getColumnIndex("flag")));
        record.setMediaType(cursor.getInt(cursor.getColumnIndex("type")));
        record.setContentType(cursor.getInt(cursor.getColumnIndex("tag")));
        // mediastatus goes back into sortOrder, matching the column toContentValues filled from
        // it.
        record.setSortOrder(cursor.getInt(cursor.getColumnIndex("mediastatus")));
        record.setExtra(cursor.getString(cursor.getColumnIndex("tip")));
        record.setOptionsJson(cursor.getString(cursor.getColumnIndex("option")));
    }

    public static void readRecord(ChatDao table, Cursor c, ChatMessage record) {
        // Static bridge to the private fillFromCursor, taking the instance that callbacks pass as
        // ChatDao.this.
        table.fillFromCursor(c, record);
    }

    public static ContentValues valuesOf(ChatDao table, ChatMessage record) {
        // Static bridge to toContentValues; it needs the instance because the values include its
        // account.
        return table.toContentValues(record);
    }

}
