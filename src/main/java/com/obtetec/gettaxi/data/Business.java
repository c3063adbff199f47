/*
 * Describes one business type offered for booking: its title, a GPS range, fleet id, purpose text,
 * form fields and conditions. initByJsonArray builds the list from server JSON, or from the copy
 * it last saved in shared preferences. It always returns at least one entry, substituting the
 * built-in default when nothing parses.
 */
package com.obtetec.gettaxi.data;

import android.content.Context;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.Form;
import com.obtetec.gettaxi.bean.GpsRangeBean;
import com.obtetec.util.CrashUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Business implements Serializable {
    private String title;
    private GpsRangeBean range;

    /**
     * 是否只限GPS定位才可叫車
     */
    private boolean gps;
    private String bfleetId;
    /**
     * 接送目的
     */
    private String purpose;
    private ArrayList<Form> form;
    private ArrayList<Condition> condition;

    /**
     * This is the fallback that initByJsonArray returns when no entry parses. Its form and
     * conditions come from the null-argument initByJsonArray of Form and Condition.
     */
    public Business() {
        title = "\u8a08\u7a0b\u8eca";
        range = new GpsRangeBean(180, -180, 90, -90);
        gps = false;
        bfleetId = "pack-taxi";
        purpose = "178\u4e00\u8d77\u767c\uff0c\u5275\u4e58\u5ba2\u3001\u53f8\u6a5f\u96d9\u8d0f\uff0c\u5168\u570b\u90fd\u6709\u8eca";
        form = Form.initByJsonArray(null);
        condition = Condition.initByJsonArray(null);
    }

    /**
     * A new Condition is built from each original and the range is rebuilt, but the form list is
     * shared, so changing it through the copy changes the original's list too.
     */
    public Business(Business origin) {
        condition = new ArrayList<>(origin.condition.size());
        for (Condition c : origin.condition) {
            condition.add(new Condition(c));
        }
        title = origin.title;
        range = new GpsRangeBean(origin.range);
        gps = origin.gps;
        bfleetId = origin.bfleetId;
        purpose = origin.purpose;
        form = origin.form;
    }

    /**
     * Every key is required: getString, getJSONArray and getDouble throw JSONException when one is
     * missing or unusable, and initByJsonArray then skips the entry.
     */
    public Business(JSONObject json) throws JSONException {
        condition = Condition.initByJsonArray(json.getJSONArray("conditions"));
        title = json.getString("name");
        JSONArray jRange = json.getJSONArray("range");
        // The four range numbers are passed in reverse order: element 3 first, element 0 last.
        range = new GpsRangeBean(jRange.getDouble(3), jRange.getDouble(2), jRange.getDouble(1), jRange.getDouble(0));
        gps = "1".equals(json.getString("gps"));
        bfleetId = json.getString("bfleet_id");
        purpose = json.getString("purpose");
        form = Form.initByJsonArray(json.getJSONArray("form"));
    }

    public static ArrayList<Business> initByJsonArray(JSONArray arr) {
        ArrayList<Business> b;
        if (arr == null) {
            try {
                // With no array given, the last saved list is read back. A missing saved value
                // makes the JSONArray constructor fail; that failure, like any unparsable text, is
                // logged and replaced by the single default.
                arr = new JSONArray(TaxiApp.getAppContext()
                        .getSharedPreferences("PickTeam", Context.MODE_PRIVATE)
                        .getString("business", null));
                if (arr.length() <= 0) {
                    return new ArrayList<>(Collections.singletonList(new Business()));
                }
            } catch (Exception e) {
                CrashUtil.logException(e);
                return new ArrayList<>(Collections.singletonList(new Business()));
            }
        }
        int length = arr.length();
        b = new ArrayList<>(length);
        // A broken entry is logged with its text and skipped, so the others still load.
        for (int i = 0; i < length; i++) {
            try {
                b.add(new Business(arr.getJSONObject(i)));
            } catch (Exception e) {
                CrashUtil.logException(e, "business", arr.optString(i));
            }
        }
        if (b.size() == 0) {
            b.add(new Business());
        }
        b.trimToSize();

        // The array is saved even when it was just read from preferences, and it keeps entries
        // that failed to parse.
        TaxiApp.getAppContext()
                .getSharedPreferences("PickTeam", Context.MODE_PRIVATE)
                .edit().putString("business", arr.toString()).apply();
        return b;
    }

    /**
     * Copies everything except the conditions, which become an empty list.
     */
    public static Business copyWithoutCondition(Business origin) {
        Business b = new Business(origin);
        b.condition = new ArrayList<>();
        return b;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public GpsRangeBean getRange() {
        return range;
    }

    public boolean isGps() {
        return gps;
    }

    public String getBfleetId() {
        return bfleetId;
    }

    /**
     * The fleet of the business's first condition, the one its car list is asked for.
     */
    public String getFleetId() {
        // Needs a non-empty condition list; an empty one, such as copyWithoutCondition leaves,
        // makes get(0) throw IndexOutOfBoundsException.
        return condition.get(0).getFleetId();
    }

    public String getPurpose() {
        return purpose;
    }

    public ArrayList<Form> getForm() {
        return form;
    }

    public Form getForm(int pos) {
        return form.get(pos);
    }

    public ArrayList<Condition> getCondition() {
        return condition;
    }

    public Condition getCondition(int pos) {
        return condition.get(pos);
    }
}
