/*
 * Lets a subclass supply database work by overriding either execute or call; a subclass that
 * overrides neither gets null back.
 */
package app.dao;

import android.database.sqlite.SQLiteDatabase;

/**
 * Work run by BaseDao.execute on an open database. Override either execute or call.
 */
public abstract class DbCallback<T> {

    public T execute(SQLiteDatabase db) {
        return call(db);
    }

    public T call(SQLiteDatabase db) {
        return null;
    }
}
