/*
 * Stores main-menu ad entries in a local SQLite table. The static onCreate and onUpgrade hooks
 * build or migrate the table, and the instance methods insert entries one at a time or in bulk,
 * read them all back as objects, or clear the table. Each MainMenuAd field maps to one column,
 * with the three flags stored as 0/1 integers and turned back into booleans on read. Reads and
 * writes go through the db handle inherited from MtaxiDb.
 */
package com.obtetec.gettaxi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtetec.gettaxi.data.MainMenuAd;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

public class MainMenuAdDb extends MtaxiDb {
    /**
     * Order matters here: getAll reads columns by position 0 to 9, so this list must stay aligned
     * with the constructor arguments used there.
     */
    private static final String[] COLUMN_MAIN_MENU_AD
        = new String[] {
            "id", "type", "img", "link", "is_phone", "is_gps", "is_web_view", "title", "description", "page_id"
    };
    private static final String TABLE_MAIN_MENU_AD = "main_menu";

    // main_menu table create statement
    private static final String MAIN_MENU_AD_CREATE
        = "create table if not exists " + TABLE_MAIN_MENU_AD + "("
        + "id             TEXT primary key,"
        + "type           TEXT,"
        + "img            TEXT,"
        + "link           TEXT,"
        + "is_phone       INTEGER,"
        + "is_gps         INTEGER,"
        + "is_web_view    INTEGER,"
        + "title          TEXT,"
        + "description    TEXT,"
        + "page_id        TEXT default ''"
        + ");";

    public MainMenuAdDb(Context context) {
        super(context);
    }

    /**
     * Returns true when SQLiteDatabase.insert gives a row id rather than -1. A row whose id
     * already exists breaks the primary key, so insert returns -1 and this method returns false.
     */
    public boolean insert(MainMenuAd data) {
        ContentValues values = new ContentValues();

        values.put("id", data.getId());
        values.put("type", data.getType());
        values.put("img", data.getImg());
        values.put("link", data.getLink());
        values.put("is_phone", data.isPhone() ? 1 : 0);
        values.put("is_gps", data.isGps() ? 1 : 0);
        values.put("is_web_view", data.isWebView() ? 1 : 0);
        values.put("title", data.getTitle());
        values.put("description", data.getDescription());
        values.put("page_id", data.getPageId());

        return db.insert(TABLE_MAIN_MENU_AD, null, values) >= 0;
    }

    public int insertAll(ArrayList<MainMenuAd> datas) {
        int count = 0;

        for (MainMenuAd data : datas) {
            ContentValues values = new ContentValues();

            values.put("id", data.getId());
            values.put("type", data.getType());
            values.put("img", data.getImg());
            values.put("link", data.getLink());
            values.put("is_phone", data.isPhone() ? 1 : 0);
            values.put("is_gps", data.isGps() ? 1 : 0);
            values.put("is_web_view", data.isWebView() ? 1 : 0);
            values.put("title", data.getTitle());
            values.put("description", data.getDescription());
            values.put("page_id", data.getPageId());

            // Rows are inserted one by one and a failed insert does not stop the loop. For
            // example, with three entries where one id is a duplicate, the count is 2 and the
            // other two rows stay written.
            count += (db.insert(TABLE_MAIN_MENU_AD, null, values) >= 0) ? 1 : 0;
        }

        return count;
    }

    public ArrayList<MainMenuAd> getAll() {
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_MAIN_MENU_AD, COLUMN_MAIN_MENU_AD, null, null, null, null, null);
            ArrayList<MainMenuAd> all
                = new ArrayList<MainMenuAd>(cursor.getCount());

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // A row that fails to convert is logged and skipped so the remaining rows
                        // still load. A failure of the query itself falls to the outer catch,
                        // which returns an empty list.
                        try {
                            MainMenuAd data
                                = new MainMenuAd(cursor.getString(0),
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                cursor.getInt(4) == 1,
                                cursor.getInt(5) == 1,
                                cursor.getInt(6) == 1,
                                cursor.getString(7),
                                cursor.getString(8),
                                cursor.getString(9));
                            all.add(data);
                        } catch (Exception e) {
                            CrashUtil.logException(e);
                        }
                    } while (cursor.moveToNext());
                }
            }

            return all;
        } catch (Exception e) {
            CrashUtil.logException(e);
        } finally {
            if (cursor != null) {
                // Closing in finally releases the cursor on both the normal return and the error
                // path.
                cursor.close();
            }
        }

        return new ArrayList<MainMenuAd>();
    }

    public int deleteAll() {
        // Passing "1" as the where clause deletes every row and makes delete return how many rows
        // were removed.
        return db.delete(TABLE_MAIN_MENU_AD, "1", null);
    }

    // --- Version 20, 加新欄位 page_id ---
    private static final String ALTER_TABLE_ADD_PAGE_ID
            = "ALTER TABLE " + TABLE_MAIN_MENU_AD + " ADD COLUMN page_id TEXT default '';";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(MAIN_MENU_AD_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Databases older than version 12 get the full create statement, which already includes
        // page_id. Returning here keeps the ALTER below from adding that column a second time.
        if (oldVersion < 12) {
            onCreate(database);
            return;
        }

        // Version 20, 加新欄位 page_id
        if(oldVersion < 20) {
            // For example, oldVersion 15 runs this ALTER, while oldVersion 20 or higher skips it.
            database.execSQL(ALTER_TABLE_ADD_PAGE_ID);
        }
    }
}
