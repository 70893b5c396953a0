/*
 * Keeps raw chat room message strings in m_chatroom_msgs and returns them as PushMessage objects.
 * insertRecord stores one string per row in the msg column through valuesOf. listLatest reads the
 * newest rows by id, and deleteAll empties the table.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.model.PushMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatroomMsgDao extends BaseDao {

    public static String TABLE_NAME = "m_chatroom_msgs";
    public String account;

    public ChatroomMsgDao(Context context, String account) {
        super(context);
        this.account = account;
    }

    private ContentValues toContentValues(String  record) {
        // Only msg is set; the id is left for the database to assign.
        ContentValues values = new ContentValues();
        values.put("msg", record);
        return values;
    }

    public List<PushMessage> listLatest(final int limit) {
        return execute(0, new DbCallback<List<PushMessage>>() {
            @Override
            public List<PushMessage> execute(SQLiteDatabase db) {
                // id > -1 matches every row with a non-negative id, so the newest rows are chosen
                // by id desc and the limit. For example, with ids 1 to 200 and limit 50, ids 200
                // down to 151 come back in that order.
                cursor = db.query(TABLE_NAME, null, "id > ? ", new String[]{"-1"},
                        null, null, " id desc", limit + "");
                List<PushMessage> tmp = new ArrayList<PushMessage>();
                while (cursor.moveToNext()) {
                    // Each row becomes a PushMessage built from its msg text alone.
                    tmp.add(new PushMessage(cursor.getString(cursor.getColumnIndex("msg"))));
                }
                return tmp;
            }
        });
    }

    public Long insertRecord(final String record) {
        return execute(1, new DbCallback<Long>() {
            @Override
            public Long execute(SQLiteDatabase db) {
                // Returns the new row id, or -1 when the insert fails.
                return db.insert(TABLE_NAME, null, valuesOf(ChatroomMsgDao.this, record));
            }
        });
    }

    public Integer deleteAll() {
        return execute(1, new DbCallback<Integer>() {
            @Override
            public Integer execute(SQLiteDatabase db) {
                // A null where clause removes every stored message.
                return db.delete(TABLE_NAME, null, null);
            }
        });
    }

    public static ContentValues valuesOf(ChatroomMsgDao table, String record) {
        return table.toContentValues(record);
    }


}
