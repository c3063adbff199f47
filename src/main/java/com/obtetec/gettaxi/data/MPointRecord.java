/*
 * Holds one line of a member's point history, copied from a JSON object as text. Every field,
 * including the point counts, stays a String, and optString turns any missing key into "", so the
 * getters never return null.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;

import org.json.JSONObject;

public class MPointRecord implements Serializable {
    private String date;
    private String time;
    private String title;
    private String type;
    private String quota;
        private String oldPts;
        private String newPts;
    private String memo;
    private String cust_memo;

    public MPointRecord(){
        date = "";
        time = "";
        title = "";
        type = "";
        quota = "";
        oldPts = "";
        newPts = "";
        memo = "";
        cust_memo="";
    }
    public MPointRecord(JSONObject obj){
        this();
        date        = obj.optString("trans_dt");
        time        = obj.optString("trans_tm");
        title       = obj.optString("trans_title");
        type        = obj.optString("trans_type");
        // "trans_quota" is kept as a raw string with no numeric parsing, so a value like "50" is
        // returned exactly as "50".
        quota       = obj.optString("trans_quota");
        oldPts      = obj.optString("old_pts");
        newPts      = obj.optString("new_pts");
        memo        = obj.optString("trans_memo");
        cust_memo   = obj.optString("cust_memo");
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getQuota() {
        return quota;
    }

    /**
     * Returns the "cust_memo" value, which is kept apart from the "trans_memo" value held in memo.
     */
    public String getCustMemo() {        return cust_memo;    }
}
