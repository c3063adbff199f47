/*
 * Stores the app's payment cards, push messages, on-car prompts, message ids and page paths in a
 * local SQLite file named Pay.db. Callers build it with a Context, call open() to create the inner
 * DatabaseHelper and put a writable database into the shared db field, run the data methods, then
 * call close(). Every card read uses the same 16-column projection mapped onto PayCardBean, and
 * each requires Is3dChecked=1. Three of the card reads build their WHERE clause from a list of
 * enabled type strings. DatabaseHelper creates all tables at schema version 28 or steps an older
 * file through each numbered migration; as an inner class it writes through the outer
 * insertPageMgr and prefs fields.
 */
package com.obtetec.gettaxi.pay;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.bean.OnCarPromptBean;
import com.obtetec.gettaxi.bean.PageMgrBean;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.PushRecBean;
import com.obtetec.gettaxi.data.ThirdPay;
import com.obtetec.gettaxi.ws.GetPromptOnCar;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance wraps one helper and one database handle at a time; open() replaces both, so the
 * handle stays in use until the next open() or close().
 */
public class PayDB {
    /**
     * Null until open() runs; close() dereferences it, so open() must be called first.
     */
    public DatabaseHelper dbHelper;
    /**
     * Null until open() returns. Every data method reads this field inside a try, so with no open
     * database the query throws, list readers return an empty list (getMsgRec and
     * getPromptByPaymethod return null), and single-card readers return null.
     */
    public SQLiteDatabase db;
    /**
     * Static, so it is shared by all PayDB instances; only open() takes it, around the call that
     * may create or migrate the file.
     */
    public static final Object dbLock = new Object();

    /**
     * Kept for the helper's constructor, which needs it to locate the database file.
     */
    public Context mCtx;
    /**
     * Assigned only at the end of DatabaseHelper.onUpgrade; it stays null on instances whose
     * open() did not trigger an upgrade.
     */
    public SharedPreferences prefs;

