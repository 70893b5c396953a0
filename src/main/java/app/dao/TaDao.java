/*
 * Keeps contacts per account in m_ta, converting Conversation objects to rows in buildValues and
 * back in fillTa, with the two mappings kept as exact mirrors. Each query, update and single
 * delete is scoped to this DAO's account and keyed on the username column, which holds the
 * Conversation name. listContacts also makes sure an admin entry appears in its result. Callbacks
 * use the static valuesOf and readTa helpers to reach the private mappers, and execute gets 0 for
 * reads and 1 for writes.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.model.Conversation;

/**
 * Holds the contact list per account in m_ta. Column names differ from the Conversation
 * properties they hold; for example, name holds userId and lastmsg holds the avatar.
 */
public class TaDao extends BaseDao {

    public static String TABLE = "m_ta";

    public String account;

    public TaDao(Context ctx, String account) {
        super(ctx);
        this.account = account;
    }
    /**
     * Besides the columns noted above, message goes to age, summary to height, preview to area and
     * type to hasqa. The account column always comes from this DAO, not from the object.
     */
    private ContentValues buildValues(Conversation user) {
        ContentValues cv = new ContentValues();
        cv.put("username", user.getName() );
        cv.put("name", user.getUserId());
        cv.put("lastmsg", user.getAvatar() );
        cv.put("time", user.getTimestamp());
        cv.put("unread", user.getUnread());
        cv.put("account", account);
        cv.put("age", user.getMessage());
        cv.put("height", user.getSummary());
        cv.put("area", user.getPreview());
        cv.put("hasqa", user.getType());
        return cv;
    }


    public List<Conversation> listContacts() {

        return execute(0, new DbCallback<List<Conversation>>(){

            @Override
            public List<Conversation> call(SQLiteDatabase db) {
                // Reads at most 100 rows for this account, newest time first.
                cursor = db.query(TABLE, null, "account=?" , new String[] {account}, null, null, " time desc", "100");
                List<Conversation> contacts = new ArrayList<Conversation>();
                int count = 0;
                while(cursor.moveToNext()){
                    Conversation contact = new Conversation();
                    readTa(TaDao.this, cursor, contact);
                    // A stored admin row is detected by its name, which fillTa reads from the
                    // username column.
                    if(contact.getName().equals("admin")){
                        count ++;
                    }
                    contacts.add(contact);
                }

                // the admin entry is always listed, even without a stored row
                if(count == 0){
                    Conversation user = new Conversation();
                    user.setName("admin");
                    user.setUserId("恋爱漂流瓶");
                    user.setAvatar("  ");
                    user.setTimestamp(System.currentTimeMillis());
                    // This admin entry is appended after the sorted rows, so it sits last despite
                    // its current timestamp. The list can hold 101 entries when 100 rows were
                    // read. The entry is only returned and never written to the table.
                    contacts.add(user);
                }
                return contacts;
            }

        });

    }
    public static ContentValues valuesOf(TaDao taDao, Conversation contact) {
        return taDao.buildValues(contact);
    }
    public static void readTa(TaDao taDao, Cursor cursor, Conversation contact ) {
        taDao.fillTa(cursor, contact);
    }
    public Conversation findTa(final String username){

        return execute(0, new DbCallback<Conversation>(){

            @Override
            public Conversation call(SQLiteDatabase db) {
                // Only the first match is used; null is returned when the username has no row for
                // this account.
                cursor = db.query(TABLE, null, " username = ? and account=?", new String[] {username, account}, null, null, null);
                if (cursor.moveToFirst()) {
                    Conversation contact = new Conversation();
                    readTa(TaDao.this, cursor, contact);
                    return contact;
                }
                return null;
            }

        });

    }

    public void deleteByUsername(final String username){

        execute(1, new DbCallback<Void>(){

            @Override
            public Void call(SQLiteDatabase db) {
                db.delete(TABLE, "username = ? and account=?", new String[]{username, account});
                return null;
            }

        });
    }

    public Integer updateTa(final Conversation contact){

        return execute( 1, new DbCallback<Integer>(){

            @Override
            public Integer call(SQLiteDatabase db) {
                // Keyed on contact.getName(), the value buildValues writes to username. A contact
                // whose name has no stored row matches nothing and the call returns 0.
                return db.update(TABLE, valuesOf(TaDao.this, contact), "username = ? and account=?" , new String[]{contact.getName(), account});
            }

        });

    }


    public Long insertTa(final Conversation user){

        return execute(1, new DbCallback<Long>(){

            @Override
            public Long call(SQLiteDatabase db) {
                // Returns the new row id, or -1 on failure.
                return db.insert(TABLE, null, valuesOf(TaDao.this, user));
            }

        });

    }

    public Integer deleteAll(){

        return execute(1, new DbCallback<Integer>(){

            @Override
            public Integer call(SQLiteDatabase db) {
                // Unlike the other methods this ignores account and clears every account's
                // contacts.
                return db.delete(TABLE, null, null);
            }

        });

    }



    private void fillTa(Cursor cursor, Conversation conversation) {
        conversation.setName(cursor.getString(cursor.getColumnIndex("username")));
        conversation.setUserId(cursor.getString(cursor.getColumnIndex("name")));
        conversation.setAvatar(cursor.getString(cursor.getColumnIndex("lastmsg")));
        conversation.setTimestamp(cursor.getLong(cursor.getColumnIndex("time")));
        conversation.setUnread(cursor.getInt(cursor.getColumnIndex("unread")));
        conversation.setMessage(cursor.getString(cursor.getColumnIndex("age")));
        conversation.setSummary( cursor.getString(cursor.getColumnIndex("height")));
        conversation.setPreview( cursor.getString(cursor.getColumnIndex("area")));
        conversation.setType(cursor.getInt(cursor.getColumnIndex("hasqa")));
    }

}
