/*
 * Keeps saved locations in a local SQLite file, userLoc.db, at schema version 2, and reads them
 * back as a list of FavoriteBean objects. The constructor builds the nested open helper, open()
 * sets mDb from it, and close() closes mDb, so close() needs open() to have run first.
 * getAllFavorite opens the database, reads four columns of every row in userLocItems, builds one
 * bean per row and closes the database in its finally block. The helper creates the table on a
 * fresh install and adds the coordinate columns to version 1 databases.
 */
package com.obtetec.gettaxi.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.net.L;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

public class UserLocDBAdapter {

    public final Context mCtx;
    public SQLiteDatabase mDb;
    public UserLocDBAdapter.userLocDBOpenHelper mDbHelper;

    public UserLocDBAdapter(Context ctx) {
        mCtx = ctx;
        // Version 2 is the version that onUpgrade checks against, so a stored version 1 database
        // is migrated the first time it is opened.
        mDbHelper = new UserLocDBAdapter.userLocDBOpenHelper(mCtx, "userLoc.db", null, 2);
    }

    public void close() {
        mDb.close();
    }

    public void open() throws SQLiteException {
        try {
            // Getting the database here is the point where SQLiteOpenHelper runs onCreate or
            // onUpgrade if they are needed.
            mDb = mDbHelper.getWritableDatabase();
            L.msg("open writable\n");
        } catch (SQLiteException ex) {
            // Fall back to a read-only database when it cannot be opened for writing
            mDb = mDbHelper.getReadableDatabase();
            L.msg("open readable\n");
        }
    }

    public static class userLocDBOpenHelper extends SQLiteOpenHelper {

        public userLocDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // This runs only when no database file exists yet, so new installs get lat and lng
            // directly and never go through onUpgrade.
            db.execSQL("create table userLocItems (_id integer primary key autoincrement," +
                    "group_id char(4), " +                  //群組
                    "addr_name varchar(80), " +             //地址別名
                    "addr varchar(80), " +                  //地址
                    "addr_desc varchar(60)," +              //地址描述
                    "_when LONG," +                          //時間
                    "lat DOUBLE ," +     //緯度
                    "lng DOUBLE)");         //經度
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 tables lack the two coordinate columns, and rows that already exist get no
            // value in them after ALTER TABLE.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE userLocItems ADD lat DOUBLE;");
                db.execSQL("ALTER TABLE userLocItems ADD lng DOUBLE;");
            }
        }
    }

    /**
     * Returns an empty list when opening or querying fails or the table has no rows, so callers
     * get a list in every case.
     */
    public ArrayList<FavoriteBean> getAllFavorite() {
        Cursor cursor = null;
        ArrayList<FavoriteBean> result = new ArrayList<>();
        try {
            open();
            cursor = mDb.query("userLocItems", new String[]{
                            "addr_name",
                            "addr",
                            "lat",
                            "lng"},
                    null,
                    null,
                    null,
                    null,
                    null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                // Sizes the list to the row count, and the loop adds at most one bean per row.
                result = new ArrayList<FavoriteBean>(cursor.getCount());
                do {
                    try {
                        // The getters read by the position in the projection: 0 is addr_name, 1 is
                        // addr, 2 is lat and 3 is lng.
                        result.add(new FavoriteBean("",
                                cursor.getString(0),
                                new Address(
                                        cursor.getString(1),
                                        new LatLng(
                                                cursor.getDouble(2),
                                                cursor.getDouble(3)
                                        )
                                )
                        ));
                    } catch (Exception e) {
                        // A row that fails is logged and skipped, and the loop goes on with the
                        // next row.
                        CrashUtil.logException(e);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            CrashUtil.logException(e);
        } finally {
            // Skips close() when open() never set a database, for example when both the writable
            // and the readable attempts failed.
            if (mDb != null) {
                close();
            }
        }
        return result;
    }
}
