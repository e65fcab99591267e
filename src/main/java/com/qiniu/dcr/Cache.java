/*
 * Keeps a download cache on Android: content bytes live in one file per key under a directory, and
 * an SQLite table holds per-key metadata (etag, size, update time, progress and the nab string).
 * open works out and creates the directory and builds the Cache. openFile then hands out a
 * CacheFile for a key, and lookup, setContent and setProgress read and write the index row for
 * that key. setProgress only updates, so setContent must have created the row first.
 */
package com.qiniu.dcr;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qiniu.cdnr.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Cache {
    private static final String TAG = "CACHE";

    /**
     * Options for open; open reads a cacheSize of zero or below as no limit (Long.MAX_VALUE), and
     * a null Config gets the same treatment.
     */
    public static class Config {
        public Config(long cacheSize, String DSN) {
            this.cacheSize = cacheSize;
            this.DSN = DSN;
        }

        long cacheSize;
        String DSN;
    }

    private static final String DB_NAME = "index.db";
    private static final String TABLE_NAME = "dc";
    private static final String COLUMN_NAME_ID = "id";
    private static final String COLUMN_NAME_ETAG = "etag";
    private static final String COLUMN_NAME_FSIZE = "fsize";
    private static final String COLUMN_NAME_UDT = "udt";
    private static final String COLUMN_NAME_PROG = "prog";
    private static final String COLUMN_NAME_NAB = "nab";

    private static final String primaryItems = COLUMN_NAME_ID + " text NOT NULL primary key";
    private static final String contentItems = COLUMN_NAME_ETAG + " text, " +
            COLUMN_NAME_FSIZE + " integer, " + COLUMN_NAME_UDT + " integer";
    private static final String progressItems = COLUMN_NAME_PROG + " integer, " + COLUMN_NAME_NAB + " text";

    /**
     * Builds "dc (id text NOT NULL primary key, etag text, fsize integer, udt integer, prog
     * integer, nab text)", the table definition that the constructor's create step runs.
     */
    private static final String idxSchema = TABLE_NAME + " (" + primaryItems + ", " + contentItems + ", " + progressItems + ")";

    private static final String idxAllKeys = COLUMN_NAME_ID + ", " + COLUMN_NAME_ETAG + ", " +
            COLUMN_NAME_FSIZE + ", " + COLUMN_NAME_UDT + ", " + COLUMN_NAME_PROG + ", "+ COLUMN_NAME_NAB;
    /**
     * Selects every column of the row whose id equals the single bound argument, so lookup can
     * read each column by name.
     */
    private static final String idxSqlSelect = "SELECT " + idxAllKeys + " FROM " + TABLE_NAME + " WHERE " + COLUMN_NAME_ID + " = ?";


    /**
     * Prefix that openFile joins to a key by plain concatenation, so it must end in a separator:
     * "/x/dcr/" + "a" gives "/x/dcr/a".
     */
    private String dir = "";
    private long cacheSize;
    private DatabaseHelper dbHelper;

    private Cache(Context context, String dir, long cacheSize) {
        this.dir = dir;
        this.cacheSize = cacheSize;
        this.dbHelper = new DatabaseHelper(context, DB_NAME, null, 1);
        // The listener runs CREATE TABLE if not exists, so running it against a database that
        // already has the table leaves that table as it is.
        dbHelper.setOnCreateListener(sqLiteDatabase -> {
            sqLiteDatabase.execSQL("CREATE TABLE if not exists " + idxSchema);
        });
    }


    /**
     * 打开缓存，索引保存在 SQLite 中
     *
     * @param dir 若指定 dir 则使用 dir; 若 dir 为空，在 context 的 files 目录下创建 dcr 文件夹
     */
    public static Cache open(Context context, String dir, Config config) {
        // Without a context there is neither a files directory nor a database, so no Cache is
        // made.
        if(context == null) {
            Logger.e(TAG, "open cache failed, no context!");
            return null;
        }
        if (config == null) {
            config = new Config(Long.MAX_VALUE, "");
        }
        // A null or empty dir falls back to <files dir>/dcr/, whose trailing slash lets openFile
        // append keys directly.
        if (dir == null || dir.equals("")) {
            dir = context.getFilesDir().getAbsolutePath() + "/dcr/";
        }
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            // mkdirs also creates missing parents; if it fails, the caller gets null instead of a
            // Cache.
            if (!dirFile.mkdirs()) {
                Logger.e(TAG, "open cache failed, dir = " + dir);
                return null;
            }
        }
        long cacheSize = Long.MAX_VALUE;
        if (config.cacheSize > 0) {
            cacheSize = config.cacheSize;
        }
        return new Cache(context, dir, cacheSize);
    }

    public CacheFile openFile(String key, long progress, long fsize) throws FileNotFoundException {
        String path = dir + key;
        Logger.i(TAG, "open file : path = " + path);
        CacheFile file = CacheFile.openFile(path);
        // A negative fsize means the size is unknown, so the download progress is used as the
        // length: fsize -1 with progress 4096 gives 4096.
        fsize = fsize >= 0 ? fsize : progress;
        // FileChannel.truncate only shrinks: bytes past the length are dropped, and a file at or
        // below it stays unchanged. An IOException is ignored and the file is still returned.
        try {
            file.truncate(fsize);
        } catch (IOException e) {
        }
        return file;
    }

    public void close() {
        dbHelper.getReadableDatabase().close();
        dbHelper.getWritableDatabase().close();
    }


    /**
     * Stores the value as given; unlike open, it does not turn zero or a negative value into
     * Long.MAX_VALUE.
     */
    public Cache setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
        return this;
    }

    /**
     * One index row; key comes from the id column and progress from prog.
     */
    public static class Item {
        public String key;
        public String etag;
        public long fsize;
        public long udt;
        public long progress;
        public String nab;

        @Override
        public String toString() {
            return "Item{" +
                    "key='" + key + '\'' +
                    ", etag='" + etag + '\'' +
                    ", fsize=" + fsize +
                    ", udt=" + udt +
                    ", progress=" + progress +
                    ", nab='" + nab + '\'' +
                    '}';
        }
    }

    /**
     * Returns null when no row has this id. Every column read is named in the SELECT, so
     * getColumnIndex finds each one, which is why the range lint check is suppressed.
     */
    @SuppressLint("Range")
    public Item lookup(String key) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(idxSqlSelect, new String[]{key});
        Item item = null;
        if (cursor.moveToFirst()) {
            item = new Item();
            item.key = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID));
            item.etag = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ETAG));
            item.fsize = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_FSIZE));
            item.udt = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_UDT));
            item.progress = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_PROG));
            item.nab = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAB));
        }
        cursor.close();
        return item;
    }

    /**
     * 插入该项，已存在则替换
     * @param key primary key , content name
     * @param etag content etag
     * @param fsize content file size
     * @param udt content update time
     * @param progress download progress
     * @param nab range blocks
     * @return true if the row was written
     */
    public boolean setContent(String key, String etag, long fsize, long udt, long progress, String nab) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NAME_ID, key);
        contentValues.put(COLUMN_NAME_ETAG, etag);
        contentValues.put(COLUMN_NAME_FSIZE, fsize);
        contentValues.put(COLUMN_NAME_UDT, udt);
        contentValues.put(COLUMN_NAME_PROG, progress);
        contentValues.put(COLUMN_NAME_NAB, nab);
        // CONFLICT_REPLACE deletes any row with the same id before inserting, so all six columns
        // take the new values; insertWithOnConflict returns -1 on failure, which makes the result
        // false.
        long rowId = db.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return rowId > 0;
    }


    /**
     * 更新 key 对应的进度
     */
    public boolean setProgress(String key, long progress, String nab) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NAME_PROG, progress);
        contentValues.put(COLUMN_NAME_NAB, nab);
        // Changes only prog and nab of an existing row; with no row for key, nothing is inserted
        // and false is returned.
        int rowNumber = db.update(TABLE_NAME, contentValues, " " + COLUMN_NAME_ID + " = ?", new String[]{key});
        return rowNumber > 0;
    }


}
