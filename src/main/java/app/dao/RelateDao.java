/*
 * Keeps relation rows per username and account in m_relate, mapping UserRelation fields to columns
 * in buildValues and back in fillRelate. Lookups and updates key on a username argument plus this
 * DAO's account. The callbacks reach the private mappers through the static valuesOf and
 * readRelate helpers, and execute gets 0 for reads and 1 for writes.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.UserRelation;

public class RelateDao extends BaseDao {

    public static String TABLE = "m_relate";

    public String account;

    public RelateDao(Context ctx, String account) {
        super(ctx);
        this.account = account;
    }
    /**
     * Two fields go to columns of other names: views to sendmsg_count and remark to themeurl, and
     * fillRelate must read them back from the same columns. The account column comes from relate
     * itself, not from this DAO's account field.
     */
    private ContentValues buildValues(UserRelation relate) {
        ContentValues cv = new ContentValues();
        cv.put("username", relate.getUsername());
        cv.put("account", relate.getAccount());
        cv.put("shield", relate.getShield());
        cv.put("praise", relate.getPraise());
        cv.put("attention", relate.getAttention());
        cv.put("obtain_photo", relate.getObtainPhoto());
        cv.put("sendmsg_count", relate.getViews());
        cv.put("themeurl", relate.getRemark());
        return cv;
    }
    public static ContentValues valuesOf(RelateDao relateDao, UserRelation relate) {
        return relateDao.buildValues(relate);
    }

    public static UserRelation readRelate(RelateDao relateDao, Cursor cursor, UserRelation relate) {
        return relateDao.fillRelate(cursor, relate);
    }
    public UserRelation findRelate(final String username) {
        return execute(0, new DbCallback<UserRelation>(){

            @Override
            public UserRelation call(SQLiteDatabase db) {
                // Only the first matching row is read; null is returned when none match.
                cursor = db.query(TABLE, null, "username = ? and account = ?", new String[] {username, account}, null, null, null);
                if (cursor.moveToFirst()) {
                    // fillRelate overwrites these constructor values with the row's own username
                    // and account.
                    UserRelation user = new UserRelation(username, account);
                    readRelate(RelateDao.this, cursor, user);
                    return user;
                }
                return null;
            }

        });

    }

    public Integer updateRelate(final String username, final UserRelation relate){

        return execute(1, new DbCallback<Integer>(){

            @Override
            public Integer call(SQLiteDatabase db) {
                // The row is found by the username argument and this DAO's account, while every
                // written column, username and account included, comes from relate. The result is
                // the count of rows changed.
                return db.update(TABLE, valuesOf(RelateDao.this, relate), " username = ? and account = ? "
                        , new String[] {username,account});
            }

        });

    }



    public Long insertRelate(final UserRelation relate){

        return execute(1, new DbCallback<Long>(){

            @Override
            public Long call(SQLiteDatabase db) {
                // Returns the new row id, or -1 on failure.
                return db.insert(TABLE, null, valuesOf(RelateDao.this, relate));
            }

        });

    }

    private UserRelation fillRelate(Cursor cursor, UserRelation relation) {
        relation.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        relation.setAccount(cursor.getString(cursor.getColumnIndex("account")));
        relation.setShield(cursor.getString(cursor.getColumnIndex("shield")));
        relation.setPraise(cursor.getInt(cursor.getColumnIndex("praise")));
        relation.setAttention(cursor.getInt(cursor.getColumnIndex("attention")));
        relation.setObtainPhoto(cursor.getInt(cursor.getColumnIndex("obtain_photo")));
        relation.setViews(cursor.getInt(cursor.getColumnIndex("sendmsg_count")));
        relation.setRemark(cursor.getString(cursor.getColumnIndex("themeurl")));
        return relation;
    }

}
