/*
 * Looks up areas by id or by parent in the m_area table, which the app database fills from a
 * shipped list when it is created, and maps each row to a Category. Every query runs through
 * BaseDao.execute, which closes the cursor left in the inherited field. findById, findCategory and
 * getAreaName all go through find.
 */
package app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Area dictionary (provinces and their cities) read from m_area. Provinces have parent -1, and
 * id -1 is the root whose children are the provinces.
 */
public class AreaDict extends BaseDao {

    public static String TABLE = "m_area";

    public AreaDict(Context context) {
        super(context);
    }

    /**
     * Returns null for an unknown id.
     */
    public Category find(final int id) {
        if (id == -1) {
            // No row has id -1, so the root is built here from the provinces (the rows whose
            // parent is -1) and given an empty name.
            return new Category(-1, "", listByParent(-1));
        }
        return execute(0, new DbCallback<Category>() {
            @Override
            public Category execute(SQLiteDatabase db) {
                // The cursor goes into the inherited field rather than a local so that execute
                // closes it once the callback returns.
                cursor = db.query(TABLE, null, "id = ?", new String[]{id + ""}, null, null, null);
                // Only the first match is read if several rows share the id.
                return cursor.moveToFirst() ? readArea(cursor) : null;
            }
        });
    }

    public Category findById(int id) {
        return find(id);
    }

    public Category findCategory(int id) {
        return find(id);
    }

    public List<Category> listByParent(final int parentId) {
        return execute(0, new DbCallback<List<Category>>() {
            @Override
            public List<Category> execute(SQLiteDatabase db) {
                // Sorted by id so lists come out in a stable order; an unknown parent gives an
                // empty list, not null.
                cursor = db.query(TABLE, null, "parentid = ?", new String[]{parentId + ""},
                        null, null, "id");
                List<Category> list = new ArrayList<Category>();
                while (cursor.moveToNext()) {
                    list.add(readArea(cursor));
                }
                return list;
            }
        });
    }

    public String getAreaName(int id) {
        Category area = find(id);
        // An unknown id yields "" instead of null.
        return area == null ? "" : area.getName();
    }

    private static Category readArea(Cursor cursor) {
        Category area = new Category();
        area.setId(cursor.getInt(cursor.getColumnIndex("id")));
        area.setParentId(cursor.getInt(cursor.getColumnIndex("parentid")));
        area.setName(cursor.getString(cursor.getColumnIndex("name")));
        return area;
    }
}
