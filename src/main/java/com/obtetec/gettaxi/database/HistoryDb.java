/*
 * Keeps the local SQLite History table of taxi trips, one row per unique workId. insert writes a
 * row with valid=0, and update(Work) later sets valid=1; every read method selects only valid=1
 * rows, newest createTime first, and rebuilds History objects from fixed result-column positions,
 * decoding the stored PNG driver image and the JSON point list. The update methods each change one
 * or a few columns of the row matching a workId or driver. getAll also caps the history length by
 * deleting the oldest valid rows. The static onCreate, onUpgrade and addrToPoint build or migrate
 * the table schema by version, taking their own SQLiteDatabase instead of the inherited db handle.
 */
package com.obtetec.gettaxi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.util.CrashUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Every instance method reads and writes through the db handle inherited from MtaxiDb, so that
 * handle must be usable before any of them is called.
 */
public class HistoryDb extends MtaxiDb {

    public HistoryDb(Context context) {
        super(context);
    }

    /**
     * Builds a new row from a History object and returns true only when SQLite accepted the
     * insert.
     */
    public boolean insert(History obj) {
        ContentValues values = new ContentValues();

        // workId is declared unique and not null, so a second insert with the same workId is
        // rejected.
        values.put("workId", obj.getWorkId());
        values.put("createTime", obj.getCreateTime());
        // The point list is stored as JSON text; the readers parse it back from result column 26
        // with Address.ArrayFromJson.
        values.put("point", Address.ArrayToJson(obj.getPoint()).toString());
        values.put("dispCannedMsg", obj.getDispCannedMsg());
        values.put("dispMemo", obj.getDispMemo());
        values.put("mid", obj.getMid());
        values.put("driver", obj.getDriver());

        // When there is no image the driverImg column stays NULL, and the readers treat a null or
        // empty blob as no image.
        if (obj.getDriverImg() != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            obj.getDriverImg().getBitmap()
                    .compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] streamArray = stream.toByteArray();

            values.put("driverImg", streamArray);
        }

        values.put("rating", obj.getRating());
        values.put("cannedMsg", obj.getCannedMsg());
        values.put("comment", obj.getComment());

        // Booleans are written as 1/0; the readers turn emailAgree back into a boolean by
        // comparing with 1 and isSpecifyDrv is passed on as an int.
        values.put("emailAgree", obj.isEmailAgree() ? 1 : 0);
        values.put("memo", obj.getDispMemo());
        values.put("price", obj.getPrice());
        values.put("paymethod", obj.getPaymethod());
        // A new row starts invalid, so getAll, getByWorkId, getDriverHistory and
        // getNewComplaintCountByWorkId all skip it until update(Work) sets valid to 1.
        values.put("valid", 0);
        values.put("tips", obj.getTips());
        values.put("readOnly", obj.getReadOnly());
        values.put("isSpecifyDrv", obj.isSpecifyDrv() ? 1 : 0);
        // ContentValues binds Boolean.TRUE as 1, and the readers treat any non-zero
        // conditionVertical as true.
        values.put("conditionVertical", Boolean.TRUE);