    public PayDB(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Locks this instance, then the shared dbLock. Two PayDB objects opening at once therefore run
     * getWritableDatabase, and any onCreate or onUpgrade it triggers, one after the other.
     */
    public synchronized PayDB open() throws SQLException {
        // A new helper is built on every call, so calling open() twice leaves the first helper
        // unreferenced rather than reused.
        dbHelper = new DatabaseHelper(this.mCtx);
        synchronized (dbLock) {
            // getWritableDatabase runs onCreate or onUpgrade before it returns, so db is still
            // unset while those callbacks run; this is why the helper passes its own db argument
            // to insertPageMgr and updateCardToGooglePay.
            db = dbHelper.getWritableDatabase();
        }
        // Returns this, so a caller can write new PayDB(ctx).open() and keep the result.
        return this;
    }

    public void close() {
        // Closing the helper closes the database that db points to, so db must not be used again
        // until the next open().
        dbHelper.close();
    }

    /**
     * Returns enabled, 3D-checked cards whose CardType differs from the given value, ordered by
     * Sorting ascending. The result is never null: it is empty when nothing matches or the query
     * fails.
     */
    public ArrayList<PayCardBean> getCreditCardList(String thirdPay) {
        ArrayList<PayCardBean> list = new ArrayList<PayCardBean>();
        Cursor mCursor = null;

        try {
            // Binds thirdPay, "1" and "1". Under SQL rules, CardType<>? is not true when CardType
            // is NULL, so rows with no CardType are left out as well.
            mCursor = this.db.query("CreditCard", new String[]{"_id",
                            "CardType", "CardNum", "CardLimitDate",
                            "CardAuthNum", "EncodeNum", "CardMemo", "BankName", "Bonus", "Sorting", "CardPass",
                            "Is3dChecked", "CardKey", "CardToken", "IsEnabled", "FilterMode"}, //0~15
                    " CardType<>? AND Is3dChecked=? AND IsEnabled=?", new String[]{thirdPay, "1", "1"}, null, null,
                    " Sorting ASC ");
            // i counts handled rows and, together with getCount, bounds the loop; moveToNext alone
            // would already stop after the last row.
            int i = 0;
            // Replaces the empty list made above with one sized to the row count. The earlier list
            // remains the return value only when the query itself throws.
            list = new ArrayList<PayCardBean>(mCursor.getCount());

            while (i < mCursor.getCount() && mCursor.moveToNext()) {
                // The inner try is per row: a row whose column read throws is silently skipped, i
                // still advances, and the other rows are still added.
                try {
                    PayCardBean card = new PayCardBean();
                    // The indices follow the projection: 0 _id, 1 CardType, 2 CardNum, 3
                    // CardLimitDate, 4 CardAuthNum, 5 EncodeNum, 6 CardMemo, 7 BankName, 8 Bonus,
                    // 9 Sorting, 10 CardPass, 11 Is3dChecked, 12 CardKey, 13 CardToken, 14
                    // IsEnabled, 15 FilterMode. Every card reader in this class repeats this
                    // mapping.
                    card.setId(mCursor.getString(0));
                    card.setCardType(mCursor.getString(1));
                    card.setCardNum(mCursor.getString(2));
                    card.setCardLimitDate(mCursor.getString(3));
                    card.setCardAuthNum(mCursor.getString(4));
                    card.setEncodeNum(mCursor.getString(5));
                    card.setMemoInfo(mCursor.getString(6));
                    card.setBankName(mCursor.getString(7));
                    card.setBonus(mCursor.getInt(8));
                    card.setSorting(mCursor.getInt(9));
                    card.setCardPass(mCursor.getString(10));
                    // Only the stored integer 1 counts as true; any other value reads as false.
                    // This matches the 1/0 encoding the insert and update methods write.
                    card.setIs3dChecked(mCursor.getInt(11) == 1);
                    card.setCardKey(mCursor.getString(12));
                    card.setCardToken(mCursor.getString(13));
                    card.setIsEnabled(mCursor.getInt(14) == 1);
                    card.setFilterMode(mCursor.getInt(15));
                    list.add(card);
                } catch (Exception e) {
                }

                i++;
            }
        } catch (Exception e) {
            // fillInStackTrace only refreshes the exception's recorded stack and prints nothing,
            // so the failure is silent and the caller gets the rows gathered so far.
            e.fillInStackTrace();
        } finally {
            // The null check covers the case where query threw before a cursor existed.
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return list;
    }

    //取得指定信用卡
    public PayCardBean getCreditCard(String id) {
        // Looks up one card by its _id. IsEnabled is not part of the filter here, so a disabled
        // card is still returned as long as it is 3D-checked.
        Cursor mCursor = null;

        try {
            mCursor = this.db.query("CreditCard", new String[]{"_id",
                            "CardType", "CardNum", "CardLimitDate",
                            "CardAuthNum", "EncodeNum", "CardMemo","BankName","Bonus","Sorting", "CardPass", "Is3dChecked",
                            "CardKey", "CardToken", "IsEnabled", "FilterMode"},
                    " _id=? AND Is3dChecked=?", new String[]{id, "1"}, null, null,
                    null);

            // _id is the autoincrement primary key, so at most one row can match and the first row
            // is the whole answer.
            if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {
                PayCardBean card = new PayCardBean();
                card.setId(mCursor.getString(0));
                card.setCardType(mCursor.getString(1));
                card.setCardNum(mCursor.getString(2));
                card.setCardLimitDate(mCursor.getString(3));
                card.setCardAuthNum(mCursor.getString(4));
                card.setEncodeNum(mCursor.getString(5));
                card.setMemoInfo(mCursor.getString(6));
                card.setBankName(mCursor.getString(7));
                card.setBonus(mCursor.getInt(8));
                card.setSorting(mCursor.getInt(9));
                card.setCardPass(mCursor.getString(10));
                card.setIs3dChecked(mCursor.getInt(11) == 1);
                card.setCardKey(mCursor.getString(12));
                card.setCardToken(mCursor.getString(13));
                card.setIsEnabled(mCursor.getInt(14) == 1);
                card.setFilterMode(mCursor.getInt(15));
                return card;
            }
        } catch (Exception e) {
            // Unlike most methods here, which stay silent, this catch reports the exception to
            // CrashUtil before null is returned.
            CrashUtil.logException(e);
        } finally {
            if (mCursor != null) {

                mCursor.close();
            }
        }
        // Null means no 3D-checked row has that _id, or the lookup failed.
        return null;
    }

    //取得指定信用卡
    public PayCardBean getCreditCardByEncodeNum(String encodeNum) {
        Cursor mCursor = null;

        try {
            // Matches on EncodeNum and Is3dChecked=1 only. EncodeNum is not unique in the schema,
            // so when several rows share it, the first row SQLite returns wins.
            mCursor = this.db.query("CreditCard", new String[]{"_id",
                            "CardType", "CardNum", "CardLimitDate",
                            "CardAuthNum", "EncodeNum", "CardMemo","BankName","Bonus","Sorting", "CardPass", "Is3dChecked",
                            "CardKey", "CardToken", "IsEnabled", "FilterMode"},
                    " EncodeNum=? AND Is3dChecked=?", new String[]{encodeNum, "1"}, null, null,
                    null);

            // On a fresh cursor, moveToNext moves from before-first to the first row, which has
            // the same effect as moveToFirst.
            if (mCursor.getCount() > 0 && mCursor.moveToNext()) {
                PayCardBean card = new PayCardBean();
                card.setId(mCursor.getString(0));
                card.setCardType(mCursor.getString(1));
                card.setCardNum(mCursor.getString(2));
                card.setCardLimitDate(mCursor.getString(3));
                card.setCardAuthNum(mCursor.getString(4));
                card.setEncodeNum(mCursor.getString(5));
                card.setMemoInfo(mCursor.getString(6));
                card.setBankName(mCursor.getString(7));
                card.setBonus(mCursor.getInt(8));
                card.setSorting(mCursor.getInt(9));
                card.setCardPass(mCursor.getString(10));
                card.setIs3dChecked(mCursor.getInt(11) == 1);
                card.setCardKey(mCursor.getString(12));
                card.setCardToken(mCursor.getString(13));
                card.setIsEnabled(mCursor.getInt(14) == 1);
                card.setFilterMode(mCursor.getInt(15));
                return card;
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            try {
                // close() sits in its own try, so when query threw and mCursor is still null, the
                // resulting NullPointerException is swallowed instead of escaping from finally.
                mCursor.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    //取得指定信用卡
    public PayCardBean getCreditCardByNum(String cardNum) {
        Cursor mCursor = null;

        try {
            // Same shape as getCreditCardByEncodeNum but keyed on CardNum. The stored CardNum must
            // equal the argument exactly, and the first matching row is returned.
            mCursor = this.db.query("CreditCard", new String[]{"_id",
                            "CardType", "CardNum", "CardLimitDate",
                            "CardAuthNum", "EncodeNum", "CardMemo","BankName","Bonus","Sorting", "CardPass", "Is3dChecked",
                            "CardKey", "CardToken", "IsEnabled", "FilterMode"},
                    " CardNum=? AND Is3dChecked=?", new String[]{cardNum, "1"}, null, null,
                    null);

            if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {
                PayCardBean card = new PayCardBean();
                card.setId(mCursor.getString(0));
                card.setCardType(mCursor.getString(1));
                card.setCardNum(mCursor.getString(2));
                card.setCardLimitDate(mCursor.getString(3));
                card.setCardAuthNum(mCursor.getString(4));
                card.setEncodeNum(mCursor.getString(5));
                card.setMemoInfo(mCursor.getString(6));
                card.setBankName(mCursor.getString(7));
                card.setBonus(mCursor.getInt(8));
                card.setSorting(mCursor.getInt(9));
                card.setCardPass(mCursor.getString(10));
                card.setIs3dChecked(mCursor.getInt(11) == 1);
                card.setCardKey(mCursor.getString(12));
                card.setCardToken(mCursor.getString(13));
                card.setIsEnabled(mCursor.getInt(14) == 1);
                card.setFilterMode(mCursor.getInt(15));
                return card;
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            try {
                mCursor.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Returns every 3D-checked card of exactly the given CardType, enabled or not, in no declared
     * order. The result is empty on no match or on failure.
     */
    public ArrayList<PayCardBean> getCreditCardListByType(String type) {
        ArrayList<PayCardBean> list = new ArrayList<PayCardBean>();
        Cursor mCursor = null;

        try {
            // No ORDER BY is given, so the order is whatever SQLite returns; getCreditCardByType
            // relies on this list's first element.
            mCursor = this.db.query("CreditCard", new String[]{"_id",
                            "CardType", "CardNum", "CardLimitDate",
                            "CardAuthNum", "EncodeNum", "CardMemo","BankName","Bonus","Sorting", "CardPass", "Is3dChecked",
                            "CardKey", "CardToken", "IsEnabled", "FilterMode"},
                    "CardType=? AND Is3dChecked=?", new String[]{type, "1"}, null, null,
                    null);

            // The getCount check adds nothing beyond the loop itself; on zero rows moveToNext
            // returns false at once.
            if (mCursor.getCount() > 0) {
                while (mCursor.moveToNext()) {
                    PayCardBean card = new PayCardBean();
                    card.setId(mCursor.getString(0));
                    card.setCardType(mCursor.getString(1));
                    card.setCardNum(mCursor.getString(2));
                    card.setCardLimitDate(mCursor.getString(3));
                    card.setCardAuthNum(mCursor.getString(4));
                    card.setEncodeNum(mCursor.getString(5));
                    card.setMemoInfo(mCursor.getString(6));
                    card.setBankName(mCursor.getString(7));
                    card.setBonus(mCursor.getInt(8));
                    card.setSorting(mCursor.getInt(9));
                    card.setCardPass(mCursor.getString(10));
                    card.setIs3dChecked(mCursor.getInt(11) == 1);
                    card.setCardKey(mCursor.getString(12));
                    card.setCardToken(mCursor.getString(13));
                    card.setIsEnabled(mCursor.getInt(14) == 1);
                    card.setFilterMode(mCursor.getInt(15));
                    list.add(card);
                }
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            try {
                mCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Builds a WHERE clause from the required flags plus an OR group made from enableTypes, then
     * reads every matching card. filterMode is compared against each row's FilterMode column.
     */
    public ArrayList<PayCardBean> getCreditCardListByTypes(ArrayList<String> enableTypes, int filterMode) {
        // The capacity is only a starting hint; ArrayList grows when prefix-match entries add two
        // arguments each.
        ArrayList<String> args = new ArrayList<>(enableTypes.size() + 1);
        StringBuilder sql = new StringBuilder();

        // Either branch produces the same clause and arguments: Is3dChecked and IsEnabled bound to
        // "1", and FilterMode bound to the decimal string of filterMode, for example 1 binds "1".
        if (filterMode == 0) {
            //一般模式
            sql.append("Is3dChecked=? AND IsEnabled=? AND FilterMode=?");
            args.add("1");
            args.add("1");
            args.add(String.valueOf(filterMode));


        } else {
            //兌換模式
            sql.append("Is3dChecked=? AND IsEnabled=? AND FilterMode=?");
            args.add("1");
            args.add("1");
            args.add(String.valueOf(filterMode));
        }

        // The OR group is opened only when there is at least one type. With an empty list the
        // query filters on the three flags alone and places no limit on CardType.
        if (enableTypes.size() > 0) {
            sql.append(" AND (");
        }

        // Each entry adds one OR term together with its own bound arguments, so the ? placeholders
        // and args stay in the same order.
        for (int i = 0; i < enableTypes.size(); i++) {
            if (i != 0) {
                sql.append(" OR ");
            }
            String current = enableTypes.get(i);
            // Entries are matched case-insensitively against the fixed keys; the default branch
            // still uses the entry as given.
            switch (current.toLowerCase()) {
                // Matches only third-party payment rows, which are stored with CardType
                // "ThirdPay".
                case "thirdpay":
                    sql.append("CardType=?");
                    args.add("ThirdPay");
                    break;

                // Matches any non-third-party card. By SQL rules this also leaves out rows whose
                // CardType is NULL.
                case "creditcard":
                    sql.append("CardType<>?");
                    args.add("ThirdPay");
                    break;

                // Both spellings select the single third-party row stored with CardNum
                // "androidpay".
                case "androidpay":
                case "googlepay":
                    sql.append("(CardType=? AND CardNum=?)");
                    args.add("ThirdPay");
                    args.add("androidpay");
                    break;

                // An empty entry adds the constant 1, which is always true, so the whole OR group
                // matches every card.
                case "":
                    sql.append("1");
                    break;
                default:
                    //透過正規表示法判斷 CreditCard:<開頭號碼> 格式
                    Pattern pattern = Pattern.compile("creditcard:(\\d+)");
                    Matcher result = pattern.matcher(current);
                    // find() takes the first "creditcard:" followed by digits anywhere in the
                    // entry. For "creditcard:4" the clause is (CardType<>? AND CardNum LIKE ?)
                    // with args "ThirdPay" and "4%", which matches non-third-party cards whose
                    // CardNum starts with 4.
                    if (result.find()) {
                        String token = result.group(1);
                        sql.append("(CardType<>? AND CardNum LIKE ?)");
                        args.add("ThirdPay");
                        args.add(token + "%");
                    } else {
                        //其他一般輸入字串
                        sql.append("(CardType=? AND CardNum=?)");
                        args.add("ThirdPay");
                        args.add(current);
                    }
                    break;
            }
        }

        // Closes the group opened above, under the same size check, so the parentheses always
        // balance.
        if (enableTypes.size() > 0) {
            sql.append(")");
        }

        // Worked trace: filterMode 0 and types ["thirdpay","creditcard:35"] give "Is3dChecked=?
        // AND IsEnabled=? AND FilterMode=? AND (CardType=? OR (CardType<>? AND CardNum LIKE ?))"
        // with args 1, 1, 0, ThirdPay, ThirdPay, 35%.
        ArrayList<PayCardBean> list = new ArrayList<>();
        Cursor mCursor = null;

        try {
            // The bound arguments are passed as a String array, so every value, including the
            // flags, is bound as text.
            mCursor = this.db.query("CreditCard", new String[]{"_id",
                            "CardType", "CardNum", "CardLimitDate",
                            "CardAuthNum", "EncodeNum", "CardMemo","BankName","Bonus","Sorting", "CardPass","Is3dChecked",
                            "CardKey", "CardToken", "IsEnabled", "FilterMode"},
                    sql.toString(), args.toArray(new String[0]), null, null,
                    null);

            // Rows are read in the order SQLite returns them; no ORDER BY is applied.
            if (mCursor.getCount() > 0) {
                while (mCursor.moveToNext()) {
                    PayCardBean card = new PayCardBean();
                    card.setId(mCursor.getString(0));
                    card.setCardType(mCursor.getString(1));
                    card.setCardNum(mCursor.getString(2));
                    card.setCardLimitDate(mCursor.getString(3));
                    card.setCardAuthNum(mCursor.getString(4));
                    card.setEncodeNum(mCursor.getString(5));
                    card.setMemoInfo(mCursor.getString(6));
                    card.setBankName(mCursor.getString(7));
                    card.setBonus(mCursor.getInt(8));
                    card.setSorting(mCursor.getInt(9));
                    card.setCardPass(mCursor.getString(10));
                    card.setIs3dChecked(mCursor.getInt(11) == 1);
                    card.setCardKey(mCursor.getString(12));
                    card.setCardToken(mCursor.getString(13));
                    card.setIsEnabled(mCursor.getInt(14) == 1);
                    card.setFilterMode(mCursor.getInt(15));
                    list.add(card);
                }
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            try {
                mCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Same type filter as the overload above, without the FilterMode condition, so cards of every
     * FilterMode are returned.
     */
    public ArrayList<PayCardBean> getCreditCardListByTypes(ArrayList<String> enableTypes) {
        ArrayList<String> args = new ArrayList<>(enableTypes.size() + 1);
        StringBuilder sql = new StringBuilder();
        // Only enabled, 3D-checked cards are considered before the type group is applied.
        sql.append("Is3dChecked=? AND IsEnabled=?");
        args.add("1");
        args.add("1");

        if (enableTypes.size() > 0) {
            // With an empty enableTypes the WHERE clause is just the two flags, so every enabled,
            // 3D-checked card comes back.
            sql.append(" AND (");
        }

        for (int i = 0; i < enableTypes.size(); i++) {
            if (i != 0) {
                sql.append(" OR ");
            }
            String current = enableTypes.get(i);
            switch (current.toLowerCase()) {
                case "thirdpay":
                    sql.append("CardType=?");
                    args.add("ThirdPay");
                    break;

                case "creditcard":
                    sql.append("CardType<>?");
                    args.add("ThirdPay");
                    break;

                case "androidpay":
                case "googlepay":
                    sql.append("(CardType=? AND CardNum=?)");
                    args.add("ThirdPay");
                    args.add("androidpay");
                    break;

                case "":
                    sql.append("1");
                    break;
                default:
                    //透過正規表示法判斷 CreditCard:<開頭號碼> 格式
                    Pattern pattern = Pattern.compile("creditcard:(\\d+)");
                    Matcher result = pattern.matcher(current);
                    if (result.find()) {
                        String token = result.group(1);
                        sql.append("(CardType<>? AND CardNum LIKE ?)");
                        args.add("ThirdPay");
                        args.add(token + "%");
                    } else {
                        //其他一般輸入字串
                        sql.append("(CardType=? AND CardNum=?)");
                        args.add("ThirdPay");
                        args.add(current);
                    }
                    break;
            }
        }

        if (enableTypes.size() > 0) {
            sql.append(")");
        }

        ArrayList<PayCardBean> list = new ArrayList<>();
        Cursor mCursor = null;

        try {
            mCursor = this.db.query("CreditCard", new String[]{"_id",
                            "CardType", "CardNum", "CardLimitDate",
                            "CardAuthNum", "EncodeNum", "CardMemo","BankName","Bonus","Sorting", "CardPass","Is3dChecked",
                            "CardKey", "CardToken", "IsEnabled", "FilterMode"},
                    sql.toString(), args.toArray(new String[0]), null, null,
                    null);

            if (mCursor.getCount() > 0) {
                while (mCursor.moveToNext()) {
                    PayCardBean card = new PayCardBean();
                    card.setId(mCursor.getString(0));
                    card.setCardType(mCursor.getString(1));
                    card.setCardNum(mCursor.getString(2));
                    card.setCardLimitDate(mCursor.getString(3));
                    card.setCardAuthNum(mCursor.getString(4));
                    card.setEncodeNum(mCursor.getString(5));
                    card.setMemoInfo(mCursor.getString(6));
                    card.setBankName(mCursor.getString(7));
                    card.setBonus(mCursor.getInt(8));
                    card.setSorting(mCursor.getInt(9));
                    card.setCardPass(mCursor.getString(10));
                    card.setIs3dChecked(mCursor.getInt(11) == 1);
                    card.setCardKey(mCursor.getString(12));
                    card.setCardToken(mCursor.getString(13));
                    card.setIsEnabled(mCursor.getInt(14) == 1);
                    card.setFilterMode(mCursor.getInt(15));
                    list.add(card);
                }
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            try {
                mCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public PayCardBean getCreditCardByIdInTypes(String id, ArrayList<String> enableTypes) {
        StringBuilder sql = new StringBuilder();
        // Narrows to one _id, then requires the card to also pass the type group. IsEnabled is not
        // checked here, so a disabled card of an allowed type is still returned.
        sql.append("Is3dChecked=? AND _id=?");
        // Two slots are reserved for the Is3dChecked flag and the id, bound in that order ahead of
        // the type arguments.
        ArrayList<String> args = new ArrayList<>(enableTypes.size() + 2);
        args.add("1");
        args.add(id);

        // An empty enableTypes list drops the type condition, so this reduces to a lookup by _id
        // among 3D-checked cards.
        if(enableTypes.size()>0){
            sql.append(" AND (");
        }

        for (int i = 0; i < enableTypes.size(); i++) {
            if (i != 0) {
                sql.append(" OR ");
            }
            String current = enableTypes.get(i);
            switch (current.toLowerCase()) {
                case "thirdpay":
                    sql.append("CardType=?");
                    args.add("ThirdPay");
                    break;

                case "creditcard":
                    sql.append("CardType<>?");
                    args.add("ThirdPay");
                    break;

                case "androidpay":
                case "googlepay":
                    sql.append("(CardType=? AND CardNum=?)");
                    args.add("ThirdPay");
                    args.add("androidpay");
                    break;

                case "":
                    sql.append("1");
                    break;
                default:
                    //透過正規表示法判斷 CreditCard:<開頭號碼> 格式
                    Pattern pattern = Pattern.compile("creditcard:(\\d+)");
                    Matcher result = pattern.matcher(current);
                    if(result.find()){
                        String token = result.group(1);
                        sql.append("(CardType<>? AND CardNum LIKE ?)");
                        args.add("ThirdPay");
                        args.add(token+"%");
                    }else {
                        //其他一般輸入字串
                        sql.append("(CardType=? AND CardNum=?)");
                        args.add("ThirdPay");
                        args.add(current);
                    }
                    break;
            }
        }

        if(enableTypes.size()>0) {
            sql.append(")");
        }

        Cursor mCursor = null;
        try {
            mCursor = this.db.query("CreditCard", new String[]{"_id",
                            "CardType", "CardNum", "CardLimitDate",
                            "CardAuthNum", "EncodeNum", "CardMemo","BankName","Bonus","Sorting", "CardPass","Is3dChecked",
                            "CardKey", "CardToken", "IsEnabled", "FilterMode"},
                    sql.toString(), args.toArray(new String[0]), null, null,
                    null);

            // _id is unique, so this returns the single matching card, or falls through to null
            // when the card's type is not allowed.
            if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {
                PayCardBean card = new PayCardBean();
                card.setId(mCursor.getString(0));
                card.setCardType(mCursor.getString(1));
                card.setCardNum(mCursor.getString(2));
                card.setCardLimitDate(mCursor.getString(3));
                card.setCardAuthNum(mCursor.getString(4));
                card.setEncodeNum(mCursor.getString(5));
                card.setMemoInfo(mCursor.getString(6));
                card.setBankName(mCursor.getString(7));
                card.setBonus(mCursor.getInt(8));
                card.setSorting(mCursor.getInt(9));
                card.setCardPass(mCursor.getString(10));
                card.setIs3dChecked(mCursor.getInt(11) == 1);
                card.setCardKey(mCursor.getString(12));
                card.setCardToken(mCursor.getString(13));
                card.setIsEnabled(mCursor.getInt(14) == 1);
                card.setFilterMode(mCursor.getInt(15));
                return card;
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            try {
                mCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public PayCardBean getThirdPayByPayId(String payId){
        Cursor mCursor = null;

        try {
            // Third-party rows keep their pay id in CardNum, so the lookup pairs CardType
            // "ThirdPay" with CardNum equal to payId.
            mCursor = this.db.query("CreditCard", new String[]{"_id",
                            "CardType", "CardNum", "CardLimitDate",
                            "CardAuthNum", "EncodeNum", "CardMemo", "BankName", "Bonus", "Sorting", "CardPass", "Is3dChecked",
                            "CardKey", "CardToken", "IsEnabled", "FilterMode"},
                    " CardType=? AND CardNum=? AND Is3dChecked=?", new String[]{"ThirdPay", payId, "1"}, null, null,
                    null);

            if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {
                PayCardBean card = new PayCardBean();
                card.setId(mCursor.getString(0));
                card.setCardType(mCursor.getString(1));
                card.setCardNum(mCursor.getString(2));
                card.setCardLimitDate(mCursor.getString(3));
                card.setCardAuthNum(mCursor.getString(4));
                card.setEncodeNum(mCursor.getString(5));
                card.setMemoInfo(mCursor.getString(6));
                card.setBankName(mCursor.getString(7));
                card.setBonus(mCursor.getInt(8));
                card.setSorting(mCursor.getInt(9));
                card.setCardPass(mCursor.getString(10));
                card.setIs3dChecked(mCursor.getInt(11) == 1);
                card.setCardKey(mCursor.getString(12));
                card.setCardToken(mCursor.getString(13));
                card.setIsEnabled(mCursor.getInt(14) == 1);
                card.setFilterMode(mCursor.getInt(15));
                return card;
            }
        } catch (Exception e) {
            // The failure is reported to CrashUtil and null is returned, the same result as no
            // match.
            CrashUtil.logException(e);
        } finally {
            if (mCursor != null) {

                mCursor.close();
            }
        }
        return null;
    }

    // 新增一個信用卡鍵值
    public boolean insertCreditCard(PayCardBean bean) {
        // Stays false unless insert reports a row id.
        boolean result = false;
        try {
            // _id is not set, so SQLite assigns the next autoincrement value. Bonus is not among
            // the values either, so it takes the column's default.
            ContentValues cv = new ContentValues();
            cv.put("CardType", bean.getCardType());
            cv.put("CardNum", bean.getCardNum());
            cv.put("CardLimitDate", bean.getCardLimitDate());
            cv.put("CardAuthNum", bean.getCardAuthNum());
            cv.put("EncodeNum", bean.getEncodeNum());
            cv.put("CardMemo", bean.getMemoInfo());
            cv.put("BankName", bean.getBankName());
            cv.put("CardPass", bean.getCardPass());
            cv.put("Sorting", bean.getSorting());
            // Booleans are stored as 1 or 0, the encoding every reader compares against and the
            // Is3dChecked=? / IsEnabled=? filters bind as "1".
            cv.put("Is3dChecked", bean.is3dChecked()?1:0);
            cv.put("CardKey", bean.getCardKey());
            cv.put("CardToken", bean.getCardToken());
            cv.put("IsEnabled", bean.isEnabled()?1:0);
            cv.put("FilterMode", bean.getFilterMode());
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails without
            // throwing.
            long affectedRowId = this.db.insert("CreditCard", null, cv);

            // A row id of 0 or more is treated as success; -1 leaves result false.
            if(affectedRowId>=0){
                result = true;
            }

        } catch (Exception e) {
            CrashUtil.logException(e);
             // An exception while building the values or inserting returns false after it is
             // logged to CrashUtil.
             return false;
        }
        return result;
    }

    /**
     * This returns the first 3D-checked card of exactly this CardType, or null when there is none.
     */
    public PayCardBean getCreditCardByType(String type) {
        // Because getCreditCardListByType has no ORDER BY, "first" means the first row SQLite
        // returns for that type.
        ArrayList<PayCardBean> list = getCreditCardListByType(type);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * This deletes the cards whose Is3dChecked matches the argument and returns how many rows went,
     * or 0 when the delete fails.
     */
    public int deleteCreditCardByIs3dChecked(boolean is3dChecked) {
        try {
            // The boolean is bound as "1" or "0", the same encoding insertCreditCard stores.
            return this.db.delete("CreditCard", " Is3dChecked=?  ", new String[]{is3dChecked ? "1" : "0"});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return 0;
    }

    // 移除指定id的資料
    public void deleteCreditCardWhere(String _id) {
        try {
            // Removes the row with that _id whatever its flags; a missing id deletes nothing, and
            // failures are silent.
            this.db.delete("CreditCard", " _id=?  ", new String[]{_id});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    public void deleteCreditCardType(String type) {
        try {
            // Removes every row of the given CardType, 3D-checked or not and enabled or not.
            this.db.delete("CreditCard", " CardType=?  ", new String[]{type});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Removes third-party rows whose pay id is not in payList, always keeping the "androidpay"
     * row. It manages its own connection instead of using the caller's.
     */
    public void deleteUnknowThirdPay(ArrayList<ThirdPay> payList) {
        try {
            // Calls open() itself, which replaces dbHelper and db; the finally block below closes
            // them, so this instance is left closed afterwards.
            this.open();
            StringBuilder sql = new StringBuilder();
            ArrayList<String> args = new ArrayList<>();
            // The first two arguments fill the fixed "CardType=? AND CardNum!=?" prefix, so they
            // must stay ahead of the per-item ids.
            args.add("ThirdPay");
            args.add("androidpay");
            // Each pay id adds one "AND CardNum!=?" with its value as a string, and ids are kept
            // in list order.
            for (ThirdPay card : payList) {
                sql.append(" AND CardNum!=?");
                args.add(String.valueOf(card.getPayId()));
            }
            // For pay ids 3 and 7, the condition is CardType='ThirdPay' AND CardNum!='androidpay'
            // AND CardNum!='3' AND CardNum!='7'. An empty payList deletes every third-party row
            // except androidpay.
            this.db.delete("CreditCard", " CardType=? AND CardNum!=?" + sql.toString(), args.toArray(new String[0]));
        } catch (Exception e) {
            e.fillInStackTrace();
        }finally {
            try{
                // close() sits in its own try so a close failure does not escape from finally.
                this.close();
            }catch (Exception e){}
        }
    }

    /**
     * Takes the database as a parameter because onUpgrade calls it while this.db is not yet
     * assigned.
     */
    public void updateCardToGooglePay(SQLiteDatabase db) {
        try {
            ContentValues cv = new ContentValues();
            String newName = "Google Pay";
            cv.put("CardNum", newName);
            // Sets CardNum to "Google Pay" on rows whose CardType is exactly 'ANDROIDPAY';
            // SQLite's default text comparison is case-sensitive, so other spellings of the type
            // are left alone.
            db.update("CreditCard", cv, " CardType='ANDROIDPAY'", null);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Rewrites one card row, found by the bean's _id, from the bean's fields.
     */
    public void updateThirdPay(PayCardBean bean){
        try {
            ContentValues cv = new ContentValues();
            cv.put("CardType", bean.getCardType());
            cv.put("CardNum", bean.getCardNum());
            cv.put("CardLimitDate", bean.getCardLimitDate());
            cv.put("CardAuthNum", bean.getCardAuthNum());
            cv.put("EncodeNum", bean.getEncodeNum());
            cv.put("CardMemo", bean.getMemoInfo());
            cv.put("BankName", bean.getBankName());
            cv.put("CardPass", bean.getCardPass());
            cv.put("Sorting", bean.getSorting());
            cv.put("Is3dChecked", bean.is3dChecked()?1:0);
            cv.put("CardKey", bean.getCardKey());
            cv.put("CardToken", bean.getCardToken());
            cv.put("IsEnabled", bean.isEnabled()?1:0);
            // Bonus and FilterMode are not in the values, so the update leaves them as stored. A
            // bean id that matches no row changes nothing.
            this.db.update("CreditCard", cv, " _id=?", new String[] {bean.getId()});
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    // 移除全部列資料
    public void deleteCreditCard() {
        try {
            // A null WHERE clause deletes every card row.
            this.db.delete("CreditCard", null, null);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    // 更新指定id備註欄位
    public void updateCreditCardWhere(String _id, String CardMemo) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("CardMemo", CardMemo);
            // Only CardMemo changes; every other column of the row stays as it was.
            this.db.update("CreditCard", cv, " _id=?", new String[]{_id});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * 將指定NotifyId的訊息通知設為已讀
     *
     * @param notifyId
     */
    public void setNotificationStatusSeen(String notifyId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("Status", 1);

            // Status 1 marks the message as read; isNotificationUnread counts rows with Status 0.
            this.db.update("PUSHRec", cv, " NotifyId=?", new String[] {notifyId});

        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    // 新增頁面管理資料
    public boolean insertPageMgr(SQLiteDatabase db, PageMgrBean bean) {
        // Takes the database as a parameter so onUpgrade can seed rows through the helper's handle
        // before this.db exists.
        boolean result = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("Target", bean.getTarget());
            cv.put("Page1", bean.getPage1());
            cv.put("Page2", bean.getPage2());
            cv.put("Page3", bean.getPage3());
            cv.put("Page4", bean.getPage4());
            cv.put("Desc", bean.getDesc());
            // result becomes true once insert returns without throwing; the row id it returns is
            // not checked.
            db.insert("PageMgr", null, cv);
            result = true;
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return result;
    }

    // 新增頁面管理資料 (on the database open() gave)
    public boolean insertPageMgr(PageMgrBean bean) {
        // Same insert on the handle from open(), so open() must have run first.
        return insertPageMgr(this.db, bean);
    }

    // 移除指定Target的資料
    public void deletePageMgr(String target) {
        try {
            // Target is not unique in PageMgr, so this removes every row carrying that target.
            this.db.delete("PageMgr", " Target=?  ", new String[]{target});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    //插入取得的OnCarPrompt
    public boolean insertPrompt(GetPromptOnCar mBean) {
        // Copies each prompt field into the row; epay is stored in a TEXT column.
        boolean result = false;
        ContentValues cv = null;
        try {
            cv = new ContentValues();
            cv.put("paymethod", mBean.getPaymethod());
            cv.put("title", mBean.getTitle());
            cv.put("key1", mBean.getKey1());
            cv.put("key2", mBean.getKey2());
            cv.put("key1val", mBean.getKey1val());
            cv.put("key2val", mBean.getKey2val());
            cv.put("msgremind", mBean.getMsgremind());
            cv.put("epay", mBean.getEpay());

            this.db.insert("OnCarPrompt", null, cv);
            // result is true once insert returns without throwing; the returned row id is not
            // checked.
            result = true;
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return result;
    }

    //刪除所有OnCarPrompt資料
    public void deletePrompt() {
        try {
            // Clears the whole OnCarPrompt table.
            this.db.delete("OnCarPrompt", null, null);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    //取得所有OnCarPrompt資料，無資料時傳回null
    public ArrayList<OnCarPromptBean> getPromptByPaymethod() {
        Cursor mCursor = null;
        ArrayList<OnCarPromptBean> list = new ArrayList<OnCarPromptBean>();
        try {
            // There is no WHERE clause, so every stored prompt row is read.
            mCursor = this.db.rawQuery(
                    "SELECT paymethod,title,key1,key2,key1val,key2val,msgremind,epay FROM  OnCarPrompt"
                    , null);

            if (mCursor.getCount() > 0) {
                while (mCursor.moveToNext()) {
                    OnCarPromptBean promptBean = new OnCarPromptBean();
                    promptBean.setPaymethod(mCursor.getString(0));
                    promptBean.setTitle(mCursor.getString(1));
                    promptBean.setKey1(mCursor.getString(2));
                    promptBean.setKey2(mCursor.getString(3));
                    promptBean.setKey1val(mCursor.getString(4));
                    promptBean.setKey2val(mCursor.getString(5));
                    promptBean.setMsgremid(mCursor.getString(6));
                    // epay is stored as text and parsed here; a value that is not an integer
                    // throws, aborts the loop, is logged, and makes the method return null instead
                    // of a partial list.
                    promptBean.setEpay(Integer.parseInt(mCursor.getString(7)));
                    list.add(promptBean);
                }
                // The list is returned only when at least one row was read; otherwise execution
                // falls through to null.
                return list;
            }
        } catch (Exception e) {
            CrashUtil.logException(e);
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return null;
    }

    //取得所有消息ID
    public String[] getMsgRec() {
        Cursor mCursor = null;
        String msgId[] = null;
        try {
            // Ordered by _When with the newest first.
            mCursor = this.db.query("MsgRec", new String[]{"msgId"}, null,
                    null, null, null, "_When DESC");

            if (mCursor.getCount() > 0) {
                // The array is sized to the row count, so it stays null when the table is empty or
                // the query fails, and callers must handle null.
                msgId = new String[mCursor.getCount()];
                int i = 0;
                while (mCursor.moveToNext()) {
                    msgId[i] = mCursor.getString(0);
                    i++;
                }
            }

        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return msgId;
    }

    // 新增推播訊息
    public boolean insertPushRec(PushRecBean recBean) {
        boolean result = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("NotifyId", recBean.getNotifyId());
            cv.put("Title", recBean.getTitle());
            cv.put("Msg", recBean.getMsg());
            cv.put("K1Name", recBean.getK1name());
            cv.put("K1URL", recBean.getK1url());
            cv.put("K2Name", recBean.getK2name());
            cv.put("K2URL", recBean.getK2url());
            cv.put("K3Name", recBean.getK3name());
            cv.put("K3URL", recBean.getK3url());
            // Date is taken from the helper at insert time, not from the bean; getPushRecList
            // orders by this text.
            cv.put("Date", UiHelper.getNowDate2());
            // New messages start unread; setNotificationStatusSeen later sets Status to 1.
            cv.put("Status", 0);
            cv.put("PageId", recBean.getPageId());
            cv.put("Para", recBean.getPara());
            cv.put("Amt", recBean.getAmt());
            // saveTime is not put, so the row takes that column's default.
            this.db.insert("PUSHRec", null, cv);
            result = true;
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return result;
    }

    // 取出所有推播訊息
    public ArrayList<PushRecBean> getPushRecList() {
        Cursor mCursor = null;
        ArrayList<PushRecBean> list = new ArrayList<PushRecBean>();
        try {
            // The last projection entry holds five column names in one string. The query builder
            // joins entries with commas, so the SELECT lists Status, PageId, Para, Amt and
            // saveTime, which are read as indices 10 to 14.
            mCursor = this.db.query("PUSHRec", new String[]{
                            "NotifyId", "Title", "Msg", "K1Name", "K1URL", "K2Name",
                            "K2URL", "K3Name", "K3URL", "Date", "Status, PageId, Para, Amt, saveTime"}, null,
                    null, null, null, "Date DESC");

            if (mCursor.getCount() > 0) {
                while (mCursor.moveToNext()) {
                    // The constructor takes the fifteen values in projection order, with Status
                    // turned into a read flag that is true only when it equals 1.
                    PushRecBean recBean = new PushRecBean(
                            mCursor.getString(0), mCursor.getString(1), mCursor.getString(2),
                            mCursor.getString(3), mCursor.getString(4), mCursor.getString(5),
                            mCursor.getString(6), mCursor.getString(7), mCursor.getString(8),
                            mCursor.getString(9), 1 == mCursor.getInt(10), mCursor.getString(11), mCursor.getString(12), mCursor.getString(13), mCursor.getString(14));

                    list.add(recBean);
                }
            }

        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            try {
                // close() sits in its own try, so a null cursor after a failed query is swallowed;
                // the method still returns a list, possibly empty.
                mCursor.close();
            } catch (Exception e) {
            }
        }
        return list;
    }

    // 移除指定NotifyId的資料
    public void deletePushRec(String notifyId) {
        try {
            // Removes every push record with that NotifyId.
            this.db.delete("PUSHRec", " NotifyId=?  ", new String[]{notifyId});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * 檢查是否有未讀訊息，若有則傳回true，無則傳回false
     */
    public boolean isNotificationUnread() {
        Cursor mCursor = null;
        boolean isUnread = false;
        try {
            // Only the count matters here, so a single column is fetched; any row with Status 0
            // makes the result true.
            mCursor = this.db.query("PUSHRec", new String[] {
                    "NotifyId"}, "Status=?",
                    new String[] {"0"}, null, null, null);
            if (mCursor.getCount() > 0) {
                isUnread = true;
            }
        } catch (Exception e) {
            // On failure the result stays false and the exception is logged.
            CrashUtil.logException(e);
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return isUnread;
    }

    /**
     * Non-static inner class, so its callbacks can call the outer insertPageMgr and
     * updateCardToGooglePay and assign the outer prefs field.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "Pay.db";
        /**
         * SQLiteOpenHelper compares this number with the file's stored version. Raising it runs
         * onUpgrade with the old number, so every increase needs a matching oldVersion block.
         */
        private static final int DATABASE_VERSION = 28;
        public Context context;

        public DatabaseHelper(Context context) {
            // No CursorFactory is passed, so the default cursors are used.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Runs only when Pay.db does not yet exist, and creates all sixteen tables directly in
         * their current shape; onUpgrade is not run afterwards.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            // The column order here matches the 16-column projection the card readers index by
            // position.
            db.execSQL("create table if not exists CreditCard(_id integer primary key autoincrement,CardType TEXT,CardNum TEXT,CardLimitDate TEXT,CardAuthNum TEXT,EncodeNum TEXT,CardMemo TEXT,BankName TEXT,Bonus Integer,Sorting Integer,CardPass TEXT,Is3dChecked Integer,CardKey TEXT,CardToken TEXT,IsEnabled Integer,FilterMode Integer DEFAULT 0);");

            db.execSQL("create table if not exists BasicRec ("
                    + "  _id integer primary key autoincrement "
                    + ",CarLicenseNum TEXT  "
                    + ",TakeTaxiDate TEXT  "
                    + ",CarGroup TEXT  "
                    + ",CarNo TEXT "
                    + ",Fare TEXT "
                    + ",Memo TEXT "
                    + ",FailedReason TEXT "
                    + ",HistoryRowID TEXT,HistoryWorkID TEXT,Business TEXT,PayMethod TEXT,PayMethodUI INTEGER,CouponAllow INTEGER,PayStatus INTEGER,Phone TEXT "
                    + ");");

            db.execSQL("create table if not exists CouponRec ("
                    + "  _id integer primary key autoincrement "
                    + ",Coupon TEXT  "
                    + ",Amt TEXT  "
                    + ",Edate TEXT  "
                    + ",IsUsed TEXT  "
                    + ",UsedDate TEXT  "
                    + ",MobilePhone TEXT,HistoryRowID TEXT,HistoryWorkID TEXT "
                    + ");");

            db.execSQL("create table if not exists Payway ("
                    + "  _id integer primary key autoincrement "
                    + ",HistoryRowID TEXT,HistoryWorkID TEXT,PayMethod TEXT "
                    + ");");

            db.execSQL("create table if not exists WorkState ("
                    + "  _id integer primary key autoincrement "
                    + ",WorkID TEXT,DispatchState TEXT,HurryState TEXT,PayState TEXT,_When LONG ,CommentState TEXT ,IsReserve TEXT ,_Reservewhen LONG "
                    + ");");

            db.execSQL("create table if not exists MainPage ("
                    + "  Id TEXT "
                    + ",Type TEXT,Img TEXT,link TEXT,Alink TEXT,Astore TEXT,OpenWindows TEXT,PaymentOnly TEXT,PaymentType TEXT,Encrypt TEXT,StoreId TEXT,Phone TEXT "
                    + ",Gps TEXT ,WebMode TEXT "
                    + ");");

            db.execSQL("create table if not exists PageMgr ("
                    + "  _id integer primary key autoincrement "
                    + ",Target TEXT "
                    + ",Page1 TEXT "
                    + ",Page2 TEXT "
                    + ",Page3 TEXT "
                    + ",Page4 TEXT "
                    + ",Desc TEXT "
                    + ""
                    + ");");

            db.execSQL("create table if not exists CreditCardRec ("
                    + "  _id integer primary key autoincrement "
                    + ",HistoryRowID TEXT "
                    + ",HistoryWorkID TEXT "
                    + ",TradeDate TEXT "
                    + ",CarNo TEXT "
                    + ",CarLicenseNum TEXT "
                    + ",TradeState TEXT "
                    + ",Amt TEXT "
                    + ",CardNum TEXT "
                    + "" + ");");

            db.execSQL("create table if not exists SigningRec ("
                    + "  _id integer primary key autoincrement "
                    + ",_Date TEXT  "
                    + ",Carno TEXT  "
                    + ",Fare TEXT  "
                    + ",CorpId TEXT  "
                    + ",CorpName TEXT  "
                    + ",DepId TEXT"
                    + ",Memo TEXT"
                    + ",SigningNo TEXT"
                    + ",Boarding TEXT"
                    + ",Getoff TEXT"
                    + ",HistoryRowID TEXT,HistoryWorkID TEXT "
                    + "" + ");");

            db.execSQL("create table if not exists OnCarPrompt ("
                    + "  _id integer primary key autoincrement "
                    + ",paymethod TEXT "
                    + ",title TEXT "
                    + ",key1 TEXT "
                    + ",key2 TEXT "
                    + ",key1val TEXT "
                    + ",key2val TEXT "
                    + ",msgremind TEXT "
                    + ",epay TEXT "
                    + "" + ");");

            db.execSQL("create table if not exists MsgRec ("
                    + "  _id integer primary key autoincrement " + ",msgId TEXT "
                    + ",_When LONG "
                    + ");");

            db.execSQL("create table if not exists SlidingPage ("
                    + "  Id TEXT "
                    + ",Type TEXT,Img BLOB,link TEXT,Alink TEXT,Astore TEXT,OpenWindows TEXT,Phone TEXT "
                    + ",Gps TEXT ,DynamicName TEXT "
                    + ");");

            db.execSQL("create table if not exists SubSlidingPage ("
                    + "  _id integer primary key autoincrement "
                    + ",BenifitOrManual INTEGER DEFAULT 0"
                    + ",Type TEXT"
                    + ",Title TEXT "
                    + ",Link TEXT "
                    + ",PageId TEXT "
                    + ",OpenWindows TEXT "
                    + "" + ");");

            // Status defaults to 0, meaning unread, and saveTime defaults to 168 stored in a TEXT
            // column.
            db.execSQL("create table if not exists PUSHRec ("
                    + "  _id integer primary key autoincrement "
                    + ",NotifyId TEXT"
                    + ",Title TEXT"
                    + ",Msg TEXT"
                    + ",K1Name TEXT"
                    + ",K1URL TEXT"
                    + ",K2Name TEXT"
                    + ",K2URL TEXT"
                    + ",K3Name TEXT"
                    + ",K3URL TEXT"
                    + ",Date TEXT"
                    + ",Status INTEGER default 0"
                    + ",PageId TEXT"
                    + ",Para TEXT"
                    + ",Amt TEXT"
                    + ",saveTime TEXT default 168 "
                    + ");");

            db.execSQL("create table if not exists Dispmsg ("
                    + "  _id integer primary key autoincrement "
                    + ",WorkId TEXT "
                    + ",CannedId TEXT "
                    + ",CannedName TEXT "
                    + ",CannedUse TEXT "
                    + "" + ");"
            );

            // WorkId is NOT NULL and UNIQUE, so inserting a second row with the same WorkId fails.
            // CreateTime defaults to SQLite's CURRENT_TIMESTAMP text.
            db.execSQL("create table if not exists WorkList("
                    + " _id integer primary key autoincrement,"
                    + "WorkId TEXT not null unique,"
                    + "CreateTime INTEGER default CURRENT_TIMESTAMP,"
                    + "ProcessState INTEGER default 0,"
                    + "DispatchState TEXT default '',"
                    + "PayState TEXT default '',"
                    + "CarInfo TEXT default '',"
                    + "Detail TEXT default ''"
                    +");"
            );


        }


        /**
         * The blocks are cumulative: each if runs when the old file predates that version.
         * Upgrading from 20 runs blocks 21 through 28 in order; upgrading from 1 runs all of them.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Rebuilds WorkState from scratch, discarding its rows.
            if (oldVersion < 2) {
                db.execSQL(" drop table if exists WorkState");
                db.execSQL("create table if not exists WorkState ("
                        + "  _id integer primary key autoincrement "
                        + ",WorkID TEXT,DispatchState TEXT,HurryState TEXT,PayState TEXT,_When LONG ,CommentState TEXT ,IsReserve TEXT ,_Reservewhen LONG "
                        + ");");
            }
            if (oldVersion < 3) {
                // Drops six tables, so their rows are lost, and recreates them with current
                // definitions. CreditCard is not dropped; CREATE IF NOT EXISTS only adds it when
                // missing.
                db.execSQL(" drop table if exists BasicRec");
                db.execSQL(" drop table if exists CouponRec");
                db.execSQL(" drop table if exists Payway");
                db.execSQL(" drop table if exists WorkState");
                db.execSQL(" drop table if exists MainPage");
                db.execSQL(" drop table if exists PageMgr");

                db.execSQL("create table if not exists CreditCard(_id integer primary key autoincrement,CardType TEXT,CardNum TEXT,CardLimitDate TEXT,CardAuthNum TEXT,EncodeNum TEXT,CardMemo TEXT,BankName TEXT,Bonus Integer,Sorting Integer,CardPass TEXT,Is3dChecked Integer,CardKey TEXT,CardToken TEXT,IsEnabled Integer,FilterMode Integer DEFAULT 0);");

                db.execSQL("create table if not exists BasicRec ("
                        + "  _id integer primary key autoincrement "
                        + ",CarLicenseNum TEXT  "
                        + ",TakeTaxiDate TEXT  "
                        + ",CarGroup TEXT  "
                        + ",CarNo TEXT "
                        + ",Fare TEXT "
                        + ",Memo TEXT "
                        + ",FailedReason TEXT "
                        + ",HistoryRowID TEXT,HistoryWorkID TEXT,Business TEXT,PayMethod TEXT,PayMethodUI INTEGER,CouponAllow INTEGER,PayStatus INTEGER,Phone TEXT "
                        + ");");

                db.execSQL("create table if not exists CouponRec ("
                        + "  _id integer primary key autoincrement "
                        + ",Coupon TEXT  "
                        + ",Amt TEXT  "
                        + ",Edate TEXT  "
                        + ",IsUsed TEXT  "
                        + ",UsedDate TEXT  "
                        + ",MobilePhone TEXT,HistoryRowID TEXT,HistoryWorkID TEXT "
                        + ");");

                db.execSQL("create table if not exists Payway ("
                        + "  _id integer primary key autoincrement "
                        + ",HistoryRowID TEXT,HistoryWorkID TEXT,PayMethod TEXT "
                        + ");");

                db.execSQL("create table if not exists WorkState ("
                        + "  _id integer primary key autoincrement "
                        + ",WorkID TEXT,DispatchState TEXT,HurryState TEXT,PayState TEXT,_When LONG ,CommentState TEXT ,IsReserve TEXT ,_Reservewhen LONG "
                        + ");");

                db.execSQL("create table if not exists MainPage ("
                        + "  Id TEXT "
                        + ",Type TEXT,Img TEXT,link TEXT,Alink TEXT,Astore TEXT,OpenWindows TEXT,PaymentOnly TEXT,PaymentType TEXT,Encrypt TEXT,StoreId TEXT,Phone TEXT "
                        + ",Gps TEXT ,WebMode TEXT "
                        + ");");

                db.execSQL("create table if not exists PageMgr ("
                        + "  _id integer primary key autoincrement "
                        + ",Target TEXT "
                        + ",Page1 TEXT "
                        + ",Page2 TEXT "
                        + ",Page3 TEXT "
                        + ",Page4 TEXT "
                        + ",Desc TEXT "
                        + ""
                        + ");");

                db.execSQL("create table if not exists CreditCardRec ("
                        + "  _id integer primary key autoincrement "
                        + ",HistoryRowID TEXT "
                        + ",HistoryWorkID TEXT "
                        + ",TradeDate TEXT "
                        + ",CarNo TEXT "
                        + ",CarLicenseNum TEXT "
                        + ",TradeState TEXT "
                        + ",Amt TEXT "
                        + ",CardNum TEXT "
                        + "" + ");");
            }

            if (oldVersion < 4) {
				/*
				 * 增加Card備註
				 */
                try {
                    // Where CreditCard was just created with the full schema, CardMemo already
                    // exists and the ALTER throws. The empty catch lets the upgrade continue.
                    db.execSQL("ALTER TABLE CreditCard ADD COLUMN CardMemo TEXT;");
                } catch (SQLException e) {
                }
            }
            if (oldVersion < 5) {
				/*
				 * 重畫頁面結構
				 */
                try {
                    // Recreates PageMgr empty, then seeds the nine rows below. insertPageMgr
                    // catches its own exceptions, so a failed seed insert does not reach this
                    // catch.
                    db.execSQL(" drop table if exists PageMgr");

                    db.execSQL("create table if not exists PageMgr ("
                            + "  _id integer primary key autoincrement "
                            + ",Target TEXT "
                            + ",Page1 TEXT "
                            + ",Page2 TEXT "
                            + ",Page3 TEXT "
                            + ",Page4 TEXT "
                            + ",Desc TEXT "
                            + ""
                            + ");");

                    PageMgrBean bean = new PageMgrBean();

                    bean.setTarget("PayCardMgrDetail");
                    bean.setPage1("OthersMenu");
                    bean.setPage2("PayCardMgr");
                    bean.setPage3("PayCardMgrQuery");
                    bean.setPage4("PayCardMgrDetail");
                    bean.setDesc("新增信用卡");
                    // Uses the helper's db argument because the outer db field is not assigned
                    // until getWritableDatabase returns.
                    insertPageMgr(db, bean);

                    PageMgrBean bean1 = new PageMgrBean();
                    bean1.setTarget("PayCouponMgrEnable");
                    bean1.setPage1("OthersMenu");
                    bean1.setPage2("PayCouponMgr");
                    bean1.setPage3("PayCouponMgrEnable");
                    bean1.setDesc("啟用酬賓券");
                    insertPageMgr(db, bean1);

                    PageMgrBean bean2 = new PageMgrBean();
                    bean2.setTarget("Activity_Home");
                    bean2.setPage1("OthersMenu");
                    bean2.setPage2("Activity_Home");
                    bean2.setDesc("里程紅利");
                    insertPageMgr(db, bean2);

                    PageMgrBean bean3 = new PageMgrBean();
                    bean3.setTarget("CommercialMainPage");
                    bean3.setPage1("OthersMenu");
                    bean3.setPage2("CommercialMainPage");
                    bean3.setDesc("好康專區");
                    insertPageMgr(db, bean3);

                    PageMgrBean bean4 = new PageMgrBean();
                    bean4.setTarget("PaySigningMgrQuery");
                    bean4.setPage1("OthersMenu");
                    bean4.setPage2("PaySigningMgr");
                    bean4.setPage3("PaySigningMgrQuery");
                    bean4.setDesc("查詢可用簽單");
                    insertPageMgr(db, bean4);

                    PageMgrBean bean5 = new PageMgrBean();
                    bean5.setTarget("HomeDelivery");
                    bean5.setPage1("OthersMenu");
                    bean5.setPage2("HomeDelivery");
                    bean5.setDesc("我餓了外送");
                    insertPageMgr(db, bean5);

                    PageMgrBean bean6 = new PageMgrBean();
                    bean6.setTarget("EditProfile");
                    bean6.setPage2("OthersMenu");
                    bean6.setPage1("MemberSetting");
                    bean6.setPage2("SettingMenu");
                    bean6.setPage3("EditProfile");
                    bean6.setDesc("修改會員資料");
                    insertPageMgr(db, bean6);

                    PageMgrBean bean7 = new PageMgrBean();
                    bean7.setTarget("ShareWithFriend");
                    bean7.setPage1("OthersMenu");
                    bean7.setPage2("ShareWithFriend");
                    bean7.setDesc("分享");
                    insertPageMgr(db, bean7);

                    PageMgrBean bean8 = new PageMgrBean();
                    bean8.setTarget("DispatchConfirm");
                    bean8.setPage1("GmapMain");
                    bean8.setPage2("DispatchConfirm");
                    bean8.setDesc("叫車");
                    insertPageMgr(db, bean8);

                    PageMgrBean bean9 = new PageMgrBean();
                    bean9.setTarget("PayMCard");
                    bean9.setPage1("OthersMenu");
                    bean9.setPage2("PayCardMgr");
                    bean9.setPage3("PayMCard");
                    bean9.setDesc("使用178支付");
                    insertPageMgr(db, bean9);

                } catch (SQLException e) {
                    e.fillInStackTrace();
                }
            }

            if (oldVersion < 6) {
				/*
				 * 增加簽單，卡號密碼，通知stub等資訊
				 */
                try {

                    // All statements in this block share one try, so an exception from one, such
                    // as CardPass already existing, skips the statements after it in the same
                    // block. The same holds for every later block with several statements.
                    db.execSQL("create table if not exists SigningRec ("
                            + "  _id integer primary key autoincrement "
                            + ",_Date TEXT  "
                            + ",Carno TEXT  "
                            + ",Fare TEXT  "
                            + ",CorpId TEXT  "
                            + ",CorpName TEXT  "
                            + ",DepId TEXT"
                            + ",Memo TEXT"
                            + ",SigningNo TEXT"
                            + ",Boarding TEXT"
                            + ",Getoff TEXT"
                            + ",HistoryRowID TEXT,HistoryWorkID TEXT "
                            + "" + ");");

                    db.execSQL("ALTER TABLE CreditCard ADD COLUMN CardPass TEXT;");

                    db.execSQL("create table if not exists OnCarPrompt ("
                            + "  _id integer primary key autoincrement "
                            + ",paymethod TEXT "
                            + ",title TEXT "
                            + ",key1 TEXT "
                            + ",key2 TEXT "
                            + ",key1val TEXT "
                            + ",key2val TEXT "
                            + ",msgremind TEXT "
                            + ",epay TEXT "
                            + "" + ");");

                } catch (SQLException e) {

                }

            }

            if (oldVersion < 7) {
				/*
				 * 增加MsgRec
				 */
                try {

                    // Adds the table that getMsgRec reads, ordered by _When.
                    db.execSQL("create table if not exists MsgRec ("
                            + "  _id integer primary key autoincrement " + ",msgId TEXT "
                            + ",_When LONG "
                            + ");");

                } catch (SQLException e) {

                }

            }

            if (oldVersion < 8) {
				/*
				 * 增加SlidingPage
				 */
                try {

                    // Adds SlidingPage and seeds three path rows. bean3 below is filled in but
                    // never passed to insertPageMgr.
                    db.execSQL("create table if not exists SlidingPage ("
                            + "  Id TEXT "
                            + ",Type TEXT,Img BLOB,link TEXT,Alink TEXT,Astore TEXT,OpenWindows TEXT,Phone TEXT "
                            + ",Gps TEXT ,DynamicName TEXT "
                            + ");");

                    PageMgrBean bean = new PageMgrBean();

                    bean.setTarget("PayCardMgr");
                    bean.setPage1("OthersMenu");
                    bean.setPage2("PayCardMgr");
                    bean.setDesc("178支付與信用卡管理");
                    insertPageMgr(db, bean);

                    PageMgrBean bean1 = new PageMgrBean();

                    bean1.setTarget("PayCouponMgr");
                    bean1.setPage1("OthersMenu");
                    bean1.setPage2("PayCouponMgr");
                    bean1.setDesc("酬賓券管理");
                    insertPageMgr(db, bean1);

                    PageMgrBean bean2 = new PageMgrBean();

                    bean2.setTarget("PaySigningMgr");
                    bean2.setPage1("OthersMenu");
                    bean2.setPage2("PaySigningMgr");
                    bean2.setDesc("178支付與電子簽單管理");
                    insertPageMgr(db, bean2);

                    PageMgrBean bean3 = new PageMgrBean();

                    bean3.setTarget("SettingMenu");
                    bean3.setPage2("OthersMenu");
                    bean3.setPage1("SettingMenu");
                    bean3.setDesc("會員專區");

                } catch (SQLException e) {

                }

            }

            // Shares the bound of the block above, so both run in the same upgrade, this one
            // second.
            if (oldVersion < 8) {
				/*
				 * 增加MemberSetting
				 */
                try {
                    PageMgrBean bean1 = new PageMgrBean();

                    bean1.setTarget("MemberSetting");
                    bean1.setPage2("OthersMenu");
                    bean1.setPage1("MemberSetting");
                    bean1.setDesc("會員專區");
                    insertPageMgr(db, bean1);

                } catch (SQLException e) {
                }

            }

            if (oldVersion < 9) {
                /*
                 * 重新建立MemberSetting
                 */
                try {
                    // Deletes then reinserts MemberSetting. Upgrading from 7 leaves one row after
                    // version 8, replaces it here, and replaces it again at version 11, so one row
                    // remains.
                    db.delete("PageMgr", " Target=?  ", new String[]{"MemberSetting"});
                    PageMgrBean bean1 = new PageMgrBean();

                    bean1.setTarget("MemberSetting");
                    bean1.setPage1("OthersMenu");
                    bean1.setPage2("MemberSetting");
                    bean1.setDesc("會員專區");
                    insertPageMgr(db, bean1);

                } catch (SQLException e) {
                }

            }

            if (oldVersion < 11) {
                /*
                 * 增加MemberSetting
                 */
                try {
                    // Repeats the delete-and-insert of MemberSetting, with Page1 OthersMenu and
                    // Page2 MemberSetting, so exactly one such row remains.
                    db.delete("PageMgr", " Target=?  ", new String[]{"MemberSetting"});
                    PageMgrBean bean1 = new PageMgrBean();

                    bean1.setTarget("MemberSetting");
                    bean1.setPage1("OthersMenu");
                    bean1.setPage2("MemberSetting");
                    bean1.setDesc("會員專區");
                    insertPageMgr(db, bean1);

                } catch (SQLException e) {
                }

				/*
				 * 增加信用卡簽單與酬賓券管理
				 */

                try {
                    PageMgrBean bean = new PageMgrBean();

                    bean.setTarget("PayCompoundMgr");
                    bean.setPage2("OthersMenu");
                    bean.setPage1("PayCompoundMgr");
                    bean.setDesc("信用卡簽單酬賓券管理");
                    insertPageMgr(db, bean);

                } catch (SQLException e) {
                }

                try {
                    // Deletes the PayCompoundMgr row just inserted and inserts it again, so this
                    // block ends with one row for that target.
                    db.delete("PageMgr", " Target=?  ", new String[]{"PayCompoundMgr"});
                    PageMgrBean bean = new PageMgrBean();

                    bean.setTarget("PayCompoundMgr");
                    bean.setPage2("OthersMenu");
                    bean.setPage1("PayCompoundMgr");
                    bean.setDesc("信用卡簽單酬賓券管理");
                    insertPageMgr(db, bean);

                } catch (SQLException e) {
                }

            }

            if (oldVersion < 12) {
                /*
                 * 推播資料表
                 */
                try {
                    // Creates PUSHRec only when missing; the later ALTER blocks add its newer
                    // columns to copies created before they existed.
                    db.execSQL("create table if not exists PUSHRec ("
                            + "  _id integer primary key autoincrement "
                            + ",NotifyId TEXT"
                            + ",Title TEXT"
                            + ",Msg TEXT"
                            + ",K1Name TEXT"
                            + ",K1URL TEXT"
                            + ",K2Name TEXT"
                            + ",K2URL TEXT"
                            + ",K3Name TEXT"
                            + ",K3URL TEXT"
                            + ",Date TEXT"
                            + ",Status INTEGER default 0"
                            + ",PageId TEXT"
                            + ",Para TEXT"
                            + ",Amt TEXT"
                            + ",saveTime TEXT default 168 "
                            + ");");

                } catch (SQLException e) {
                }

                try {
                    PageMgrBean bean = new PageMgrBean();

                    // Seeds the four-step path ending at PushDataD.
                    bean.setTarget("PushDataD");
                    bean.setPage1("GmapMain");
                    bean.setPage2("MemberSetting");
                    bean.setPage3("PushDataList");
                    bean.setPage4("PushDataD");
                    bean.setDesc("推播訊息查閱");
                    insertPageMgr(db, bean);

                } catch (SQLException e) {
                }

            }

            if (oldVersion < 13) {
                /*
                 * 增加了簽單備註
                 */
                try {
                    // SigningRec created at version 6 already has Memo, so on such files this
                    // ALTER throws and the empty catch skips it.
                    db.execSQL("ALTER TABLE SigningRec ADD COLUMN Memo TEXT;");
                } catch (SQLException e) {
                }

            }

            /*
             * 增加銀行名稱，紅利，排序
             */
            if (oldVersion < 14) {
                try {
                    // New columns get their defaults on existing rows, so old cards read Bonus 0
                    // and Sorting 0.
                    db.execSQL("ALTER TABLE CreditCard ADD COLUMN BankName TEXT;");
                    db.execSQL("ALTER TABLE CreditCard ADD COLUMN Bonus INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE CreditCard ADD COLUMN Sorting INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE BasicRec ADD COLUMN PayStatus INTEGER DEFAULT 0;");
                } catch (SQLException e) {
                }
            }

            if (oldVersion < 15) {
                try {
                    // SubSlidingPage is created only when missing; BenifitOrManual defaults to 0.
                    db.execSQL("create table if not exists SubSlidingPage ("
                            + "  _id integer primary key autoincrement "
                            + ",BenifitOrManual INTEGER DEFAULT 0"
                            + ",Type TEXT"
                            + ",Title TEXT "
                            + ",Link TEXT "
                            + ",PageId TEXT "
                            + ",OpenWindows TEXT "
                            + "" + ");");
                } catch (SQLException e) {
                }
            }

            if (oldVersion < 16) {
                try {
                    PageMgrBean bean = new PageMgrBean();

                    // Adds another PayCouponMgrEnable row, with PayCompoundMgr as the second page.
                    // Target is not unique, so a file seeded at version 5 now holds two rows for
                    // this target.
                    bean.setTarget("PayCouponMgrEnable");
                    bean.setPage1("OthersMenu");
                    bean.setPage2("PayCompoundMgr");
                    bean.setPage3("PayCouponMgrEnable");
                    bean.setDesc("啟用酬賓券");
                    insertPageMgr(db, bean);
                } catch (Exception e) {
                }

            }

            if (oldVersion < 17) {
                try {
                    PageMgrBean bean = new PageMgrBean();

                    // The seed insert and the MainPage ALTERs sit in separate tries, so a failed
                    // seed does not stop the column additions.
                    bean.setTarget("PayMpayPage");
                    bean.setPage1("OthersMenu");
                    bean.setPage2("PayMpayPage");
                    bean.setDesc("愛心捐款");

                    insertPageMgr(db, bean);
                } catch (Exception e1) {
                }
                try {

                    db.execSQL("ALTER TABLE MainPage ADD COLUMN PaymentOnly TEXT;");
                    db.execSQL("ALTER TABLE MainPage ADD COLUMN PaymentType TEXT;");
                    db.execSQL("ALTER TABLE MainPage ADD COLUMN Encrypt TEXT;");
                    db.execSQL("ALTER TABLE MainPage ADD COLUMN StoreId TEXT;");
                } catch (Exception e) {
                }
            }

            if (oldVersion < 18) {
                try {
                    // Adds WebMode to MainPage files that predate it.
                    db.execSQL("ALTER TABLE MainPage ADD COLUMN WebMode TEXT;");
                } catch (Exception e) {
                }

            }

            if (oldVersion < 19) {
                try {
                    // Creates Dispmsg only when it is missing.
                    db.execSQL("create table if not exists Dispmsg ("
                            + "  _id integer primary key autoincrement "
                            + ",WorkId TEXT "
                            + ",CannedId TEXT "
                            + ",CannedName TEXT "
                            + ",CannedUse TEXT "
                            + "" + ");");

                } catch (Exception e) {
                }

            }

            if (oldVersion < 20){
                try{
                    // Renames the stored CardNum of ANDROIDPAY rows on the helper's handle, before
                    // the outer db exists.
                    updateCardToGooglePay(db);
                }catch (Exception e){

                }
            }

            if (oldVersion < 21) {
                try {
                    // Existing cards get Is3dChecked 0. Every card reader in this class requires
                    // 1, so rows carried over from before this version stay hidden until that flag
                    // is set to 1.
                    db.execSQL("ALTER TABLE CreditCard ADD COLUMN Is3dChecked INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE CreditCard ADD COLUMN CardToken TEXT;");
                    db.execSQL("ALTER TABLE CreditCard ADD COLUMN CardKey TEXT;");
                } catch (Exception e) {

                }
            }

            if (oldVersion < 22) {
                try {
                    // Existing BasicRec rows receive the given literal as Phone; later inserts
                    // that omit Phone get it too.
                    db.execSQL("ALTER TABLE BasicRec ADD COLUMN Phone TEXT DEFAULT '55178';");
                } catch (Exception e) {

                }
            }

            if (oldVersion < 23) {
                try {
                    // Same WorkList definition as onCreate, created only when missing.
                    db.execSQL("create table if not exists WorkList( " +
                            " _id integer primary key autoincrement," +
                            "WorkId TEXT not null unique," +
                            "CreateTime INTEGER default CURRENT_TIMESTAMP," +
                            "ProcessState INTEGER default 0," +
                            "DispatchState TEXT default ''," +
                            "PayState TEXT default ''," +
                            "CarInfo TEXT default ''," +
                            "Detail TEXT default ''" +
                            ");"
                    );
                } catch (Exception e) {

                }
            }

            if (oldVersion < 24) {
                try {
                    // Status defaults to 0 on existing push rows, so isNotificationUnread treats
                    // them all as unread.
                    db.execSQL("ALTER TABLE PUSHRec ADD COLUMN Status INTEGER default 0;");
                } catch (Exception e) {

                }
            }

            if (oldVersion < 25) {
                try {
                    // Existing cards get IsEnabled 0, which excludes them from getCreditCardList
                    // and both getCreditCardListByTypes overloads until they are enabled.
                    db.execSQL("ALTER TABLE CreditCard ADD COLUMN IsEnabled INTEGER DEFAULT 0;");
                } catch (Exception e) {

                }
            }

            if (oldVersion < 26) {
                try {
                    // Rows that existed before get NULL for PageId, Para and Amt, which
                    // getPushRecList reads as null strings.
                    db.execSQL("ALTER TABLE PUSHRec ADD COLUMN PageId TEXT;");
                    db.execSQL("ALTER TABLE PUSHRec ADD COLUMN Para TEXT;");
                    db.execSQL("ALTER TABLE PUSHRec ADD COLUMN Amt TEXT;");
                } catch (Exception e) {

                }
            }

            if (oldVersion < 27) {
                try {
                    // Existing cards get FilterMode 0, the value the filterMode overload binds for
                    // 0.
                    db.execSQL("ALTER TABLE CreditCard ADD COLUMN FilterMode TEXT DEFAULT 0;");
                } catch (Exception e) {

                }
            }

            if(oldVersion<28){
                try{
                    // Rows that existed before get NULL saveTime, since this ALTER declares no
                    // default.
                    db.execSQL("ALTER TABLE PUSHRec ADD COLUMN saveTime TEXT;");
                }catch (Exception e){

                }
            }

            // Runs after every upgrade, whatever the old version. It assigns the outer prefs field
            // from the private UserData file.
            prefs = context
                    .getSharedPreferences("UserData", Context.MODE_PRIVATE);

            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("chgDateTime", "");
            // Clears chgDateTime to the empty string; commit writes synchronously and ignores the
            // returned success flag.
            ed.commit();
        }

    }
}
