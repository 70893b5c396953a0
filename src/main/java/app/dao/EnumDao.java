/*
 * Looks up fixed enumerated entries in m_enum, where each row is identified by an id within a
 * numeric type given by the TYPE_ constants. listByType returns all entries of one type, and
 * getByIdAndType returns one entry. nameOf turns an id and type into that entry's name. Both
 * queries pass 0 to the inherited execute and convert rows through readRecord and fillFromCursor.
 */
package app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.Filter;

import java.util.ArrayList;
import java.util.List;

public class EnumDao extends BaseDao {

    public static String TABLE_NAME = "m_enum";

    /**
     * The CODE_ values 0 to 9 are what the TYPE_ constants below alias.
     */
    public static int CODE_0 = 0;
    public static int CODE_1 = 1;
    public static int CODE_2 = 2;
    public static int CODE_3 = 3;
    public static int CODE_4 = 4;
    public static int CODE_5 = 5;
    public static int CODE_6 = 6;
    public static int CODE_7 = 7;
    public static int CODE_8 = 8;
    public static int CODE_9 = 9;

    // Row types of m_enum (rows ship in assets/enum.txt)
    public static int TYPE_EDUCATION = CODE_2;
    /**
     * TYPE_EDU and TYPE_EDUCATION are both 2, and TYPE_LIVING and TYPE_LIVE are both 7, so either
     * name selects the same rows.
     */
    public static int TYPE_EDU = CODE_2;
    public static int TYPE_INCOME = CODE_3;
    public static int TYPE_MARRIAGE = CODE_5;
    public static int TYPE_TRADE = CODE_6;
    public static int TYPE_BLOOD = CODE_1;
    public static int TYPE_PART = CODE_4;
    public static int TYPE_LIVING = CODE_7;
    public static int TYPE_LIVE = CODE_7;
    // trait and hobby ids are bit values
    public static int TYPE_TRAIT = CODE_8;
    public static int TYPE_HOBBY = CODE_9;
    public EnumDao(Context context) {
        super(context);
    }

    public String nameOf(int id, int type) {
        Filter record = getByIdAndType(id, type);
        // getByIdAndType returns an empty Filter when no row matches, so a missing entry arrives
        // here with a null name and yields an empty string. For example, nameOf(3, TYPE_INCOME)
        // looks up id 3 within type 3.
        if (record.getName() == null) {
            return "";
        }
        return record.getName();
    }

    public List<Filter> listByType(final int type) {
        return execute(0, new DbCallback<List<Filter>>() {
            @Override
            public List<Filter> execute(SQLiteDatabase db) {
                // There is no ORDER BY, so entries come back in SQLite's row order.
                cursor = db.query(TABLE_NAME, null, " type = ?", new String[]{type + ""},
                        null, null, null, null);
                List<Filter> tmp = new ArrayList<Filter>();
                while (cursor.moveToNext()) {
                    Filter record = new Filter();
                    readRecord(EnumDao.this, cursor, record);
                    tmp.add(record);
                }
                return tmp;
            }
        });
    }

    public Filter getByIdAndType(final int id, final int type) {
        return execute(0, new DbCallback<Filter>() {
            @Override
            public Filter execute(SQLiteDatabase db) {
                cursor = db.query(TABLE_NAME, null, " id = ? and type=?",
                        new String[]{Integer.toString(id), Integer.toString(type)}, null,
                        null, null, null);
                // Created before the check so that a missing row gives an empty Filter instead of
                // null.
                Filter record = new Filter();
                if (cursor.moveToFirst()) {
                    readRecord(EnumDao.this, cursor, record);
                }
                return record;
            }
        });
    }


    private void fillFromCursor(Cursor cursor, Filter record) {
        record.setId(cursor.getInt(cursor.getColumnIndex("id")));
        record.setName(cursor.getString(cursor.getColumnIndex("name")));
        // The row's type value is what ends up in count.
        record.setCount(cursor.getInt(cursor.getColumnIndex("type")));
    }

    public static void readRecord(EnumDao table, Cursor c, Filter record) {
        table.fillFromCursor(c, record);
    }

}
