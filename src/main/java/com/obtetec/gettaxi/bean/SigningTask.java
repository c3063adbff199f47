/*
 * Holds one signing task read from JSON: its id, name, quota and flags, plus aid, trip, car and
 * co-ride limits that are read only when the caller marks the payload as the new version.
 * initByJsonArray builds the list for a whole array. The fare code is not parsed here and is
 * attached afterwards through its setter.
 */
package com.obtetec.gettaxi.bean;

import com.obtetec.util.CrashUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SigningTask implements Serializable
{
	private int id;
	private String name;
    private int quota;
    private boolean coride;
    private boolean accumQuota;
    // New-version tasks also carry their aid, trip and co-ride limits; old ones keep these defaults.
    private String aidMode = "", aidPeriod = "", tripPeriod = "", carType = "", totalPeriod = "", fareCodeMode = "";
    private int aidMaxAmt = -1, aidPercent, aidDeductible, tripNo, shPaxQuote, shMaxPax;
    private boolean tripLimit, locLimit;
    private SigningFareCode signingFareCode;

    /**
     * taskId, Name, task_quota and both flag keys are required and throw JSONException when
     * absent. Every other key uses opt*, which falls back to an empty string, 0 or the given
     * default. A flag is true only for an exact "Y", so "y", "N" or a missing value all read as
     * false.
     */
    public SigningTask(boolean newVersion, JSONObject json) throws JSONException
    {
		id = json.getInt("taskId");
		name = json.getString("Name");
        quota = json.getInt("task_quota");
        accumQuota = "Y".equals(json.getString("accum_quota_flag"));
		coride = "Y".equals(json.getString("coride_flag"));
        // Read for both versions, unlike the block below. When absent it becomes an empty string,
        // which the getFareCodeMode comment counts as the typed-in case.
        fareCodeMode = json.optString("fare_code_mode");
        if (newVersion) {
            aidMode = json.optString("aid_mode");
            aidPeriod = json.optString("aid_period");
            // The -1 default is given explicitly because optInt would otherwise return 0, and 0
            // would read as a real cap instead of no limit.
            aidMaxAmt = json.optInt("aid_maxamt", -1);
            aidPercent = json.optInt("aid_percent");
            aidDeductible = json.optInt("aid_deductible");
            tripLimit = "Y".equals(json.optString("trip_limit"));
            tripNo = json.optInt("trip_no");
            tripPeriod = json.optString("trip_period");
            carType = json.optString("car_type");
            shPaxQuote = json.optInt("sh_pax_quote");
            shMaxPax = json.optInt("sh_max_pax");
            totalPeriod = json.optString("total_period");
            locLimit = "Y".equals(json.optString("loc_limit"));
        }
    }

    /**
     * Each element is parsed on its own. An element that is not an object or lacks a required key
     * is logged and skipped, so the result may be shorter than the array while keeping the order
     * of the elements that parsed.
     */
    public static ArrayList<SigningTask> initByJsonArray(boolean newVersion, JSONArray jsonArr) throws JSONException
    {
        ArrayList<SigningTask> signingTaskList = new ArrayList<>(jsonArr.length());
        
        for (int i = 0; i < jsonArr.length(); i++)
        {
            try
            {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                SigningTask signingTask = new SigningTask(newVersion, jsonObj);
                signingTaskList.add(signingTask);
            }
            catch (Exception e)
            {
                CrashUtil.logException(e);
            }
        }
        
        return signingTaskList;
    }

	public int getId()
    {
        return id;
    }

	public String getName()
    {
        return name;
    }

    public int getQuota()
    {
        return quota;
    }

    public boolean isAccumQuota()
    {
        return accumQuota;
    }

	public boolean isCoride()
	{
		return coride;
	}

    /**
     * These four aliases return the same fields as getId, getQuota, isAccumQuota and isCoride.
     */
    public int getTaskId() { return id; }
    public int getTaskQuota() { return quota; }
    public boolean isAccumQuotaFlag() { return accumQuota; }
    public boolean isCorideFlag() { return coride; }
    public String getAidMode() { return aidMode; }
    public String getAidPeriod() { return aidPeriod; }
    /** -1 means no limit. */
    public int getAidMaxAmt() { return aidMaxAmt; }
    public int getAidPercent() { return aidPercent; }
    public int getAidDeductible() { return aidDeductible; }
    public boolean isTripLimit() { return tripLimit; }
    public int getTripNo() { return tripNo; }
    public String getTripPeriod() { return tripPeriod; }
    public String getCarType() { return carType; }
    public int getShPaxQuote() { return shPaxQuote; }
    public int getShMaxPax() { return shMaxPax; }
    public String getTotalPeriod() { return totalPeriod; }
    public boolean isLocLimit() { return locLimit; }
    /** "list" picks the fare code from a list, "none" asks for none, anything else lets it be typed. */
    public String getFareCodeMode() { return fareCodeMode; }
    public SigningFareCode getSigningFareCode() { return signingFareCode; }
    public void setSigningFareCode(SigningFareCode signingFareCode) { this.signingFareCode = signingFareCode; }
}