        // SQLiteDatabase.insert returns -1 on failure, for example a duplicate workId, which gives
        // false here; any non-negative row id gives true.
        return db.insert("History", null, values) >= 0 ? true : false;
    }

    /**
     * Returns every valid row, newest first, and as a side effect deletes the oldest rows beyond
     * the dispatch settings' history saving count. Returns an empty list on any error.
     */
    public ArrayList<History> getAll(final TaxiApp app) {
        Cursor cursor = null;
        ArrayList<History> historyArray = null;

        try {
            // The position of each name in this array is the index used by the getXxx(n) calls
            // below: 13 is driverImg, 17 emailAgree, 24 valid, 26 point, 40 newComplaintCount, 44
            // conditionVertical. Adding or reordering a name shifts every later index.
            cursor = db
                    .query("History", new String[] { "id", "workId",
                            "createTime", "origAddr", "origLat", "origLng",
                            "destAddr", "destLat", "destLng", "dispCannedMsg",
                            "dispMemo", "mid", "driver", "driverImg", "rating",
                            "cannedMsg", "comment", "emailAgree", "memo",
                            "price", "paymethod", "csPhone", "mvpn",
                            "drvDisplay", "valid", "score", "point", "tips",
                            "readOnly", "isSpecifyDrv", "isBlackDriver",
                            "ratingTypeId", "ratingRecallId",
                            "newComplaintLostComment",
                            "newComplaintLostRecallId",
                            "newComplaintDriverMode",
                            "newComplaintDriverComment",
                            "newComplaintDriverTypeId",
                            "newComplaintDriverRecallId", "state",
                            "newComplaintCount", "callCarTips", "isHide",
                            "afltid", "conditionVertical" }, "valid=?",
                            new String[] { String.valueOf(1) }, null, null,
                            "createTime DESC");

            // Sized from the cursor count before the empty check, so the capacity matches the
            // number of valid rows.
            historyArray = new ArrayList<History>(cursor.getCount());

            // No valid rows gives a fresh empty list; the finally block still closes the cursor.
            if (cursor.getCount() == 0)
                return new ArrayList<History>();

            // Rows are visited in createTime DESC order, so the list is built newest first and the
            // oldest entries end up at the tail.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {

                    BitmapDrawable bmp = null;

                    // getBlob(13) is read again for the decode; a null or zero-length blob leaves
                    // bmp null and the History gets no image.
                    if (cursor.getBlob(13) != null && cursor.getBlob(13).length > 0) {
                        bmp = new BitmapDrawable(TaxiApp.getAppContext()
                                .getResources(), BitmapFactory.decodeByteArray(
                                cursor.getBlob(13), 0, cursor.getBlob(13).length));
                    }
                    // The try sits inside the loop, so a row whose History cannot be built, for
                    // example because its point text is not a JSON array, is dropped and the loop
                    // moves on to the next row.
                    try {
                        // Arguments follow the History constructor order: id, workId, createTime,
                        // points parsed from column 26, then columns 9 to 23, 25, 27 to 41, isHide
                        // as non-zero, afltid and conditionVertical as non-zero. The old address
                        // columns 3 to 8 and valid at 24 are fetched but not passed.
                        History historyObj = new History(
                                cursor.getLong(0), cursor.getString(1),
                                cursor.getLong(2), Address
                                .ArrayFromJson(new JSONArray(cursor
                                        .getString(26))), cursor
                                .getString(9), cursor.getString(10),
                                cursor.getString(11), cursor.getString(12),
                                bmp, cursor.getInt(14), cursor.getString(15),
                                cursor.getString(16),
                                cursor.getInt(17) == 1 ? true : false,
                                cursor.getString(18), cursor.getInt(19),
                                cursor.getString(20), cursor.getString(21),
                                cursor.getString(22), cursor.getString(23),
                                cursor.getString(25), cursor.getInt(27),
                                cursor.getInt(28), cursor.getInt(29),
                                cursor.getInt(30), cursor.getString(31),
                                cursor.getString(32), cursor.getString(33),
                                cursor.getString(34), cursor.getString(35),
                                cursor.getString(36), cursor.getString(37),
                                cursor.getString(38), cursor.getInt(39),
                                cursor.getInt(40), cursor.getInt(41),
                                cursor.getInt(42) != 0,
                                cursor.getString(43),cursor.getInt(44) != 0);
                        // Only rows that built without throwing are counted toward the trim below.
                        historyArray.add(historyObj);
                    } catch (Exception e) {

                    }
                } while (cursor.moveToNext());

                // The trim compares the built list size with getHistorySavingCounts(); when the
                // size is not larger, nothing is deleted.
                if (historyArray.size() > 0) {
                    if (historyArray.size()
                            - app.getDispatchSettings().getHistorySavingCounts() > 0) {
                        // 僅儲存n筆資料
                        int removeCount = historyArray.size()
                                - app.getDispatchSettings()
                                .getHistorySavingCounts();
                        // Removes from the tail, which holds the oldest rows. Example: 12 built
                        // rows with a saving count of 10 give removeCount 2, so the two oldest
                        // workIds are deleted from the table and from the list, leaving the 10
                        // newest.
                        for (int i = 0; i < removeCount
                                && historyArray.size() > 0; i++) {
                            String workId = historyArray.get(
                                    historyArray.size() - 1).getWorkId();
                            // The table row goes first so the stored history shrinks along with
                            // the returned list; deleteByWorkId does not check valid, but only
                            // valid rows are in this list.
                            deleteByWorkId(workId);
                            historyArray.remove(historyArray.size() - 1);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure in the query, the image decode or the trim is logged and turns into an
            // empty list rather than a partial one.
            CrashUtil.logException(ex);

            if (cursor != null)
                cursor.close();

            return new ArrayList<History>();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Holds the built and possibly trimmed rows when the loop finished without an outer
        // exception.
        return historyArray;
    }

    /**
     * Same as getAll(TaxiApp) for the running application (TaxiApp.getAppContext()), including the
     * trim to the saving count.
     */
    public ArrayList<History> getAll() {
        // The cast holds only when getAppContext() returns the TaxiApp instance itself; any other
        // context type throws ClassCastException here.
        return getAll((TaxiApp) TaxiApp.getAppContext());
    }

    /**
     * Returns the valid row with the given workId, or null when there is none or anything fails
     * while reading it.
     */
    public History getByWorkId(String workId) {
        Cursor cursor = null;

        try {
            // Uses the same column order as getAll, so the indexes below mean the same columns.
            cursor = db.query("History", new String[] { "id", "workId",
                    "createTime", "origAddr", "origLat", "origLng", "destAddr",
                    "destLat", "destLng", "dispCannedMsg", "dispMemo", "mid",
                    "driver", "driverImg", "rating", "cannedMsg", "comment",
                    "emailAgree", "memo", "price", "paymethod", "csPhone",
                    "mvpn", "drvDisplay", "valid", "score", "point", "tips",
                    "readOnly", "isSpecifyDrv", "isBlackDriver", "ratingTypeId", "ratingRecallId",
                    "newComplaintLostComment", "newComplaintLostRecallId", "newComplaintDriverMode",
                    "newComplaintDriverComment", "newComplaintDriverTypeId", "newComplaintDriverRecallId",
                    "state", "newComplaintCount",
                    "callCarTips", "isHide", "afltid", "conditionVertical" }, "workId=? AND valid=?",
                    new String[] { workId, String.valueOf(1) }, null, null,
                    "createTime DESC");

            // Because workId is unique, at most one row can match, so reading only the first row
            // loses nothing.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                BitmapDrawable bmp = null;

                if (cursor.getBlob(13) != null && cursor.getBlob(13).length > 0) {
                    bmp = new BitmapDrawable(TaxiApp.getAppContext()
                            .getResources(), BitmapFactory.decodeByteArray(
                            cursor.getBlob(13), 0, cursor.getBlob(13).length));
                }

                // Unlike getAll there is no per-row catch: an unparsable point or a bad column
                // value makes the whole call log the error and return null.
                History historyObj = new History(
                        cursor.getLong(0), cursor.getString(1),
                        cursor.getLong(2), Address
                        .ArrayFromJson(new JSONArray(cursor
                                .getString(26))), cursor
                        .getString(9), cursor.getString(10),
                        cursor.getString(11), cursor.getString(12), bmp,
                        cursor.getInt(14), cursor.getString(15),
                        cursor.getString(16),
                        cursor.getInt(17) == 1 ? true : false,
                        cursor.getString(18), cursor.getInt(19),
                        cursor.getString(20), cursor.getString(21),
                        cursor.getString(22), cursor.getString(23),
                        cursor.getString(25), cursor.getInt(27), cursor.getInt(28),
                        cursor.getInt(29), cursor.getInt(30), cursor.getString(31), cursor.getString(32),
                        cursor.getString(33), cursor.getString(34), cursor.getString(35), cursor.getString(36),
                        cursor.getString(37), cursor.getString(38), cursor.getInt(39), cursor.getInt(40),
                        cursor.getInt(41), cursor.getInt(42) != 0, cursor.getString(43), cursor.getInt(44) != 0);

                return historyObj;
            }
        } catch (Exception ex) {
            CrashUtil.logException(ex);
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Reached when no valid row has this workId.
        return null;
    }

    /**
     * Reads only newComplaintCount for a valid row; returns 0 when the row is missing, not yet
     * valid, or the read fails.
     */
    public int getNewComplaintCountByWorkId(String workId) {
        Cursor cursor = null;

        try {
            // The single entry holding three comma-separated names still produces three result
            // columns, because the column list is joined with commas into the SELECT, so
            // newComplaintCount is result column 40 here too.
            cursor = db.query(
                    "History",
                    new String[] { "id", "workId", "createTime",
                            "origAddr", "origLat", "origLng", "destAddr",
                            "destLat", "destLng", "dispCannedMsg",
                            "dispMemo", "mid", "driver", "driverImg",
                            "rating", "cannedMsg", "comment", "emailAgree",
                            "memo", "price", "paymethod", "csPhone",
                            "mvpn", "drvDisplay", "valid", "score",
                            "point", "tips", "readOnly", "isSpecifyDrv",
                            "isBlackDriver, ratingTypeId, ratingRecallId",
                            "newComplaintLostComment", "newComplaintLostRecallId",
                            "newComplaintDriverMode", "newComplaintDriverComment",
                            "newComplaintDriverTypeId", "newComplaintDriverRecallId",
                            "state", "newComplaintCount" }, "workId=? AND valid=?",
                    new String[] { workId, String.valueOf(1) }, null,
                    null, "createTime DESC");

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                // Column 40 is newComplaintCount, which defaults to 0 in the schema.
                int count = cursor.getInt(40);
                return count;
            }
        } catch (Exception ex) {
            CrashUtil.logException(ex);
            // An error and a missing row both return 0, so callers cannot tell them apart from a
            // real count of zero.
            return 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return 0;
    }

    /**
     * Returns all valid rows whose driver column equals driverId, newest first. It never trims or
     * deletes rows, and it returns an empty list on any outer error.
     */
    public ArrayList<History> getDriverHistory(String driverId) {
        Cursor cursor = null;
        ArrayList<History> historyArray;

        try {
            // Same column order and indexes as getAll; the three-name entry expands to three
            // result columns, keeping the positions aligned.
            cursor = db
                    .query("History", new String[] { "id", "workId",
                            "createTime", "origAddr", "origLat", "origLng",
                            "destAddr", "destLat", "destLng", "dispCannedMsg",
                            "dispMemo", "mid", "driver", "driverImg", "rating",
                            "cannedMsg", "comment", "emailAgree", "memo",
                            "price", "paymethod", "csPhone", "mvpn",
                            "drvDisplay", "valid", "score", "point", "tips",
                            "readOnly", "isSpecifyDrv", "isBlackDriver, ratingTypeId, ratingRecallId",
                            "newComplaintLostComment", "newComplaintLostRecallId",
                            "newComplaintDriverMode", "newComplaintDriverComment",
                            "newComplaintDriverTypeId", "newComplaintDriverRecallId",
                            "state", "newComplaintCount",
                            "callCarTips", "isHide", "afltid", "conditionVertical" }, "driver=? AND valid=?",
                            new String[] { driverId, String.valueOf(1) }, null,
                            null, "createTime DESC");

            // Capacity is taken from the matching row count before the empty check.
            historyArray = new ArrayList<History>(cursor.getCount());

            // No matching valid rows returns a fresh empty list; the finally block still closes
            // the cursor.
            if (cursor.getCount() == 0)
                return new ArrayList<History>();

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {

                    BitmapDrawable bmp = null;

                    if (cursor.getBlob(13) != null && cursor.getBlob(13).length > 0) {
                        bmp = new BitmapDrawable(TaxiApp.getAppContext()
                                .getResources(), BitmapFactory.decodeByteArray(
                                cursor.getBlob(13), 0, cursor.getBlob(13).length));
                    }
                    // A row that fails to build, for example one with unparsable point JSON, is
                    // skipped, so the list can be shorter than the cursor count.
                    try {
                        History historyObj = new History(
                                cursor.getLong(0), cursor.getString(1),
                                cursor.getLong(2), Address
                                .ArrayFromJson(new JSONArray(cursor
                                        .getString(26))), cursor
                                .getString(9), cursor.getString(10),
                                cursor.getString(11), cursor.getString(12),
                                bmp, cursor.getInt(14), cursor.getString(15),
                                cursor.getString(16),
                                cursor.getInt(17) == 1 ? true : false,
                                cursor.getString(18), cursor.getInt(19),
                                cursor.getString(20), cursor.getString(21),
                                cursor.getString(22), cursor.getString(23),
                                cursor.getString(25), cursor.getInt(27),
                                cursor.getInt(28), cursor.getInt(29),
                                cursor.getInt(30), cursor.getString(31),
                                cursor.getString(32), cursor.getString(33),
                                cursor.getString(34), cursor.getString(35),
                                cursor.getString(36), cursor.getString(37),
                                cursor.getString(38), cursor.getInt(39),
                                cursor.getInt(40), cursor.getInt(41),
                                cursor.getInt(42) != 0,
                                cursor.getString(43),cursor.getInt(44) != 0);
                        historyArray.add(historyObj);
                    } catch (Exception e) {

                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            // Errors outside the per-row try, such as in the query or the image decode, are logged
            // and give an empty list.
            CrashUtil.logException(ex);
            return new ArrayList<History>();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return historyArray;
    }

    /**
     * Fills the row for work.getWorkId() with dispatch, car and payment data and marks it valid,
     * which makes the row visible to every read method in this class.
     */
    public boolean update(Work work) {
        boolean isSuccess = false;
        try {
            ContentValues values = new ContentValues();

            values.put("workId", work.getWorkId());
            // The getDispatchState(), getCarInfo() and getPayState() results are used without null
            // checks; if a call throws, the catch below makes the method return false and nothing
            // is written.
            values.put("csPhone", work.getDispatchState().getServicePhone());
            values.put("origAddr", work.getDispatchState().getOrigAddr());
            values.put("point", Address.ArrayToJson(
                    work.getDispatchState().getPoint()).toString());
            values.put("drvDisplay", work.getCarInfo().getDrvDisplay());
            values.put("mid", work.getCarInfo().getMid());
            // The driver column gets the car id, which is the value getDriverHistory and
            // updateIsBlackListDriver match against.
            values.put("driver", work.getCarInfo().getCarId());
            values.put("mvpn", work.getCarInfo().getCarNo5());
            values.put("score", work.getCarInfo().getRating());
            // This is the only place in the instance methods that sets valid to 1.
            values.put("valid", 1);
            values.put("callCarTips", work.getPayState().getTip());
            values.put("afltid",work.getCarInfo().getAfltidName());

            // update returns the number of rows changed, so a workId with no row gives 0 and still
            // counts as success here.
            isSuccess = db.update("History", values, "workId=?",
                    new String[] { work.getWorkId() }) >= 0;

        } catch (Exception e) {

        }

        // False only when an exception was thrown before or during the update.
        return isSuccess;
    }

    /**
     * Replaces the JSON point list of the matching row; the result is true whenever update does
     * not throw, including when no row has this workId.
     */
    public boolean updatePoint(String workId, ArrayList<Address> pointArray) {
        ContentValues values = new ContentValues();

        values.put("point", Address.ArrayToJson(pointArray).toString());

        return db.update("History", values, "workId=?", new String[] { workId }) >= 0;
    }

    /**
     * Writes the state column, which the schema defaults to -1; the same zero-rows-still-true rule
     * applies.
     */
    public boolean updateState(String workId, int state) {
        ContentValues values = new ContentValues();

        values.put("state", state);

        return db.update("History", values, "workId=?", new String[] { workId }) >= 0;
    }

    /**
     * Stores newComplaintCount, the value later read by getNewComplaintCountByWorkId.
     */
    public boolean updateNewComplaintCount(String workId, int count) {
        ContentValues values = new ContentValues();

        values.put("newComplaintCount", count);

        return db.update("History", values, "workId=?", new String[] { workId }) >= 0;
    }

    /**
     * Writes only the memo column for the matching workId.
     */
    public boolean updateMemo(String workId, String memo) {
        ContentValues values = new ContentValues();

        values.put("memo", memo);

        return db.update("History", values, "workId=?", new String[] { workId }) >= 0;
    }

    /**
     * Stores the rating together with the comment, email flag and the two rating tag ids; any
     * exception is swallowed and gives false.
     */
    public boolean updateRating(String workId, int rating, String comment,
                                boolean emailAgree,
                                String ratingTypeId, String ratingRecallId) {
        boolean isSuccess = false;
        try {
            ContentValues values = new ContentValues();

            values.put("rating", rating);
            values.put("comment", comment);
            // ContentValues binds the boolean as 1 or 0, matching the readers' getInt(17) == 1
            // test.
            values.put("emailAgree", emailAgree);
            values.put("ratingTypeId", ratingTypeId);
            values.put("ratingRecallId", ratingRecallId);

            // A workId with no row still gives true, because zero changed rows passes the test.
            isSuccess = db.update("History", values, "workId=?", new String[] {
                    workId }) >= 0;

        } catch (Exception e) {

        }

        return isSuccess;
    }

    /**
     * Stores the rating with the chosen canned message and the comment text, without rating tags.
     */
    public boolean updateRating(String workId, int rating, String cannedMsg, String comment,
                                boolean emailAgree) {
        // Same success rule as the other updateRating: false only when an exception was thrown.
        boolean isSuccess = false;
        try {
            ContentValues values = new ContentValues();

            values.put("rating", rating);
            values.put("cannedMsg", cannedMsg);
            values.put("comment", comment);
            values.put("emailAgree", emailAgree);

            isSuccess = db.update("History", values, "workId=?", new String[] {
                    workId }) >= 0;

        } catch (Exception e) {

        }

        return isSuccess;
    }

    /**
     * Matches on driver, not workId, so every row for that driver is changed, including rows that
     * are not yet valid.
     */
    public boolean updateIsBlackListDriver(String driverId, int isBlack) {
        ContentValues values = new ContentValues();

        values.put("isBlackDriver", isBlack);

        // Returns true even when that driver has no rows, since 0 passes the test.
        return db.update("History", values, "driver=?", new String[] { driverId }) >= 0;
    }

    /**
     * Stores the comment, email flag and rating tag ids without changing the rating.
     */
    public boolean updateComment(String workId, String comment, boolean emailAgree,
                                 String ratingTypeId, String ratingRecallId) {
        boolean isSuccess = false;
        try {
            ContentValues values = new ContentValues();

            values.put("comment", comment);
            values.put("emailAgree", emailAgree);
            values.put("ratingTypeId", ratingTypeId);
            values.put("ratingRecallId", ratingRecallId);

            isSuccess = db.update("History", values, "workId=?", new String[] {
                    workId }) >= 0;

        } catch (Exception e) {

        }

        return isSuccess;
    }

    /**
     * Stores the comment and the email flag only; the rating tags are left as they are.
     */
    public boolean updateComment(String workId, String comment, boolean emailAgree) {
        // Any exception leaves isSuccess false; a missing row still yields true.
        boolean isSuccess = false;
        try {
            ContentValues values = new ContentValues();

            values.put("comment", comment);
            values.put("emailAgree", emailAgree);

            isSuccess = db.update("History", values, "workId=?", new String[] {
                    workId }) >= 0;

        } catch (Exception e) {

        }

        return isSuccess;
    }

    /**
     * Fills the two newComplaintLost columns of the matching row; errors give false.
     */
    public boolean updateNewComplaintLostComment(String workId, String comment, String ratingRecallId) {
        boolean isSuccess = false;
        try {
            ContentValues values = new ContentValues();

            values.put("newComplaintLostComment", comment);
            values.put("newComplaintLostRecallId", ratingRecallId);

            isSuccess = db.update("History", values, "workId=?", new String[] {
                    workId }) >= 0;

        } catch (Exception e) {

        }

        return isSuccess;
    }

    /**
     * Stores the fare and payment method together in one update, so both change or neither does.
     */
    public boolean updatePay(String workId, int price, String paymethod) {
        boolean isSuccess = false;

        try {
            ContentValues values = new ContentValues();

            values.put("price", price);
            values.put("paymethod", paymethod);

            isSuccess = db.update("History", values, "workId=?", new String[] {
                    workId }) >= 0;

        } catch (Exception e) {

        }

        return isSuccess;
    }

    /**
     * Writes the tips column; callCarTips is a separate column filled by update(Work).
     */
    public boolean updateTip(String workId, int tip) {
        boolean isSuccess = false;

        try {
            ContentValues values = new ContentValues();

            values.put("tips", tip);

            isSuccess = db.update("History", values, "workId=?", new String[] {
                    workId }) >= 0;

        } catch (Exception e) {

        }

        return isSuccess;
    }

    /**
     * Puts -1 into price for the matching row and leaves every other column as it is.
     */
    public boolean updateForCallcar(String workId) {
        ContentValues values = new ContentValues();

        values.put("price", -1);

        return db.update("History", values, "workId=?", new String[] { workId }) >= 0;
    }

    /**
     * score is stored as text, as in update(Work), which fills it from the car info rating.
     */
    public boolean updateScore(String workId, String score) {
        ContentValues values = new ContentValues();

        values.put("score", score);

        return db.update("History", values, "workId=?", new String[] { workId }) >= 0;
    }

    /**
     * Stores the flag as 1/0; the readers treat any non-zero value as true.
     */
    public boolean updateIsHide(String workId, boolean isHide) {
        ContentValues values = new ContentValues();

        values.put("isHide", isHide ? 1 : 0);

        return db.update("History", values, "workId=?", new String[] { workId }) >= 0;
    }

    /**
     * Writes the int as given; the readers pass it on as an int without mapping it to a boolean.
     */
    public boolean updateReadOnly(String workId, int isReadOnly) {
        ContentValues values = new ContentValues();

        values.put("readOnly", isReadOnly);

        return db.update("History", values, "workId=?", new String[] { workId }) >= 0;
    }

    /**
     * Overwrites paymethod with a fixed text literal; price, state and valid are left unchanged.
     */
    public boolean setCancel(String workId) {
        ContentValues values = new ContentValues();

        values.put("paymethod", "取消叫車");

        return db.update("History", values, "workId=?", new String[] { workId }) >= 0;
    }

    /**
     * Writes the same state column as updateState, with the same success rule.
     */
    public boolean setAbort(String workId, int state) {
        ContentValues values = new ContentValues();

        values.put("state", state);

        return db.update("History", values, "workId=?", new String[] { workId }) >= 0;
    }

    /**
     * Unlike the update methods, success here needs at least one deleted row, so an already empty
     * table returns false.
     */
    public boolean deleteAll() {
        boolean isSuccess = false;

        try {

            // A null where clause deletes every row, valid or not.
            if (db.delete("History", null, null) > 0)
                isSuccess = true;
        } catch (Exception e) {

        }

        return isSuccess;
    }

    /**
     * Returns the number of rows deleted, at most 1 because workId is unique; getAll calls this
     * while trimming the history.
     */
    public int deleteByWorkId(String workId) {
        return db.delete("History", "workId=?", new String[] { workId });
    }

    /**
     * Creates the History table if it is absent, then copies rows from the older HistoryDBAdapter
     * store into it. Runs on the SQLiteDatabase it is given, not on an instance's db.
     */
    public static void onCreate(final SQLiteDatabase db) {
        // This String will contain a simple
        // SQL Table Creation script
        String DATABASE_TABLE_HISTORY = "create table if not exists History"

                + "(id                            INTEGER primary key autoincrement,"
                + "workId                        TEXT unique not null,"
                + "createTime                    INTEGER,"
                + "csPhone                       TEXT,"
                + "valid                         INTEGER default 0,"
                + "state                         INTEGER default -1,"
                + "newComplaintCount             INTEGER default 0,"
                + "origAddr                      TEXT default '',"
                + "origLat                       REAL," + "origLng                       REAL,"
                + "destAddr                      TEXT default '',"
                + "destLat                       REAL," + "destLng                       REAL,"
                + "point                         TEXT,"
                + "dispCannedMsg                 TEXT default '',"
                + "dispMemo                      TEXT default '',"
                + "drvDisplay                    TEXT default '',"
                + "mid                           TEXT default '',"
                + "driver                        TEXT default '黃色計程車',"
                + "mvpn                          TEXT default '',"
                + "driverImg                     NONE,"
                + "score                         TEXT,"
                + "rating                        INTEGER default 0,"
                + "cannedMsg                     TEXT default '',"
                + "comment                       TEXT default '',"
                + "emailAgree                    INTEGER default 0,"
                + "memo                          TEXT default '',"
                + "price                         INTEGER default 0,"
                + "paymethod                     TEXT default '',"
                + "callCarTips                   INTEGER default 0,"
                + "tips                          INTEGER default 0,"
                + "readOnly                      INTEGER default 0,"
                + "isSpecifyDrv                  INTEGER default 0,"
                + "isBlackDriver                 INTEGER default 0,"
                + "ratingTypeId                  TEXT default '',"
                + "ratingRecallId                TEXT default '',"
                + "newComplaintLostComment       TEXT default '',"
                + "newComplaintLostRecallId      TEXT default '',"
                + "newComplaintDriverMode        TEXT default '',"
                + "newComplaintDriverComment     TEXT default '',"
                + "newComplaintDriverTypeId      TEXT default '',"
                + "newComplaintDriverRecallId    TEXT default '',"
                + "isHide                        INTEGER default 0,"
                + "afltid                        TEXT default '',"
                + "conditionVertical             INTEGER default 0"
                + ");";

        // Execute the query.
        db.execSQL(DATABASE_TABLE_HISTORY);

        // 將舊DB的紀錄匯入
        HistoryDBAdapter historyAdapter = null;
        // The import rows get no valid value, so they take the default 0 and have no point, which
        // keeps them out of every valid=1 read until something sets valid to 1.
        Cursor cursor = null;
        try {
            // The adapter is opened with the application context, so TaxiApp.getAppContext() must
            // already be available when the schema is created.
            HistoryDBAdapter adapter = new HistoryDBAdapter(TaxiApp
                    .getAppContext());
            adapter.open();
            historyAdapter = adapter;

            // The source cursor is read by fixed positions below, so those indexes depend on the
            // old adapter's column order.
            cursor = historyAdapter.getAllHistoryCursor();

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();

                    // A row whose workId already exists here is rejected by the unique constraint;
                    // insert reports that with -1, which is ignored, and the loop continues.
                    values.put("workId", cursor.getString(1));
                    values.put("createTime", cursor.getLong(13));
                    values.put("origAddr", cursor.getString(4));
                    values.put("origLat", cursor.getDouble(15));
                    values.put("origLng", cursor.getDouble(16));
                    values.put("destAddr", cursor.getString(10));
                    values.put("destLat", cursor.getDouble(22));
                    values.put("destLng", cursor.getDouble(23));
                    values.put("dispCannedMsg", cursor.getString(20));
                    values.put("dispMemo", cursor.getString(5));
                    values.put("mid", cursor.getString(21));
                    // driver gets a fixed text literal instead of a value from the old row.
                    values.put("driver", "司機");
                    values.put("rating", cursor.getInt(18));
                    values.put("cannedMsg", cursor.getString(19));
                    values.put("comment", cursor.getString(14));
                    // Converted to a boolean by comparing the old column with 1, so only exactly 1
                    // counts as agreed.
                    values.put("emailAgree", 1 == cursor.getInt(26));
                    values.put("memo", cursor.getString(12));
                    values.put("price", cursor.getInt(11));
                    // paymethod is set to an empty string rather than read from the old row.
                    values.put("paymethod", "");

                    db.insert("History", null, values);
                } while (cursor.moveToNext());
            }

            // Closes both on success and nulls historyAdapter so the finally block does not close
            // it a second time.
            cursor.close();
            historyAdapter.close();
            historyAdapter = null;
        } catch (Exception e) {

        } finally {
            // Also runs after a swallowed exception; rows inserted before the failure stay in the
            // table.
            if (cursor != null)
                cursor.close();
            if (historyAdapter != null)
                historyAdapter.close();
        }
    }

    /**
     * Migrates the History table from oldVersion step by step; each block runs for every
     * oldVersion below its threshold, in ascending order, so the added columns come in version
     * order.
     */
    public static void onUpgrade(final SQLiteDatabase db, int oldVersion,
                                 int newVersion) {
        // Versions below 2 go through onCreate instead; because its statement uses if not exists,
        // an existing table is kept as is and only the import runs.
        if (oldVersion < 2) {
            onCreate(db);
        } else {
            // Version 3
            if (oldVersion < 3) {
                // Example: oldVersion 5 skips nothing here, then runs the blocks for 6, 9, 19, 22,
                // 24, 25, 26, 28, 29, 35, 37 and 38 in that order.
                db.execSQL("ALTER TABLE History ADD COLUMN csPhone TEXT;");
                db.execSQL("ALTER TABLE History ADD COLUMN mvpn TEXT default '';");
                db.execSQL("ALTER TABLE History ADD COLUMN drvDisplay TEXT default '';");
            }

            // Version 6
            if (oldVersion < 6) {
                db.execSQL("ALTER TABLE History ADD COLUMN score TEXT default '';");
                // valid is added with default 0, which would hide every existing row from the
                // reads.
                db.execSQL("ALTER TABLE History ADD COLUMN valid INTEGER default 0;");

                ContentValues values = new ContentValues();
                values.put("valid", 1);
                // Marking all existing rows valid right after adding the column keeps
                // pre-version-6 history visible.
                db.update("History", values, null, null);
            }

            // Version 9
            if (oldVersion < 9) {
                // The column has to exist before addrToPoint can write it; if the ALTER throws,
                // the catch skips the conversion and the upgrade continues with the next block.
                try {
                    // Build Point
                    db.execSQL("ALTER TABLE History ADD COLUMN point TEXT;");

                    // 舊的地址轉為point
                    addrToPoint(db);
                } catch (Exception e) {

                }
            }

            // Version 19
            if (oldVersion < 19) {
                // Build Tips
                db.execSQL("ALTER TABLE History ADD COLUMN tips INTEGER default 0;");
            }

            // Version 22
            if (oldVersion < 22) {
                // Added with default 0, the same default that onCreate uses for readOnly.
                db.execSQL("ALTER TABLE History ADD COLUMN readOnly INTEGER default 0;");
            }

            // Version 24
            if (oldVersion < 24) {
                // Existing rows get 0, so isSpecifyDrv reads as 0 for older rows.
                db.execSQL("ALTER TABLE History ADD COLUMN isSpecifyDrv INTEGER default 0;");
            }

            // Version 25
            if (oldVersion < 25) {
                // Existing rows get 0 for isBlackDriver until updateIsBlackListDriver changes
                // them.
                db.execSQL("ALTER TABLE History ADD COLUMN isBlackDriver INTEGER default 0;");
            }

            // Version 26
            // 評論標籤
            if (oldVersion < 26) {
                // Adds the rating tag and complaint columns that occupy result positions 31 to 38
                // in the read queries.
                db.execSQL("ALTER TABLE History ADD COLUMN ratingTypeId TEXT default '';");
                db.execSQL("ALTER TABLE History ADD COLUMN ratingRecallId TEXT default '';");
                db.execSQL("ALTER TABLE History ADD COLUMN newComplaintLostComment TEXT default '';");
                db.execSQL("ALTER TABLE History ADD COLUMN newComplaintLostRecallId TEXT default '';");
                db.execSQL("ALTER TABLE History ADD COLUMN newComplaintDriverMode TEXT default '';");
                db.execSQL("ALTER TABLE History ADD COLUMN newComplaintDriverComment INTEGER default '';");
                db.execSQL("ALTER TABLE History ADD COLUMN newComplaintDriverTypeId TEXT default '';");
                db.execSQL("ALTER TABLE History ADD COLUMN newComplaintDriverRecallId TEXT default '';");
            }

            // state gets default -1 and newComplaintCount 0, the same defaults onCreate declares.
            if (oldVersion < 28) {
                // Build newComplaint state
                db.execSQL("ALTER TABLE History ADD COLUMN state INTEGER default -1;");
                db.execSQL("ALTER TABLE History ADD COLUMN newComplaintCount INTEGER default 0;");
            }

            // Version 29
            if (oldVersion < 29) {
                // Build callCarTips
                db.execSQL("ALTER TABLE History ADD COLUMN callCarTips INTEGER default 0;");
            }

            // Version 35
            if (oldVersion < 35) {
                db.execSQL("ALTER TABLE History ADD COLUMN isHide INTEGER default 0;");
            }

            // Version 37 - afltid
            if (oldVersion < 37) {
                db.execSQL("ALTER TABLE History ADD COLUMN afltid TEXT default '';");
            }

            // Version 38 - conditionVertical
            if (oldVersion < 38) {
                // Last step; a database coming from version 37 runs only this block.
                db.execSQL("ALTER TABLE History ADD COLUMN conditionVertical INTEGER default 0;");
            }
        }
    }

    /**
     * Translates the old origin/destination address columns into the 'point'
     * column for rows that have no point yet (upgrade to version 9).
     */
    public static void addrToPoint(SQLiteDatabase db) {
        // Fills the point column from the old address and coordinate columns for rows whose point
        // is null or empty, one update per row by id.
        Cursor cursor = null;
        try {
            // Only rows without a point are selected, so a row that already has a point is never
            // overwritten.
            cursor = db
                    .query("History", new String[] { "id", "origAddr",
                                    "origLat", "origLng", "destAddr", "destLat", "destLng" },
                            "point IS NULL OR point=''", null, null, null, null);

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    LatLng origLatlng = null;
                    LatLng destLatlng = null;

                    // A coordinate counts as present only when both latitude and longitude are
                    // non-zero; a stored 0 in either one is treated as missing.
                    if (cursor.getDouble(2) != 0 && cursor.getDouble(3) != 0)
                        origLatlng = new LatLng(cursor.getDouble(2),
                                cursor.getDouble(3));

                    if (cursor.getDouble(5) != 0 && cursor.getDouble(6) != 0)
                        destLatlng = new LatLng(cursor.getDouble(5),
                                cursor.getDouble(6));

                    // At most two entries: the origin first and then the destination.
                    ArrayList<Address> pointArray = new ArrayList<Address>(2);

                    // Rows without a valid origin are left untouched
                    if (cursor.getString(1).length() > 0 && origLatlng != null) {
                        // Example: origAddr non-empty with (25.0, 121.5) and destAddr empty gives
                        // a one-entry list, stored as its JSON text.
                        pointArray.add(new Address(cursor.getString(1),
                                origLatlng));

                        // The destination is added only when its address text is non-empty and
                        // both of its coordinates are non-zero.
                        if (cursor.getString(4).length() > 0 && destLatlng != null)
                            pointArray.add(new Address(cursor.getString(4),
                                    destLatlng));

                        ContentValues values = new ContentValues();

                        values.put("point", Address.ArrayToJson(pointArray)
                                .toString());

                        // Matches by id so only this row changes; getString(0) passes the integer
                        // id as the bound text argument.
                        db.update("History", values, "id=?",
                                new String[] { cursor.getString(0) });
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // The first failure ends the whole pass; rows already updated keep their new point.
            CrashUtil.logException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
