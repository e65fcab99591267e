/*
 * Opens the SQLite database through SQLiteOpenHelper and leaves table creation to a listener.
 * setOnCreateListener must be called before the database is first created, because onCreate calls
 * the listener without a null check.
 */
package com.qiniu.dcr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the cache index; the schema comes from the listener that Cache sets.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    interface OnCreateListener {
        void onCreate(SQLiteDatabase db);
    }

    private OnCreateListener onCreateListener;

    DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    void setOnCreateListener(OnCreateListener listener) {
        this.onCreateListener = listener;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when no database file exists yet, on the first open.
        onCreateListener.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
