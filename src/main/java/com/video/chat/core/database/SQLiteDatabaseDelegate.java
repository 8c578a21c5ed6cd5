/*
 * Passes every call unchanged to one SQLiteDatabase, so DAO code works through this object and not
 * the handle itself. The field is package-private so the manager in this package can reach the
 * handle.
 */
package com.video.chat.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The one open database handle an {@link AbsDAOManager} hands to its DAO methods; AbsDAOManager
 * closes {@link #mDatabase} itself when its open count drops to zero.
 */
public final class SQLiteDatabaseDelegate {

    final SQLiteDatabase mDatabase;

    public SQLiteDatabaseDelegate(SQLiteDatabase database) {
        mDatabase = database;
    }

    public void execSQL(String sql) {
        mDatabase.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDatabase.rawQuery(sql, selectionArgs);
    }

    /**
     * Unlike insert, a failed row is reported with an android SQLException instead of a -1 result.
     */
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return mDatabase.insertOrThrow(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDatabase.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDatabase.delete(table, whereClause, whereArgs);
    }

    /**
     * The usual order is beginTransaction, the work, setTransactionSuccessful, then endTransaction
     * in a finally block; ending without the success mark rolls the work back.
     */
    public void beginTransaction() {
        mDatabase.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDatabase.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDatabase.endTransaction();
    }
}
