/*
 * Maps each Work to one row and back. toValues flattens the Work and its DispatchState, PayState
 * and CarInfo into column values, and insert and update write them. getAll reads every row through
 * fromCursor, which rebuilds the same four objects by column position. The narrow update methods
 * change a few progress or payment columns of the row found by workId and leave the rest as
 * stored. Values that are not plain columns pass through toBlob and fromBlob, so a blob that no
 * longer deserializes comes back as null.
 */
package com.obtetec.gettaxi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.bean.PpeNegoMsgBean;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.CarInfo;
import com.obtetec.gettaxi.data.DispatchState;
import com.obtetec.gettaxi.data.PayState;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.util.CrashUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Keeps the rides in progress (Work) in the Work table, one row per workId, so they survive a
 * restart. The columns are the values the Work, DispatchState, PayState and CarInfo constructors
 * take; the point list is JSON text, the fare estimate, signing and negotiation are Java-serialized
 * blobs, the car location is two REAL columns (NULL when unknown).
 */
public class WorkDb extends MtaxiDb {

    private static final String TABLE_NAME = "Work";
    /**
     * These positions are the indices fromCursor reads with, as the trailing comments count them;
     * a new column goes at the end here and in TABLE_CREATE, toValues and fromCursor, because
     * inserting one in the middle shifts every later index.
     */
    private static final String[] TABLE_COLUMN = {
            "workId", "createTime", "detail", "fixfareUdt", "extraMidUdt",                  // 0-4
            "state", "processState", "servicePhone", "point", "preFare",                      // 5-9
            "arrivePoint", "carFoundTime", "carDelay", "onCarAskTime",                       // 10-13
            "payState", "payStateTime", "payProcessState", "paymethod", "paymethodV2",       // 14-18
            "encodeCardNo", "bonus", "couponAmt", "signing", "nego", "signingString", "tip", // 19-25
            "carLat", "carLng", "mid", "carId", "carNo5", "carBrand", "carSubbrand",         // 26-32
            "carColor", "applicant", "x1Notify", "rating", "driverImage", "licenseImage",    // 33-38
            "carImage", "drvDisplay", "door", "carYear", "afltidName", "oldTerminal",        // 39-44
            "newMidFlag"                                                                     // 45
    };
    /**
     * Because of "if not exists", and because onUpgrade only runs this again, a column added here
     * does not reach a Work table that already exists. The defaults fill the columns of a part
     * that was null at insert, e.g. state 0 and newMidFlag 'Y'; point, preFare, signing, nego,
     * signingString, carLat and carLng have no default and stay NULL.
     */
    private static final String TABLE_CREATE =
            "create table if not exists " + TABLE_NAME + "("
                    + "id               INTEGER primary key autoincrement,"
                    + "workId           TEXT unique not null,"
                    + "createTime       INTEGER,"
                    + "detail           TEXT default '',"
                    + "fixfareUdt       TEXT default '',"
                    + "extraMidUdt      TEXT default '',"
                    + "state            INTEGER default 0,"
                    + "processState     INTEGER default 0,"
                    + "servicePhone     TEXT default '',"
                    + "point            TEXT,"
                    + "preFare          BLOB,"
                    + "arrivePoint      INTEGER default 0,"
                    + "carFoundTime     INTEGER default 0,"
                    + "carDelay         INTEGER default 0,"
                    + "onCarAskTime     TEXT default '',"
                    + "payState         INTEGER default 0,"
                    + "payStateTime     TEXT default '',"
                    + "payProcessState  TEXT default '',"
                    + "paymethod        INTEGER default 0,"
                    + "paymethodV2      TEXT default '',"
                    + "encodeCardNo     TEXT default '',"
                    + "bonus            INTEGER default 0,"
                    + "couponAmt        INTEGER default 0,"
                    + "signing          BLOB,"
                    + "nego             BLOB,"
                    + "signingString    TEXT,"
                    + "tip              INTEGER default 0,"
                    + "carLat           REAL,"
                    + "carLng           REAL,"
                    + "mid              TEXT default '',"
                    + "carId            TEXT default '',"
                    + "carNo5           TEXT default '',"
                    + "carBrand         TEXT default '',"
                    + "carSubbrand      TEXT default '',"
                    + "carColor         TEXT default '',"
                    + "applicant        TEXT default '',"
                    + "x1Notify         TEXT default '',"
                    + "rating           TEXT default '',"
                    + "driverImage      TEXT default '',"
                    + "licenseImage     TEXT default '',"
                    + "carImage         TEXT default '',"
                    + "drvDisplay       TEXT default '',"
                    + "door             TEXT default '',"
                    + "carYear          TEXT default '',"
                    + "afltidName       TEXT default '',"
                    + "oldTerminal      TEXT default '',"
                    + "newMidFlag       TEXT default 'Y'"
                    + ");";

