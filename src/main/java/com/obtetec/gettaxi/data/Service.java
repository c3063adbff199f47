/*
 * Holds one app service entry parsed from server JSON, plus a built-in taxi-call entry used as the
 * fallback. initByDict turns a JSON object of services into a list. When given null it reads the
 * copy cached in the "PickTeam" preferences. It saves the JSON it used back to that cache and
 * sorts the list through compareTo by each entry's sort value.
 */
package com.obtetec.gettaxi.data;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.Form;
import com.obtetec.gettaxi.bean.GpsRangeBean;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Service implements Comparable<Service>{
    public static final String TYPE_NONE = "1";
    public static final String TYPE_WEBVIEW = "2";
    public static final String TYPE_IN_APP = "3";
    public static final String TYPE_URL = "4";
    private String id;
    private String name;
    private String type;
    private String link;
    private boolean gps;
    private GpsRangeBean range;
    private ArrayList<Form> form;
    private String purpose;

    private int sort;


    public Service () {
        id = "taxi";
        name = "叫車";
        type = TYPE_NONE;
        link = "";
        gps = false;
        range = new GpsRangeBean(180.0, -180.0, 90.0, -90.0);
        form = Form.initByJsonArray(null);
        purpose = "";
        sort = 0;
    }

    /**
     * Needs serviceId, title, jump_type, gps and range, plus form when jump_type is TYPE_NONE; if
     * any is missing, a JSONException is thrown. purpose and sort fall back to "" and 0.
     */
    public Service (JSONObject j) throws JSONException {
        id = j.getString("serviceId");
        name = j.getString("title");
        type = j.getString("jump_type");
        // link comes from pageId for in-app pages and from url for webview or URL types. An
        // unknown type gets an empty link like TYPE_NONE, but an empty form below.
        switch (type) {
            case TYPE_IN_APP:
                link = j.optString("pageId", "");
                break;
            case TYPE_WEBVIEW:
            case TYPE_URL:
                link = j.optString("url", "");
                break;
            case TYPE_NONE:
            default:
                link = "";
                break;
        }
        // Only the exact string "1" turns gps on; "0", "true" or anything else leaves it off.
        gps = "1".equals(j.getString("gps"));
        JSONArray a = j.getJSONArray("range");
        range = new GpsRangeBean(a.getDouble(3), a.getDouble(2), a.getDouble(1), a.getDouble(0));
        if (type.equals(TYPE_NONE)) {
            form = Form.initByJsonArray(j.getJSONArray("form"));
        } else {
            form = new ArrayList<>();
        }
        purpose = j.optString("purpose");

        sort = j.optInt("sort");
    }

    /**
     * Each key's value is parsed on its own, so a malformed entry is logged and skipped without
     * losing the rest. The result is a single default Service if the cache is missing, unreadable
     * or empty, or if no entry parses.
     */
    public static ArrayList<Service> initByDict (JSONObject j) {
        if (j == null) {
            try {
                j = new JSONObject(TaxiApp.getAppContext().getSharedPreferences("PickTeam", 0).getString("service", null));
                if (j.length() <= 0){
                    return new ArrayList<>(Collections.singletonList(new Service()));
                }
            } catch (Exception e) {
                return new ArrayList<>(Collections.singletonList(new Service()));
            }
        }
        ArrayList<Service> arr = new ArrayList<>(j.length());
        Iterator<?> keys = j.keys();
        while(keys.hasNext()) {
            String key = (String)keys.next();
            try {
                arr.add(new Service(j.getJSONObject(key)));
            } catch (Exception e) {
                CrashUtil.logException(e);
            }
        }
        if(arr.size() == 0) {
            arr = new ArrayList<>(Collections.singletonList(new Service()));
        }

        // The raw JSON is cached even when no entry parsed, so a later null call rereads the same
        // data.
        TaxiApp.getAppContext().getSharedPreferences("PickTeam", 0).edit().
                putString("service", j.toString()).apply();

        Collections.sort(arr);

        return arr;
    }

    public String getId() {
        return id;
    }

    public void setName(String s) {
        name = s;
    }
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public boolean isGps() {
        return gps;
    }

    public GpsRangeBean getRange() {
        return range;
    }


    public ArrayList<Form> getForm() { return form;};

    public Form getForm(int index) {
        return form.get(index);
    };


    public String getPurpose() {
        return purpose;
    }

    @Override
    public int compareTo(Service o) {
        // Ascending by sort: with sorts 2 and 5, 2 - 5 = -3, so the sort-2 service comes first.
        return sort - o.sort;
    }
}
