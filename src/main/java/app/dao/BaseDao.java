/*
 * Shares one SQLiteOpenHelper for the app database across all DAO subclasses, and runs each query
 * or write as a DbCallback under the DAO's own lock. A callback may park its cursor in the
 * protected field, and execute closes it afterwards, even when the callback throws. When the
 * database is first created, the helper builds every table and fills the enum and area
 * dictionaries from assets.
 */
package app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Opens the app database (one helper per application) and runs a callback on it. The cursor a
 * callback leaves in the cursor field is closed afterwards.
 */
public class BaseDao {

    public static final String DB_NAME = "metachat.db";
    public static final int DB_VERSION = 1;

    /**
     * Static so every DAO uses the same helper and so the same database connection; it is replaced
     * only when a different application context arrives.
     */
    private static DbHelper helper;

    protected Cursor cursor;

    public BaseDao(Context context) {
        synchronized (BaseDao.class) {
            // Application contexts are compared, so DAOs built from different activities of one
            // app share the helper.
            if (helper == null || helper.context != context.getApplicationContext()) {
                helper = new DbHelper(context.getApplicationContext());
            }
        }
    }

    /**
     * mode 0 reads, 1 writes. One call at a time per DAO, since the callbacks share the cursor field
     * (replies are stored from several request threads).
     */
    protected synchronized <T> T execute(int mode, DbCallback<T> callback) {
        // Any mode other than 0, not just 1, opens the database for writing.
        SQLiteDatabase db = mode == 0 ? helper.getReadableDatabase() : helper.getWritableDatabase();
        try {
            // The database is not closed afterwards; the helper keeps it open for later calls.
            return callback.execute(db);
        } finally {
            // Runs even if the callback throws, so no cursor is left open; nulling the field keeps
            // the next call from closing it twice.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    static class DbHelper extends SQLiteOpenHelper {
        Context context;

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS lets these statements run over a file that already has some of the
            // tables without failing.
            db.execSQL("CREATE TABLE IF NOT EXISTS m_bottle (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, name TEXT, time INTEGER, msg TEXT, flag INTEGER, type INTEGER, tag INTEGER, tip TEXT, account TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS m_cache (key TEXT, josn TEXT, time INTEGER, account TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS m_chat (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, time INTEGER, msg TEXT, flag INTEGER, type INTEGER, mediastatus INTEGER, tag INTEGER, tip TEXT, option TEXT, account TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS m_chatroom (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, name TEXT, time INTEGER, msg TEXT, flag INTEGER, type INTEGER, tag INTEGER, tip TEXT, option TEXT, sex INTEGER, parts TEXT, chatroomid INTEGER, top INTEGER, account TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS m_chatroom_msgs (id INTEGER PRIMARY KEY AUTOINCREMENT, msg TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS m_enum (id INTEGER, name TEXT, type INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS m_meet (meetid INTEGER, account TEXT, dateline TEXT, state INTEGER, flag INTEGER, json TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS m_relate (username TEXT, account TEXT, shield TEXT, praise INTEGER, attention INTEGER, obtain_photo INTEGER, sendmsg_count INTEGER, themeurl TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS m_ta (username TEXT, name TEXT, lastmsg TEXT, time INTEGER, unread INTEGER, age TEXT, height TEXT, area TEXT, hasqa INTEGER, account TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS m_visit (username TEXT, name TEXT, time INTEGER, unread INTEGER, state INTEGER, account TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + AreaDict.TABLE + " (id INTEGER, parentid INTEGER, name TEXT)");
            // Shipped dictionaries, one "a,b,name" row per line
            load(db, "enum.txt", "INSERT INTO m_enum (type, id, name) VALUES (?, ?, ?)");
            // The column lists put a line's first field into type or parentid and its second into
            // id, matching the field order of each asset.
            load(db, "area.txt", "INSERT INTO " + AreaDict.TABLE + " (parentid, id, name) VALUES (?, ?, ?)");
        }

        private void load(SQLiteDatabase db, String asset, String sql) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        context.getAssets().open(asset), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // A limit of 3 keeps any further commas inside the name, so "1,2,a,b" stores
                    // the name "a,b"; lines with fewer fields are skipped.
                    String[] cols = line.split(",", 3);
                    if (cols.length == 3) {
                        // Values are bound as text; the INTEGER affinity of those columns makes
                        // SQLite store numeric text as integers.
                        db.execSQL(sql, cols);
                    }
                }
                reader.close();
            } catch (Exception e) {
                // A missing or unreadable asset is only logged, so the table keeps the rows read
                // so far and creation goes on.
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
