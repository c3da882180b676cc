/*
 * Keeps one SQLiteOpenHelper for the whole process, created on the first getInstance call. It lays
 * out the two face tables when the database file is first created, and callers open readable or
 * writable databases from that single instance.
 */
package com.normevio.oneface.env;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The face store: tblFace holds one enrolled feature per user, tblFaceTemp the features taken
 * from photo files. One instance serves the whole process.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "oneface.db";
    private static final int DB_VERSION = 1;

    private static DBHelper instance = null;

    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null)
            instance = new DBHelper(context.getApplicationContext());
        return instance;
    }

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Neither table has a key or a unique constraint, so nothing here stops several rows for
        // one userId.
        db.execSQL("CREATE TABLE tblFace (userId INTEGER, face BLOB)");
        db.execSQL("CREATE TABLE tblFaceTemp (userId INTEGER, face BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
