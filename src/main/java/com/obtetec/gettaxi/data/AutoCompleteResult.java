/*
 * Represents one place suggestion from an autocomplete reply. Each is built either directly or
 * from a JSON item whose layout depends on the MapApiType: tmc items carry Display and PlaceInfo
 * objects, while here items carry an address object. initByJsonArray turns a whole reply array
 * into a list. isFromTMCApi records which layout filled the object.
 */
package com.obtetec.gettaxi.data;

import com.obtetec.util.CrashUtil;
import com.obtetec.util.MapApiType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoCompleteResult {

    /// 地點名稱
    private String name;
    private String desc;

    /// 完整的地點地址
    private String address;

    private String nextUrl;

    /// TMCAPI要回傳的資料
    private String placeId;
    private boolean isFromTMCApi;

    /// 在地語系的名稱、說明與地址，無則為空字串
    private String localeMajor = "", localeDesc = "", localeAddress = "";

    /// 資料庫查無此地點時的標記與提示
    private boolean dbNoData;
    private String dbNoDataHintText = "";

    /**
     * Sets desc and placeId to "" and marks the result as tmc, even though no JSON is read.
     */
    public AutoCompleteResult(String name, String nextUrl, String address){
        this.name = name;
        this.desc = "";
        this.address = address;
        this.placeId = "";
        this.nextUrl = nextUrl;
        this.isFromTMCApi = true;
    }

    public AutoCompleteResult(JSONObject addressResultJson, MapApiType type) throws JSONException {

        switch (type){
            case tmc:
                // getJSONObject and getString throw JSONException for a missing key, so a tmc item
                // without Display, PlaceInfo, Major, Minor, PlaceId or DetailNext fails as a
                // whole; only Desc and the locale fields are optional.
                JSONObject displayJson = addressResultJson.getJSONObject("Display");
                JSONObject placeInfoJson = addressResultJson.getJSONObject("PlaceInfo");
                this.name = displayJson.getString("Major");
                this.desc = displayJson.optString("Desc","");
                this.address = displayJson.getString("Minor");
                this.placeId = placeInfoJson.getString("PlaceId");
                this.nextUrl = placeInfoJson.getString("DetailNext");
                this.isFromTMCApi = true;
                this.localeMajor = displayJson.optString("LocaleMajor", "");
                this.localeDesc = displayJson.optString("LocaleDesc", "");
                this.localeAddress = displayJson.optString("LocaleMinor", "");
                break;
            case here:
                // An item without an address object makes the next line throw a
                // NullPointerException, which initByJsonArray catches like any other failure.
                JSONObject addressJson = addressResultJson.optJSONObject("address");
                String county = addressJson.optString("county");
                String district = addressJson.optString("district");

                // Joins the parts with no separators; county "A", district "B", street "C" and
                // number "1" give name "ABC1" and address "AB".
                this.name = county + district +addressJson.optString("street")+addressJson.optString("houseNumber");
                this.desc = "";
                this.address = county + district;
                this.placeId = addressJson.optString("locationId");
                this.nextUrl = "";
                this.isFromTMCApi = false;
                break;
            // Any other type leaves name, desc, address, placeId and nextUrl null, the locale
            // fields "" and isFromTMCApi false.
            default:
                break;
        }
    }

    /**
     * Items that fail to parse are logged through CrashUtil and skipped. The list can therefore be
     * shorter than the array, and the parsed items keep their array order.
     */
    public static ArrayList<AutoCompleteResult> initByJsonArray(JSONArray jsonArray, MapApiType type) {
        int size = jsonArray.length();
        ArrayList<AutoCompleteResult> autoCompleteResultList = new ArrayList<>(size+1);
        for(int i = 0 ; i < size ;i++){
            try {
                autoCompleteResultList.add(new AutoCompleteResult(jsonArray.getJSONObject(i),type));
            }catch (Exception ex){
                CrashUtil.logException(ex);
            }
        }
        return autoCompleteResultList;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getDesc() {
        return desc;
    }

    public String getNextUrl() {
        return nextUrl;
    }

    public boolean isFromTMCApi() {
        return isFromTMCApi;
    }

    /** The name, under the tmc reply's name for it. */
    public String getMajor() {
        return name;
    }

    public String getLocaleMajor() {
        return localeMajor;
    }

    public String getLocaleDesc() {
        return localeDesc;
    }

    public String getLocaleAddress() {
        return localeAddress;
    }

    /**
     * False unless setDbNoData has been called; no constructor sets it.
     */
    public boolean isDbNoData() {
        return dbNoData;
    }

    public void setDbNoData(boolean dbNoData) {
        this.dbNoData = dbNoData;
    }

    public void setDbNoDataHintText(String dbNoDataHintText) {
        this.dbNoDataHintText = dbNoDataHintText;
    }

    /**
     * Anything that displays this object through toString shows its address, which is null for an
     * unknown MapApiType.
     */
    @Override
    public String toString() {
        return address;
    }
}