    public WorkDb(Context context) {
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

    /**
     * Returns false when the row could not be written, e.g. when the workId is stored already.
     */
    public boolean insert(Work work) {
        try {
            // SQLiteDatabase.insert reports a failed write, such as a second row with the unique
            // workId, as -1 rather than throwing, so that case returns false without reaching the
            // catch.
            return db.insert(TABLE_NAME, null, toValues(work)) >= 0;
        } catch (Exception e) {
            CrashUtil.logException(e);
            return false;
        }
    }

    /**
     * Writes every stored value of the work over its row (matched by workId).
     */
    public boolean update(Work work) {
        try {
            // Columns of a DispatchState, PayState or CarInfo that is null are left out of the
            // values, so they keep what was stored before. update returns a row count, so the
            // result is true even when no row has this workId.
            return db.update(TABLE_NAME, toValues(work), "workId=?", new String[]{work.getWorkId()}) >= 0;
        } catch (Exception e) {
            CrashUtil.logException(e);
            return false;
        }
    }

    public boolean updateProcessState(String workId, int processState) {
        ContentValues values = new ContentValues();
        values.put("processState", processState);
        return updateByWorkId(workId, values);
    }

    /**
     * Writes the text payProcessState of the PayState, not the integer processState of the
     * dispatch.
     */
    public boolean updateProcessPayState(String workId, String processPayState) {
        ContentValues values = new ContentValues();
        values.put("payProcessState", processPayState);
        return updateByWorkId(workId, values);
    }

    /**
     * Sets the four payment-choice columns together; coupon, tip, signing and the pay states stay
     * as stored.
     */
    public boolean updatePaymethod(String workId, int paymethod, String paymethodV2, String encodeCardNo, boolean bonus) {
        ContentValues values = new ContentValues();
        values.put("paymethod", paymethod);
        values.put("paymethodV2", paymethodV2);
        values.put("encodeCardNo", encodeCardNo);
        // Stored as 1 or 0, the same encoding toValues writes and fromCursor reads back with
        // getInt(20) != 0.
        values.put("bonus", bonus ? 1 : 0);
        return updateByWorkId(workId, values);
    }

    /**
     * A null signing or nego, or one that cannot be serialized, is written as NULL and reads back
     * as null.
     */
    public boolean updateSigning(String workId, PaySigningBean signing, PpeNegoMsgBean nego, String signingString) {
        ContentValues values = new ContentValues();
        values.put("signing", toBlob(signing));
        values.put("nego", toBlob(nego));
        values.put("signingString", signingString);
        return updateByWorkId(workId, values);
    }

    /**
     * All stored works keyed by workId; empty (never null) when there are none or on error. A row
     * that cannot be rebuilt is logged and left out.
     */
    public HashMap<String, Work> getAll() {
        HashMap<String, Work> works = new HashMap<>();
        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, TABLE_COLUMN, null, null, null, null, "createTime ASC");
            while (c.moveToNext()) {
                // Each row fails alone: bad point JSON or a blob of an unexpected class throws in
                // fromCursor and skips only that row, while a failing query ends in the outer
                // catch with the rows collected so far.
                try {
                    Work work = fromCursor(c);
                    works.put(work.getWorkId(), work);
                } catch (Exception e) {
                    CrashUtil.logException(e);
                }
            }
        } catch (Exception e) {
            CrashUtil.logException(e);
        } finally {
            // Closed on every path, including when a row or the query threw.
            if (c != null) c.close();
        }
        return works;
    }

    public boolean deleteByWorkId(String workId) {
        // Unlike the update methods this is true only when a row with the workId was removed; an
        // SQLite error here is not caught and reaches the caller.
        return db.delete(TABLE_NAME, "workId=?", new String[]{workId}) > 0;
    }

    /**
     * Returns true only if at least one row was removed.
     */
    public boolean deleteAll() {
        return db.delete(TABLE_NAME, null, null) > 0;
    }

    /**
     * Shared by the narrow update methods; like update it is true whenever the statement ran, even
     * for a workId with no row, and false only after a logged exception.
     */
    private boolean updateByWorkId(String workId, ContentValues values) {
        try {
            return db.update(TABLE_NAME, values, "workId=?", new String[]{workId}) >= 0;
        } catch (Exception e) {
            CrashUtil.logException(e);
            return false;
        }
    }

    /**
     * workId, createTime, detail, fixfareUdt and extraMidUdt are always set; the columns of each
     * of the three parts only when that part is present.
     */
    private static ContentValues toValues(Work work) {
        ContentValues v = new ContentValues();
        v.put("workId", work.getWorkId());
        v.put("createTime", work.getCreateTime());
        v.put("detail", work.getDetail());
        v.put("fixfareUdt", work.getFixfareUdt());
        v.put("extraMidUdt", work.getExtraMidUdt());

        DispatchState ds = work.getDispatchState();
        if (ds != null) {
            v.put("state", ds.getState());
            v.put("processState", ds.getProcessState());
            v.put("servicePhone", ds.getServicePhone());
            // Stored as the JSON array text of Address.ArrayToJson, which fromCursor parses back
            // with Address.ArrayFromJson.
            v.put("point", Address.ArrayToJson(ds.getPoint()).toString());
            // preFare, like signing and nego below, is Java-serialized; a value that cannot be
            // serialized becomes NULL.
            v.put("preFare", toBlob(ds.getPreFare()));
            v.put("arrivePoint", ds.getArrivePoint());
            v.put("carFoundTime", ds.getCarFoundTime());
            v.put("carDelay", ds.getCarDelay());
            v.put("onCarAskTime", ds.getOnCarAskTime());
        }

        PayState ps = work.getPayState();
        if (ps != null) {
            v.put("payState", ps.getState());
            v.put("payStateTime", ps.getStateTime());
            v.put("payProcessState", ps.getProcessState());
            v.put("paymethod", ps.getPaymethod());
            v.put("paymethodV2", ps.getPaymethodV2());
            v.put("encodeCardNo", ps.getEncodeCardNo());
            v.put("bonus", ps.isBonus() ? 1 : 0);
            v.put("couponAmt", ps.getCouponAmt());
            v.put("signing", toBlob(ps.getSigning()));
            v.put("nego", toBlob(ps.getNego()));
            v.put("signingString", ps.getSigningString());
            v.put("tip", ps.getTip());
        }

        CarInfo ci = work.getCarInfo();
        if (ci != null) {
            LatLng location = ci.getLocation();
            // Without a location both coordinates are written as NULL explicitly, so an update
            // clears a position stored earlier instead of keeping it.
            if (location != null) {
                v.put("carLat", location.latitude);
                v.put("carLng", location.longitude);
            } else {
                v.putNull("carLat");
                v.putNull("carLng");
            }
            v.put("mid", ci.getMid());
            v.put("carId", ci.getCarId());
            v.put("carNo5", ci.getCarNo5());
            v.put("carBrand", ci.getCarBrand());
            v.put("carSubbrand", ci.getCarSubbrand());
            v.put("carColor", ci.getCarColor());
            v.put("applicant", ci.getApplicant());
            v.put("x1Notify", ci.getX1Notify());
            v.put("rating", ci.getRating());
            v.put("driverImage", ci.getDriverImage());
            v.put("licenseImage", ci.getLicenseImage());
            v.put("carImage", ci.getCarImage());
            v.put("drvDisplay", ci.getDrvDisplay());
            v.put("door", ci.getDoor());
            v.put("carYear", ci.getCarYear());
            v.put("afltidName", ci.getAfltidName());
            v.put("oldTerminal", ci.getOldTerminal());
            v.put("newMidFlag", ci.getNewMidFlag());
        }
        return v;
    }

    /**
     * Read by position from TABLE_COLUMN. A stored point list that is empty comes back as null, so
     * the Work constructor fetches the work's detail again.
     */
    private static Work fromCursor(Cursor c) throws Exception {
        // Column 8 is NULL for a row inserted without a DispatchState, which gives the rebuilt
        // DispatchState a null point list.
        String point = c.getString(8);
        // Columns 5 to 13 go in order to state, processState, servicePhone, point, preFare,
        // arrivePoint, carFoundTime, carDelay and onCarAskTime. The cast throws ClassCastException
        // if the blob holds another class, which getAll treats as a bad row.
        DispatchState ds = new DispatchState(c.getInt(5), c.getInt(6), c.getString(7),
                point == null ? null : Address.ArrayFromJson(new JSONArray(point)),
                (PreFare) fromBlob(c.getBlob(9)), c.getInt(10), c.getLong(11), c.getInt(12), c.getString(13));

        // Columns 14 to 25 feed PayState in the order toValues wrote them; a stored bonus of 1
        // comes back true, 0 false.
        PayState ps = new PayState(c.getInt(14), c.getString(15), c.getString(16), c.getInt(17),
                c.getString(18), c.getString(19), c.getInt(20) != 0, c.getInt(21),
                (PaySigningBean) fromBlob(c.getBlob(22)), (PpeNegoMsgBean) fromBlob(c.getBlob(23)),
                c.getString(24), c.getInt(25));

        // A position is rebuilt only when both coordinates are non-NULL; one missing coordinate
        // gives a null location, not a point at 0.
        LatLng location = c.isNull(26) || c.isNull(27) ? null : new LatLng(c.getDouble(26), c.getDouble(27));
        // After the location, columns 28 to 45 go to CarInfo in TABLE_COLUMN order, mid first and
        // newMidFlag last.
        CarInfo ci = new CarInfo(location, c.getString(28), c.getString(29), c.getString(30), c.getString(31),
                c.getString(32), c.getString(33), c.getString(34), c.getString(35), c.getString(36),
                c.getString(37), c.getString(38), c.getString(39), c.getString(40), c.getString(41),
                c.getString(42), c.getString(43), c.getString(44), c.getString(45));

        // detail, fixfareUdt and extraMidUdt (columns 2 to 4) come after the three parts in this
        // constructor, though before them in the table.
        return new Work(c.getString(0), c.getLong(1), ds, ps, ci, c.getString(2), c.getString(3), c.getString(4));
    }

    /** Java serialization of a value, null for null or when it cannot be written. */
    private static byte[] toBlob(Object value) {
        // A null value stays null, so the column is written as NULL rather than as a serialized
        // null.
        if (value == null) return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Closing flushes the object stream's buffered bytes into the array before it is read.
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            CrashUtil.logException(e);
            return null;
        }
    }

    private static Object fromBlob(byte[] blob) {
        // NULL and zero-length blobs both mean no value; anything that fails to deserialize is
        // logged and also becomes null.
        if (blob == null || blob.length == 0) return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(blob));
            Object value = in.readObject();
            in.close();
            return value;
        } catch (Exception e) {
            CrashUtil.logException(e);
            return null;
        }
    }
}
