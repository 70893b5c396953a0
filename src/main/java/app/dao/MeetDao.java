/*
 * Stores meets for one account in m_meet, each row holding the full Room JSON plus the meetid,
 * account, dateline, state and flag columns. Writes go through buildValues and reads through
 * cursorToMeet, both reached from anonymous DbCallback bodies via static helpers. Here execute
 * gets 0 for the query and 1 for each write.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.model.MessagePart;
import app.model.Room;

public class MeetDao extends BaseDao {

    public static String TABLE = "m_meet";

    public  String account;


    public MeetDao(Context ctx, String account) {
        super(ctx);
        this.account = account;
    }

    /**
     * Flag is 0 when the meet's own user is this account and 1 otherwise. Example: account "bob",
     * stored state 0, users alice and bob, owner alice gives state 1 and flag 1.
     */
    private ContentValues buildValues(Room meet) {
        int state = meet.getInt("state");
        ContentValues cv = new ContentValues();
        cv.put("meetid", meet.getInt("id"));
        cv.put("account", account);
        cv.put("dateline", meet.getString("dateline"));
        // a meet this account takes part in is stored with state 1
        for(MessagePart user : meet.getUsers()){
            if(user.getString("username").equals(account)){
                state = 1;
            }
        }
        cv.put("state", state);
        cv.put("flag", meet.getUser().getString("username").equals(account)?0:1);
        cv.put("json", meet.toString());
        return cv;
    }

    public List<Room> queryMeets(final long anchor, final int count, final int flag) {

        return execute(0, new DbCallback<List<Room>>(){

            @Override
            public List<Room> call(SQLiteDatabase db) {
                // Returns rows for this account and flag, highest meetid first, at most count of
                // them. The limit is passed as text, so a count of 20 becomes "20".
                cursor = db.query(TABLE, null, "account=? and flag = ?" , new String[] {account, flag+""}, null, null,
                        " meetid desc", count + "");
                List<Room> lst = new ArrayList<Room>();
                while(cursor.moveToNext()){
                    Room meet = readMeet(MeetDao.this, cursor);
                    lst.add(meet);
                }
                return lst;
            }

        });

    }

    /**
     * The anonymous callbacks use these static bridges to reach the outer instance's private
     * mappers.
     */
    public static ContentValues valuesOf(MeetDao meetDao, Room meet) {
        return meetDao.buildValues(meet);
    }
    public static Room readMeet(MeetDao meetDao, Cursor cursor) {
        return meetDao.cursorToMeet(cursor);
    }
    private Room cursorToMeet(Cursor cursor) {
        // The state and flag columns overwrite any values parsed from json, so the column values
        // win.
        Room meet = new Room(cursor.getString(cursor.getColumnIndex("json")));
        meet.put("state", cursor.getInt(cursor.getColumnIndex("state")));
        meet.put("flag", cursor.getInt(cursor.getColumnIndex("flag")));
        return meet;
    }



    public void deleteByFlag(final int flag){

        execute(1, new DbCallback<Void>(){

            @Override
            public Void call(SQLiteDatabase db) {
                // Matches on flag alone, so rows of every account with that flag are removed.
                db.delete(TABLE, "flag = ? ", new String[]{flag+""});
                return null;
            }

        });
    }

    public Long insertMeet(final Room meet){

        return execute(1, new DbCallback<Long>(){

            @Override
            public Long call(SQLiteDatabase db) {
                // Returns the new row id, or -1 if SQLite rejects the insert.
                return db.insert(TABLE, null, valuesOf(MeetDao.this, meet));
            }

        });

    }

    public Integer updateMeet(final Room meet){

        return execute(1, new DbCallback<Integer>(){

            @Override
            public Integer call(SQLiteDatabase db) {
                // Matches by meetid only and returns the number of rows changed; 0 means no stored
                // row had this id.
                return db.update(TABLE, valuesOf(MeetDao.this, meet), "meetid = ? ", new String[]{meet.getString("id")});
            }

        });

    }
    public Integer deleteAll(){

        return execute(1, new DbCallback<Integer>(){

            @Override
            public Integer call(SQLiteDatabase db) {
                // Clears the table for every account.
                return db.delete(TABLE, null, null);
            }

        });

    }



}
