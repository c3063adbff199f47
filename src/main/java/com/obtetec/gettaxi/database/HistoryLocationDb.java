package com.obtetec.gettaxi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtetec.gettaxi.data.Address;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.Triple;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Places the user has been picked up at or driven to, one row per use (the same place may repeat,
 * which is how callers count how often it was used). Each row holds the address as JSON text, its
 * display text (rows are matched by it) and the canned message and memo that went with it.
 */
public class HistoryLocationDb extends MtaxiDb {

    private static final String TABLE_NAME = "HistoryLocation";
    private static final String TABLE_CREATE =
            "create table if not exists " + TABLE_NAME + "("
                    + "id           INTEGER primary key autoincrement,"
                    + "display      TEXT default '',"
                    + "address      TEXT not null,"
                    + "cannedMsg    TEXT default '',"
                    + "memo         TEXT default '',"
                    + "createTime   INTEGER"
                    + ");";

    public HistoryLocationDb(Context context) {
        super(context);
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    /**
     * The table is created with "if not exists", so a database from before it gets it here.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    public boolean insert(Address address, String cannedMsg, String memo) {
        try {
            ContentValues values = new ContentValues();
            values.put("display", address.getDisplay());
            values.put("address", address.toJson().toString());
            values.put("cannedMsg", cannedMsg == null ? "" : cannedMsg);
            values.put("memo", memo == null ? "" : memo);
            values.put("createTime", System.currentTimeMillis());
            return db.insert(TABLE_NAME, null, values) >= 0;
        } catch (Exception e) {
            CrashUtil.logException(e);
            return false;
        }
    }

    /**
     * Every row, newest first, as (address, canned message, memo). Empty, never null, when there
     * are none or on error; a row whose address JSON does not parse is logged and left out.
     */
    public ArrayList<Triple<Address, String, String>> getAll() {
        ArrayList<Triple<Address, String, String>> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, new String[]{"address", "cannedMsg", "memo"},
                    null, null, null, null, "id DESC");
            while (c.moveToNext()) {
                try {
                    list.add(new Triple<>(Address.fromJson(new JSONObject(c.getString(0))),
                            c.getString(1), c.getString(2)));
                } catch (Exception e) {
                    CrashUtil.logException(e);
                }
            }
        } catch (Exception e) {
            CrashUtil.logException(e);
        } finally {
            if (c != null) c.close();
        }
        return list;
    }

    /**
     * Rewrites the stored address (e.g. after geocoding filled its country and district) of every
     * row with the same display text.
     */
    public boolean updateByAddress(Address address) {
        try {
            ContentValues values = new ContentValues();
            values.put("address", address.toJson().toString());
            return db.update(TABLE_NAME, values, "display=?", new String[]{address.getDisplay()}) >= 0;
        } catch (Exception e) {
            CrashUtil.logException(e);
            return false;
        }
    }

    /**
     * Deletes every row showing this display text; returns the number removed.
     */
    public int deleteByDisplay(String display) {
        return db.delete(TABLE_NAME, "display=?", new String[]{display});
    }
}
