/*
 * Keeps a per-account key-value cache of Note objects in m_cache. The note title is the key, its
 * content goes in the josn column, and its time is stored alongside. find, update and insert
 * simply forward to getByKey, updateRecord and insertRecord. Reads pass 0 and writes pass 1 to the
 * inherited execute. Rows convert through the static valuesOf and readRecord bridges.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.Note;

public class CacheDao extends BaseDao {

    public static String TABLE_NAME = "m_cache";
    public String account;

    public CacheDao(Context context, String account) {
        super(context);
        this.account = account;
    }

    public void deleteByKey(final String key) {
        execute(1, new DbCallback<Void>() {
            @Override
            public Void execute(SQLiteDatabase db) {
                // Deletes only this account's entry for the key.
                db.delete(TABLE_NAME, "account=? and key = ?", new String[]{account, key
                });
                return null;
            }
        });
    }

    public Integer deleteAll() {
        return execute(1, new DbCallback<Integer>() {
            @Override
            public Integer execute(SQLiteDatabase db) {
                // No where clause, so cached entries are cleared for all accounts.
                return db.delete(TABLE_NAME, null, null);
            }
        });
    }

    public Long insertRecord(final Note record) {
        return execute(1, new DbCallback<Long>() {
            @Override
            public Long execute(SQLiteDatabase db) {
                // This method does not look for an existing row with the same key first.
                return db.insert(TABLE_NAME, null, valuesOf(CacheDao.this, record));
            }
        });
    }

    public Note getByKey(final String key) {
        return execute(0, new DbCallback<Note>() {
            @Override
            public Note execute(SQLiteDatabase db) {
                cursor = db.query(TABLE_NAME, null, " key = ? and account=?",
                        new String[]{key, account}, null, null, null);
                if (cursor.moveToFirst()) {
                    Note record = new Note();
                    readRecord(CacheDao.this, cursor, record);
                    return record;
                }
                // Returns null when nothing is cached under the key for this account.
                return null;
            }
        });
    }


    public Note find(String key) {
        return getByKey(key);
    }

    public Integer update(Note record) {
        return updateRecord(record);
    }

    public Long insert(Note record) {
        return insertRecord(record);
    }

    public Integer updateRecord(final Note record) {
        return execute(1, new DbCallback<Integer>() {
            @Override
            public Integer execute(SQLiteDatabase db) {
                // Matches by title and account, so the title serves as the key and is rewritten to
                // the same value. Returns the number of rows changed, which is 0 when the key is
                // not cached.
                return db.update(TABLE_NAME, valuesOf(CacheDao.this, record), "key = ? and account=?",
                        new String[]{record.getTitle(), account});
            }
        });
    }

    private ContentValues toContentValues(Note record) {
        // The title goes to key, content to josn and time to time, plus this DAO's account.
        ContentValues values = new ContentValues();
        values.put("key", record.getTitle());
        values.put("josn", record.getContent());
        values.put("time", record.getTime());
        values.put("account", account);
        return values;
    }

    private void fillFromCursor(Cursor cursor, Note record) {
        // Restores title, content and time; account is not read back into the Note.
        record.setTitle(cursor.getString(cursor.getColumnIndex("key")));
        record.setContent(cursor.getString(cursor.getColumnIndex("josn")));
        record.setTime(cursor.getLong(cursor.getColumnIndex("time")));
    }

    public static void readRecord(CacheDao table, Cursor c, Note record) {
        table.fillFromCursor(c, record);
    }

    public static ContentValues valuesOf(CacheDao table, Note record) {
        return table.toContentValues(record);
    }

}
