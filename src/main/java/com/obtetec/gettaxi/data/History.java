/*
 * Holds one taxi trip record: an ordered list of stop addresses, driver details, rating and
 * complaint fields, price and a state code. The constructors either fill defaults or copy every
 * column of a loaded row. The static helpers read the trip store (HistoryDb) and the
 * saved-location store (HistoryLocationDb), opening and closing each store within the call. They
 * turn the results into lists of (address, canned message, memo) triples: ranked by how often an
 * address recurs, reordered by distance to the current position, or deduplicated. Addresses that
 * lack a country are geocoded in the background, and the result is written back to the stores.
 * Serialization drops the driver image.
 */
package com.obtetec.gettaxi.data;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.asynctask.Geocoding;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.database.HistoryLocationDb;
import com.obtetec.util.JDialog;
import com.obtetec.util.LocationUtil;
import com.obtetec.util.Triple;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class History implements Serializable {

    /**
     * Stays -1 unless the full loading constructor supplies a value; no other code here assigns
     * it.
     */
    private long id = -1;
    private String workId;
    private long createTime;
    /**
     * Stops in order: index 0 is the origin, and the last element is the destination only when
     * there are at least two. setDestination appends to it.
     */
    private ArrayList<Address> point;
    private String dispCannedMsg;
    private String dispMemo;
    private String mid;
    private String driver;
    /**
     * Not carried through serialization; writeObject always writes it as null.
     */
    private BitmapDrawable driverImg;
    private int rating;
    private String cannedMsg;
    private String comment;
    private boolean emailAgree;
    private String memo;
    private int price;
    private String paymethod;
    private String csPhone;
    private String mvpn;
    private String drvDisplay;
    private String score;
    private int tips;
    /**
     * Kept as an int; isReadOnly() treats only the value 1 as true.
     */
    private int isReadOnly;
    private boolean isSpecifyDrv;
    private boolean isBlackDriver;
    private String ratingTypeId;
    private String ratingRecallId;
    private String newComplaintLostComment;
    private String newComplaintLostRecallId;
    private String newComplaintDriverMode;
    private String newComplaintDriverComment;
    private String newComplaintDriverTypeId;
    private String newComplaintDriverRecallId;
    /**
     * 0 from the one-argument constructor, 6 from the two-argument one, otherwise whatever the
     * loading constructor is given.
     */
    private int state;
    private String date;
    private int newComplaintCount;
    private int callCarTips;
    private boolean isHide;
    private String afltid;
    private boolean conditionVertical;
    /**
     * Static, so all filter calls share it and it is not part of the serialized form. A cached
     * pool starts threads as needed and reuses idle ones, so several geocoding lookups can run at
     * once.
     */
    private static final Executor GEOCODING_EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Delegates with an empty work id, so all the defaults below apply.
     */
    public History() {
        this("");
    }

    /**
     * Stamps the creation time from the wall clock in milliseconds and sets text fields to "" so
     * most getters never return null. The newComplaint* fields are not set here and stay null.
     * This constructor needs TaxiApp's application context to be available because it reads a
     * string resource.
     */
    public History(String workId_) {
        workId = workId_;
        createTime = System.currentTimeMillis();
        point = new ArrayList<>();
        dispCannedMsg = "";
        dispMemo = "";
        mid = "";
        driver = "";
        driverImg = null;
        rating = 0;
        cannedMsg = "";
        comment = "";
        emailAgree = false;
        memo = "";
        price = 0;
        paymethod = "";
        // Picks the customer-service number from the app-type string resource: one listed value
        // gets its own number, and every other value falls to the default branch.
        switch (TaxiApp.getAppContext().getString(R.string.appTypeNew)) {
            case "173":
                csPhone = "0212345678";
                break;
            default:
                csPhone = "55555";
                break;
        }
        mvpn = "";
        drvDisplay = "";
        score = "";
        tips = 0;
        isReadOnly = 0;
        isSpecifyDrv = false;
        isBlackDriver = false;
        date = "";
        ratingTypeId = "";
        ratingRecallId = "";
        state = 0;
        newComplaintCount = 0;
        callCarTips = 0;
        isHide = false;
        afltid = "";
        conditionVertical = false;
    }

    /**
     * Same defaults as the one-argument constructor, except that createTime is a fixed value
     * instead of the current clock and state starts at 6 instead of 0.
     */
    public History(String workId_, boolean isNew) {
        workId = workId_;

        createTime = 1682476203;

        point = new ArrayList<>();
        dispCannedMsg = "";
        dispMemo = "";
        mid = "";
        driver = "";
        driverImg = null;
        rating = 0;
        cannedMsg = "";
        comment = "";
        emailAgree = false;
        memo = "";
        price = 0;
        paymethod = "";

        switch (TaxiApp.getAppContext().getString(R.string.appTypeNew)) {
            case "173":
                csPhone = "0212345678";
                break;
            default:
                csPhone = "55555";
                break;
        }

        mvpn = "";
        drvDisplay = "";
        score = "";
        tips = 0;
        isReadOnly = 0;
        isSpecifyDrv = false;
        isBlackDriver = false;
        date = "";
        ratingTypeId = "";
        ratingRecallId = "";
        state = 6;
        newComplaintCount = 0;
        callCarTips = 0;
        isHide = false;
        afltid = "";
        conditionVertical = false;
    }

    /**
     * Builds a record from plain strings. The origin is always added and the destination only when
     * dest_ is non-empty, so dest_ must not be null. For example, dest_ "" gives a one-stop list,
     * and getDestAddr then returns "". isBlackDriver is set to true in every case.
     */
    public History(String workId_, String date_, String orig_, String dest_, String drv, boolean callByWas) {
        this();
        workId = workId_;
        date = date_;
        // This local list shadows the field until it is assigned to this.point below, after it has
        // been filled.
        ArrayList<Address> point = new ArrayList<>();
        point.add(new Address(orig_, null));
        if (dest_.length() > 0) {
            point.add(new Address(dest_, null));
        }
        this.point = point;
        this.driver = drv;
        isBlackDriver = true;
    }

    /**
     * Runs the one-argument constructor for the defaults, then overwrites the order fields. The
     * caller's list is stored as the same reference, and each int flag becomes true when it is
     * nonzero.
     */
    public History(String id_, ArrayList<Address> adds, String cannedMsg, String dispMemo, int price, String paymethod,
                   String phone, int specifyCtl, int spdrvSW, int callCarTips_) {
        this(id_);
        workId = id_;
        point = adds;
        dispCannedMsg = cannedMsg;
        this.dispMemo = dispMemo;
        this.price = price;
        this.paymethod = paymethod;
        csPhone = phone;
        isSpecifyDrv = specifyCtl != 0;
        isBlackDriver = spdrvSW != 0;
        callCarTips = callCarTips_;
    }

    /**
     * Every field is assigned directly with no defaults, so nulls passed in are kept. Note how the
     * parameters map: cannedMsg goes to dispCannedMsg, memo to dispMemo, rateMsg to cannedMsg, and
     * memo2 to memo.
     */
    public History(long id_, String id_2, long ctime, ArrayList<Address> adds, String cannedMsg, String memo, String mid_, String drv, BitmapDrawable drvImg, int rate, String rateMsg,
                   String complaint, boolean bEmail, String memo2, int price_, String paymethod_, String phone, String mvpn_, String drvDisp, String score_, int tips_, int isReadOnly_,
                   int specifyCtl, int spdrvSW, String ratingTypeId, String ratingRecallId,
                   String newComplaintLostComment, String newComplaintLostRecallId,
                   String newComplaintDriverMode, String newComplaintDriverComment,
                   String newComplaintDriverTypeId, String newComplaintDriverRecallId,
                   int state, int newComplaintCount, int callCarTips_,
                   boolean isHide_, String afltid_, boolean conditionVertical_) {
        id = id_;
        workId = id_2;
        createTime = ctime;
        point = adds;
        dispCannedMsg = cannedMsg;
        dispMemo = memo;
        mid = mid_;
        driver = drv;
        driverImg = drvImg;
        rating = rate;
        this.cannedMsg = rateMsg;
        comment = complaint;
        emailAgree = bEmail;
        this.memo = memo2;
        this.price = price_;
        paymethod = paymethod_;
        csPhone = phone;
        this.mvpn = mvpn_;
        this.drvDisplay = drvDisp;
        score = score_;
        tips = tips_;
        isReadOnly = isReadOnly_;
        isSpecifyDrv = specifyCtl != 0;
        isBlackDriver = spdrvSW != 0;
        this.ratingTypeId = ratingTypeId;
        this.ratingRecallId = ratingRecallId;
        this.newComplaintLostComment = newComplaintLostComment;
        this.newComplaintLostRecallId = newComplaintLostRecallId;
        this.newComplaintDriverMode = newComplaintDriverMode;
        this.newComplaintDriverComment = newComplaintDriverComment;
        this.newComplaintDriverTypeId = newComplaintDriverTypeId;
        this.newComplaintDriverRecallId = newComplaintDriverRecallId;
        this.state = state;
        this.newComplaintCount = newComplaintCount;
        this.callCarTips = callCarTips_;
        this.isHide = isHide_;
        this.afltid = afltid_;
        this.conditionVertical = conditionVertical_;
    }

    /**
     * Appends rather than replaces, so calling it twice turns the earlier destination into an
     * intermediate stop.
     */
    public void setDestination(Address address) {
        point.add(address);
    }

    /**
     * Sets the four rating fields together; nothing here validates the range of rate.
     */
    public void setRating(int rate, String msg, String comment_, boolean bEmail) {
        rating = rate;
        cannedMsg = msg;
        comment = comment_;
        emailAgree = bEmail;
    }

    public void setMemo(String s) {
        memo = s;
    }

    public void setMid(String m) {
        mid = m;
    }

    public void setPrice(int price_) {
        price = price_;
    }

    public long getId() {
        return id;
    }

    public String getWorkId() {
        return workId;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Returns "" for an empty stop list; getOrigPosition returns null in the same case.
     */
    public String getOrigAddr() {
        if (point.size() < 1)
            return "";
        return point.get(0).getDisplay();
    }

    public LatLng getOrigPosition() {
        if (point.size() < 1)
            return null;
        return point.get(0).getLocation();
    }

    /**
     * Needs at least two stops, because a single stop is the origin only. The catch turns any
     * exception, such as a null last element, into "".
     */
    public String getDestAddr() {
        try {
            if (point.size() < 2)
                return "";
            return point.get(point.size() - 1).getDisplay();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * With only one stop this returns null rather than the origin's position.
     */
    public LatLng getDestPosition() {
        if (point.size() < 2)
            return null;
        return point.get(point.size()-1).getLocation();
    }

    public String getDispCannedMsg() {
        return dispCannedMsg;
    }

    public String getDispMemo() {
        return dispMemo;
    }

    public String getMid() {
        return mid;
    }

    public String getDriver() {
        return driver;
    }

    public BitmapDrawable getDriverImg() {
        return driverImg;
    }

    public int getRating() {
        return rating;
    }

    public String getCannedMsg() {
        return cannedMsg;
    }

    public String getComment() {
        return comment;
    }

    public boolean isEmailAgree() {
        return emailAgree;
    }

    public String getMemo() {
        return memo;
    }

    public int getPrice() {
        return price;
    }

    public String getPaymethod() {
        return paymethod;
    }

    public String getCsPhone() {
        return csPhone;
    }

    public String getMvpn() {
        return mvpn;
    }

    public String getDrvDisplay() {
        return drvDisplay;
    }

    public String getScore() {
        return score;
    }

    /**
     * Returns the live list, so a caller's changes alter this record; filterHistoryAddr relies on
     * this when it writes geocoded fields back.
     */
    public ArrayList<Address> getPoint() {
        return point;
    }

    public int getTips() {
        return tips;
    }

    public int getReadOnly() {
        return isReadOnly;
    }

    /**
     * Only exactly 1 counts; for example, a stored value of 2 gives false while getReadOnly still
     * returns 2.
     */
    public boolean isReadOnly() {
        return isReadOnly == 1;
    }

    public int getState() {
        return state;
    }

    /**
     * Both hooks use the default serialized form, so every non-transient field, including the
     * point list, is written and read as-is, except the driver image, which is written as null.
     */
    private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
        BitmapDrawable img = driverImg;
        // BitmapDrawable is not Serializable, so the field is cleared for the duration of
        // defaultWriteObject to keep the write from throwing NotSerializableException.
        driverImg = null;
        try {
            stream.defaultWriteObject();
        } finally {
            // Restored in finally so the live object keeps its image even if the write fails.
            driverImg = img;
        }
    }

    /**
     * After reading, driverImg is null, so any image has to be obtained again by the caller.
     */
    private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
    }

    /**
     * Opens the trip store, reads every record through getAll with the app object, and closes the
     * store before returning.
     */
    public static ArrayList<History> getHistoryList(Context context, TaxiApp myTaxiApp) {
        HistoryDb historyDb = new HistoryDb(context);
        historyDb.open();
        ArrayList<History> historyList = historyDb.getAll(myTaxiApp);
        historyDb.close();
        return historyList;
    }

    /**
     * Returns every saved-location row as (address, canned message, memo) in the order getAll
     * gives.
     */
    public static ArrayList<Triple<Address, String, String>> getHistoryLocationList(Context context) {
        HistoryLocationDb historyLocationDb = new HistoryLocationDb(context);
        historyLocationDb.open();
        ArrayList<Triple<Address, String, String>> historyLocationList = historyLocationDb.getAll();
        historyLocationDb.close();
        return historyLocationList;
    }

    /**
     * Ranks saved locations by how often their display text recurs, most frequent first. It then
     * moves the first ranked entry that is under 200 from the current position to the end. For
     * example, rows A, B, A with B nearby give counts {A:2, B:1}, then [A, B], and B stays last.
     */
    public static ArrayList<Triple<Address, String, String>> getHistoryLocationListByCount(Context context) {
        HistoryLocationDb historyLocationDb = new HistoryLocationDb(context);
        historyLocationDb.open();
        ArrayList<Triple<Address, String, String>> all = historyLocationDb.getAll();
        historyLocationDb.close();

        HashMap<Triple<Address, String, String>, Integer> counts = new HashMap<>();
        for (Triple<Address, String, String> triple : all) {
            // Matching uses the display string through a linear scan of the keys, not the map's
            // own hashing. The first triple seen for a display text becomes the key, and later
            // duplicates only raise its count.
            if (counts.size() == 0)
                counts.put(triple, 1);
            else {
                boolean isExist = false;
                Triple<Address, String, String> existTriple = null;
                for (Triple<Address, String, String> tripleExisted : counts.keySet()) {
                    if (tripleExisted.getFirst().getDisplay().equals(triple.getFirst().getDisplay())) {
                        isExist = true;
                        existTriple = tripleExisted;
                        break;
                    }
                }
                if (isExist)
                    counts.put(existTriple, counts.get(existTriple) + 1);
                else
                    counts.put(triple, 1);

            }
        }

        // The entries are copied to an array so they can be sorted. The comparator compares o2 to
        // o1 to sort in descending count order. Ties keep HashMap iteration order, which is not
        // defined.
        Object[] entries = counts.entrySet().toArray();

        Arrays.sort(entries, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                return ((Map.Entry<Triple<Address, String, String>, Integer>) o2).getValue()
                        .compareTo(((Map.Entry<Triple<Address, String, String>, Integer>) o1).getValue());
            }
        });

        ArrayList<Triple<Address, String, String>> arrayList = new ArrayList<>();
        for (Object e : entries) {
            arrayList.add(((Map.Entry<Triple<Address, String, String>, Integer>) e).getKey());
        }

        // Only one entry is moved. If there is no current position, nothing is moved and the
        // ranked order is returned as is.
        Triple<Address, String, String> removedTriple = null;
        ListIterator<Triple<Address, String, String>> listIterator = arrayList.listIterator();
        while (listIterator.hasNext()) {
            Triple<Address, String, String> tripleHis = listIterator.next();

            if (LocationUtil.getCurrentLatLng(context) != null) {
                if (LocationUtil.getDistance(LocationUtil.getCurrentLatLng(context), tripleHis.getFirst().getLocation()) < 200) {
                    listIterator.remove();
                    removedTriple = tripleHis;
                    break;
                }
            }
        }
        if (removedTriple != null)
            arrayList.add(removedTriple);

        return arrayList;
    }

    /**
     * Returns the first triple, in list order, whose location is under 50 from the current
     * position. Returns null when none qualifies or no current position is known. The list is not
     * modified.
     */
    public static Triple<Address, String, String> get50mCommonlyHistoryAddress(Context context, ArrayList<Triple<Address, String, String>> arrayList) {
        ListIterator<Triple<Address, String, String>> listIterator = arrayList.listIterator();
        while (listIterator.hasNext()) {
            Triple<Address, String, String> tripleHis = listIterator.next();

            if (LocationUtil.getCurrentLatLng(context) != null) {
                double distance = LocationUtil.getDistance(LocationUtil.getCurrentLatLng(context), tripleHis.getFirst().getLocation());
                if (distance < 50) {
                    return tripleHis;
                }
            }
        }
        return null;
    }

    /**
     * Mutates and returns the list passed in: the first entry under 200 from the current position
     * moves to the end. For example, [A, B, C] with B nearby becomes [A, C, B].
     */
    public static ArrayList<Triple<Address, String, String>> filter200mHistoryAddress(Context context, ArrayList<Triple<Address, String, String>> arrayList) {
        Triple<Address, String, String> removedTriple = null;
        ListIterator<Triple<Address, String, String>> listIterator = arrayList.listIterator();
        while (listIterator.hasNext()) {
            Triple<Address, String, String> tripleHis = listIterator.next();

            if (LocationUtil.getCurrentLatLng(context) != null) {
                if (LocationUtil.getDistance(LocationUtil.getCurrentLatLng(context), tripleHis.getFirst().getLocation()) < 200) {
                    listIterator.remove();
                    removedTriple = tripleHis;
                    break;
                }
            }
        }

        if (removedTriple != null)
            arrayList.add(removedTriple);

        return arrayList;
    }

    /**
     * Casts the application context to TaxiApp, so it throws ClassCastException if the application
     * is not a TaxiApp.
     */
    public static ArrayList<Triple<Address, String, String>> filterHistoryAddr(final Context context) {
        return filterHistoryAddr(context, (TaxiApp) context.getApplicationContext());
    }

    // 濾出30筆位址資訊
    public static ArrayList<Triple<Address, String, String>> filterHistoryAddr(final Context context, final TaxiApp myTaxiApp) {
        // The list collects unique addresses from every stored trip. Dedup compares getAddress. A
        // triple built from a trip's origin carries that trip's display canned message and memo,
        // and any other stop carries "". New entries are also saved to the location store.
        final ArrayList<Triple<Address, String, String>> tmpList = new ArrayList<>(30);
        for (final History history : getHistoryList(context, myTaxiApp)) {
            if (history.getPoint() == null)
                continue;

            ArrayList<Address> point = history.getPoint();
            for (int i = 0; i < point.size(); i++) {
                final Address address = point.get(i);
                final int finalI = i;
                // The null test comes first so the other checks cannot hit a null address. A
                // hidden address, blank display text, or a latitude or longitude of exactly zero
                // all exclude it.
                if (address == null
                        || !address.isVisible()
                        || address.getDisplay().length() == 0
                        || address.getLocation().latitude == 0d
                        || address.getLocation().longitude == 0d) {
                    continue;
                }

                // Leaves only this trip's stop loop. Later trips are still visited, but each one
                // breaks at its first valid stop once the list is full.
                if (tmpList.size() >= 30)
                    break;

                // An address with an empty country is geocoded asynchronously, with a loading
                // dialog shown until the callback runs. This method does not wait, so such an
                // address joins the already returned list only when the callback runs, and never
                // if the lookup returns null.
                if (address.getCountry().equals("")) {
                    JDialog.showLoading(context);
                    new Geocoding(myTaxiApp, new OnTaskCompleted<Address>() {
                        @Override
                        public void onTaskCompleted(Address remoteAddress) {
                            JDialog.cancelLoading();
                            if (remoteAddress == null)
                                return;
                            // Only country, district, street and postal code are copied onto the
                            // existing object. The trip's whole stop list is then rewritten in the
                            // trip store under its work id.
                            address.setCountry(remoteAddress.getCountry());
                            address.setDistrict(remoteAddress.getDistrict());
                            address.setStreet(remoteAddress.getStreet());
                            address.setPostalCode(remoteAddress.getPostalCode());
                            point.set(finalI, address);
                            HistoryDb historyDb = new HistoryDb(context);
                            historyDb.open();
                            historyDb.updatePoint(history.getWorkId(), point);
                            historyDb.close();

                            // The scan does not break on a match; it only records that one was
                            // found.
                            boolean isExist = false;
                            for (int i = 0; i < tmpList.size(); i++) {
                                if (tmpList.get(i).getFirst().getAddress().equals(address.getAddress())) {
                                    isExist = true;
                                }
                            }
                            if (!isExist) {
                                tmpList.add(new Triple<>(address, (finalI == 0 ? history.getDispCannedMsg() : ""),
                                        (finalI == 0 ? history.getDispMemo() : "")));
                                HistoryLocationDb historyLocationDb = new HistoryLocationDb(context);
                                historyLocationDb.open();
                                // Only addresses whose display text is longer than 8 characters
                                // are written to the location store. Shorter ones still enter the
                                // returned list.
                                if (address.getDisplay().length() > 8) {
                                    String strCannedMsg = (finalI == 0) ? history.getDispCannedMsg() : "";
                                    String strMemo = (finalI == 0) ? history.getDispMemo() : "";
                                    historyLocationDb.insert(address, strCannedMsg, strMemo);
                                }
                                historyLocationDb.close();
                            }
                        }
                    }, myTaxiApp.getMapApiSetting().getType()).executeOnExecutor(GEOCODING_EXECUTOR, address.getAddress());

                } else {
                    // Synchronous path for addresses that already have a country; dedup and
                    // storage follow the same rules as the callback.
                    boolean isExist = false;
                    for (int j = 0; j < tmpList.size(); j++) {
                        if (tmpList.get(j).getFirst().getAddress().equals(address.getAddress())) {
                            isExist = true;
                        }
                    }
                    if (!isExist) {
                        tmpList.add(new Triple<>(address, (i == 0 ? history.getDispCannedMsg() : ""),
                                (i == 0 ? history.getDispMemo() : "")));
                        HistoryLocationDb historyLocationDb = new HistoryLocationDb(context);
                        historyLocationDb.open();
                        if (address.getDisplay().length() > 8) {
                            String strCannedMsg = (i == 0) ? history.getDispCannedMsg() : "";
                            String strMemo = (i == 0) ? history.getDispMemo() : "";
                            historyLocationDb.insert(address, strCannedMsg, strMemo);
                        }
                        historyLocationDb.close();
                    }
                }
            }
        }
        return tmpList;
    }

    @NonNull
    public static ArrayList<Triple<Address, String, String>> filterHistoryLocationList(final Context context, final TaxiApp myTaxiApp) {
        // Unlike filterHistoryAddr, this reads the saved-location store, dedups by display text
        // rather than getAddress, and has no 30-entry cap; the 30 is only the initial capacity.
        final ArrayList<Triple<Address, String, String>> tmpList = new ArrayList<>(30);
        for (final Triple<Address, String, String> triple : getHistoryLocationList(context)) {
            if (triple.getFirst() == null)
                continue;

            final Address address = triple.getFirst();
            if (address == null
                    || !address.isVisible()
                    || address.getDisplay().length() == 0
                    || address.getLocation().latitude == 0d
                    || address.getLocation().longitude == 0d) {
                continue;
            }

            // Missing country data is geocoded in the background. The store row is updated through
            // updateByAddress, and the triple is added when the callback runs, after the list has
            // been returned.
            if (address.getCountry().equals("")) {
                JDialog.showLoading(context);
                new Geocoding(myTaxiApp, new OnTaskCompleted<Address>() {
                    @Override
                    public void onTaskCompleted(Address remoteAddress) {
                        JDialog.cancelLoading();
                        if (remoteAddress == null)
                            return;
                        address.setCountry(remoteAddress.getCountry());
                        address.setDistrict(remoteAddress.getDistrict());
                        address.setStreet(remoteAddress.getStreet());
                        address.setPostalCode(remoteAddress.getPostalCode());
                        HistoryLocationDb historyLocationDb = new HistoryLocationDb(context);
                        historyLocationDb.open();
                        // The store row is updated before the dedup check, so it is refreshed even
                        // when the triple is not added.
                        historyLocationDb.updateByAddress(address);
                        historyLocationDb.close();

                        boolean isExist = false;
                        for (int j = 0; j < tmpList.size(); j++) {
                            if (tmpList.get(j).getFirst().getDisplay().equals(address.getDisplay())) {
                                isExist = true;
                            }
                        }
                        if (!isExist) {
                            tmpList.add(new Triple<>(address, triple.getSecond(), triple.getThird()));
                        }
                    }
                }, myTaxiApp.getMapApiSetting().getType()).executeOnExecutor(GEOCODING_EXECUTOR, address.getAddress());
            } else {
                boolean isExist = false;
                for (int j = 0; j < tmpList.size(); j++) {
                    if (tmpList.get(j).getFirst().getDisplay().equals(address.getDisplay())) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    tmpList.add(new Triple<>(address, triple.getSecond(), triple.getThird()));
                }
            }
        }

        // Reverses store order, so [A, B, C] becomes [C, B, A]. Entries added later by geocoding
        // callbacks are appended after the reversal and so land at the end.
        Collections.reverse(tmpList);

        return tmpList;
    }

    /**
     * Other fields have no setters here; the flag for the blocked-driver state is fixed by the
     * constructors.
     */
    public void setSpecifyDrv(boolean value) {
        isSpecifyDrv = value;
    }

    public boolean isSpecifyDrv() {
        return isSpecifyDrv;
    }

    public boolean isBlackDriver() {
        return isBlackDriver;
    }

    public String getDate() {
        return date;
    }

    public String getRatingTypeId() {
        return ratingTypeId;
    }

    public String getRatingRecallId() {
        return ratingRecallId;
    }

    public String getNewComplaintLostComment() {
        return newComplaintLostComment;
    }

    public String getNewComplaintLostRecallId() {
        return newComplaintLostRecallId;
    }

    public String getNewComplaintDriverMode() {
        return newComplaintDriverMode;
    }

    public String getNewComplaintDriverComment() {
        return newComplaintDriverComment;
    }

    public String getNewComplaintDriverTypeId() {
        return newComplaintDriverTypeId;
    }

    public String getNewComplaintDriverRecallId() {
        return newComplaintDriverRecallId;
    }

    public int getNewComplaintCount() {
        return newComplaintCount;
    }

    public int getCallCarTips() {
        return callCarTips;
    }

    public boolean isHide() {
        return isHide;
    }

    public String getAfltid() {
        return afltid;
    }

    /**
     * Only the full loading constructor sets this; every other constructor leaves it false.
     */
    public boolean isConditionVertical() {
        return conditionVertical;
    }
}
