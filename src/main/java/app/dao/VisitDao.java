/*
 * Stores each account's visit records in m_visit, turning Visit objects into rows in buildValues
 * and back in fillVisit. Lookups, updates and single deletes match the username column, which
 * holds the visit's userId, together with this DAO's account. Callbacks reach the private mappers
 * through the static valuesOf and readVisit helpers, and execute gets 0 for reads and 1 for
 * writes.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.model.Visit;

/**
 * Holds recent visits per account in m_visit. The username column stores the Visit's userId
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
     * The account column is always this DAO's account, so a visit is stored under whichever
     * account the DAO was built for.
     */
    private ContentValues buildValues(Visit  visit){
        ContentValues cv = new ContentValues();
        cv.put("username", visit.getUserId());
        cv.put("name", visit.getUserName());
        cv.put("time", visit.getLastTime());
        cv.put("unread", visit.getUnreadCount());
        cv.put("state", visit.getState());
        cv.put("account", account);
        return cv;
    }
    public List<Visit> listVisits() {

        return execute(0, new DbCallback<List<Visit>>(){

            @Override
            public List<Visit> call(SQLiteDatabase db) {

                // Only the 16 most recent visits by time are returned; older rows stay in the
                // table but are not listed.
                cursor = db.query(TABLE, null, "account=?" , new String[] {account}, null, null, " time desc", "16");

                List<Visit> visits = new ArrayList<Visit>();
                while(cursor.moveToNext()){
                    // fillVisit then sets userId, userName, lastTime, unread count and state on
                    // this new Visit from the row.
                    Visit visit = new Visit("");
                    readVisit(VisitDao.this, cursor, visit);
                    visits.add(visit);
                }
                return visits;
            }

        });

    }
    public static ContentValues valuesOf(VisitDao visitDao, Visit visit) {
        return visitDao.buildValues(visit);
    }
    public static void readVisit(VisitDao visitDao, Cursor cursor, Visit visit) {
        visitDao.fillVisit(cursor, visit);
        }
    public Visit findVisit(final String username){

        return execute(0, new DbCallback<Visit>(){

            @Override
            public Visit call(SQLiteDatabase db) {
                // The username argument is compared with the stored userId; null is returned when
                // nothing matches.
                cursor = db.query(TABLE, null, " username = ? and account=?", new String[] {username, account}, null, null, null);
                if (cursor.moveToFirst()) {
                    Visit visit = new Visit("");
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
                db.delete(TABLE, "username = ? and account=?", new String[]{username,account});
                return null;
            }
        });
    }

    public Integer updateVisit(final Visit user){

        return execute(1, new DbCallback<Integer>(){

            @Override
            public Integer call(SQLiteDatabase db) {
                // Keyed on getUserId(), which is also written back into username. Returns the
                // number of rows changed, which is 0 when the visit was never inserted for this
                // account.
                return db.update(TABLE, valuesOf(VisitDao.this, user), "username = ? and account=?", new String[]{user.getUserId(), account});
            }

        });

    }

    public Long insertVisit(final Visit user){

        return execute(1, new DbCallback<Long>(){

            @Override
            public Long call(SQLiteDatabase db) {
                // Returns the new row id, or -1 on failure.
                return db.insert(TABLE, null, valuesOf(VisitDao.this, user));
            }

        });

    }

    public Integer deleteAll(){

        return execute(1, new DbCallback<Integer>(){

            @Override
            public Integer call(SQLiteDatabase db) {
                // Removes the visits of every account, not just this one.
                return db.delete(TABLE, null, null);
            }

        });

    }


    private void fillVisit(Cursor cursor, Visit visit) {
        visit.setUserId(cursor.getString(cursor.getColumnIndex("username")));
        visit.setUserName(cursor.getString(cursor.getColumnIndex("name")));
        visit.setLastTime(cursor.getLong(cursor.getColumnIndex("time")));
        visit.setUnreadCount(cursor.getInt(cursor.getColumnIndex("unread")));
        visit.setState(cursor.getInt(cursor.getColumnIndex("state")));
    }

}
