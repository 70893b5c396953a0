package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.model.Conversation;

/**
 * Holds recent visits per account in m_visit. The username column stores the Conversation's userId
 * and name stores its userName.
 */
public class VisitDao extends BaseDao {

    public static String TABLE = "m_visit";

    public  String account;

    public VisitDao(Context ctx, String account) {
        super(ctx);
        this.account = account;
    }

    /**
     * fillVisit reads these same columns back, so the two methods must change together.
     */
    private ContentValues buildValues(Conversation  conversation){
        ContentValues cv = new ContentValues();
        cv.put("username", conversation.getUserId());
        cv.put("name", conversation.getUserName());
        cv.put("time", conversation.getLastTime());
        cv.put("unread", conversation.getUnreadCount());
        cv.put("state", conversation.getState());
        cv.put("account", account);
        return cv;
    }
    public List<Conversation> listVisits() {

        return execute(0, new DbCallback<List<Conversation>>(){

            @Override
            public List<Conversation> call(SQLiteDatabase db) {

                // Returns the latest 16 visits of this account by time. An empty table gives an
                // empty list.
                cursor = db.query(TABLE, null, "account=?" , new String[] {account}, null, null, " time desc", "16");

                List<Conversation> visits = new ArrayList<Conversation>();
                while(cursor.moveToNext()){
                    // Built with an empty string, then every stored field is set from the row.
                    Conversation visit = new Conversation("");
                    readVisit(VisitDao.this, cursor, visit);
                    visits.add(visit);
                }
                return visits;
            }

        });

    }
    public static ContentValues valuesOf(VisitDao visitDao, Conversation visit) {
        return visitDao.buildValues(visit);
    }
    public static void readVisit(VisitDao visitDao, Cursor cursor, Conversation visit) {
        visitDao.fillVisit(cursor, visit);
        }
    public Conversation findVisit(final String username){

        return execute(0, new DbCallback<Conversation>(){

            @Override
            public Conversation call(SQLiteDatabase db) {
                // Reads only the first matching row and returns null when none matches.
                cursor = db.query(TABLE, null, " username = ? and account=?", new String[] {username, account}, null, null, null);
                if (cursor.moveToFirst()) {
                    Conversation visit = new Conversation("");
                    readVisit(VisitDao.this, cursor, visit);
                    return visit;
                }
                return null;
            }
        });
    }


    public void deleteByUsername(final String username){

        execute(1, new DbCallback<Void>(){
            @Override
            public Void call(SQLiteDatabase db) {
                // Removes only this account's row for the given user.
                db.delete(TABLE, "username = ? and account=?", new String[]{username,account});
                return null;
            }
        });
    }

    public Integer updateVisit(final Conversation user){

        return execute(1, new DbCallback<Integer>(){

            @Override
            public Integer call(SQLiteDatabase db) {
                // Keyed on getUserId(), which is the value written to the username column.
                return db.update(TABLE, valuesOf(VisitDao.this, user), "username = ? and account=?", new String[]{user.getUserId(), account});
            }

        });

    }

    public Long insertVisit(final Conversation user){

        return execute(1, new DbCallback<Long>(){

            @Override
            public Long call(SQLiteDatabase db) {
                // Returns the new row id, or -1 when the insert fails.
                return db.insert(TABLE, null, valuesOf(VisitDao.this, user));
            }

        });

    }

    public Integer deleteAll(){

        return execute(1, new DbCallback<Integer>(){

            @Override
            public Integer call(SQLiteDatabase db) {
                // Clears visits of every account and returns the number removed.
                return db.delete(TABLE, null, null);
            }

        });

    }


    private void fillVisit(Cursor cursor, Conversation conversation) {
        conversation.setUserId(cursor.getString(cursor.getColumnIndex("username")));
        conversation.setUserName(cursor.getString(cursor.getColumnIndex("name")));
        conversation.setLastTime(cursor.getLong(cursor.getColumnIndex("time")));
        conversation.setUnreadCount(cursor.getInt(cursor.getColumnIndex("unread")));
        conversation.setState(cursor.getInt(cursor.getColumnIndex("state")));
    }

}
