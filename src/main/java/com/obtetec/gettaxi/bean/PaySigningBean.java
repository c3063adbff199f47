/*
 * Holds one company-signing payment profile parsed from a JSON object: company and account
 * identity, free-text fields the rider fills in, display messages, Y/N switches and a rider-quota
 * list. The JSON constructor reads every field once, maps fullwidth backslash, vertical bar and
 * slash back to ASCII in the free-text fields, and builds the task list through SigningTask.
 * Setters later overwrite the rider's entries, mainly through setSigning. Java serialization
 * carries the transient quota map through writeObject and readObject, and toString emits a partial
 * JSON form of the profile.
 */
package com.obtetec.gettaxi.bean;

import android.util.SparseArray;

import com.obtetec.util.CrashUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaySigningBean implements Serializable {

    public static final String MODE_MPOINT	   = "0";

    public static final String MODE_NORMAL     = "1";

    public static final String MODE_PREPAY     = "2";
    
    public static final String MODE_CREDITPAY  = "3";
    
    public static final String MODE_REIMBURSE  = "4";
    
    public static final String MODE_DISCOUNT   = "5";
    
    private String cond;
    
    private boolean taskMode;
    
    private ArrayList<SigningTask> task;
    
    private String emCodeTitle; 
    
    /**
     * Not read from JSON; it stays null until setSigningTask is called.
     */
    private SigningTask signingTask;
    
    private String companyId, companyName, signingNo, department;
    private String ppeTel, projectId, memo, reason;
    private String dynamic_flag;
    private String dynamic_flag_flag;
    private String cond_flag;
    
    private boolean returnRiderInfo; // 是否回填呼叫人身分

    private boolean nego, isQRPaper;
    private boolean isListSelected;
    
    private boolean newVersion;
    
    private String helpMsg;
    private String emCode;
    private String memName, memIdNotTel;
    private boolean rideTime;
    private String rideTimeMsg, noCorideMsg1, noCorideMsg2, carpoolHelpMsg;
    private boolean carpool;
    /**
     * Transient because SparseArray is not Serializable, so writeObject and readObject write it by
     * hand. It is null when the JSON has no quota entries, so callers of getQuota must check for
     * null.
     */
    public transient SparseArray<String> quota;

    private boolean memoFlag;
    
    private String mode;
    private String discountPercent;
    
    private String appTask;
    private String appEntry;
    private String appCostid;
    
    private int lmtgrp;
    
    private boolean isMemNameRequired;
    private boolean isEmCodeRequired;
    private boolean isAppCostidRequired;
    private boolean isShowRemark;
    private boolean isAddrMust;

    /**
     * Parses the text and delegates, so malformed JSON throws JSONException before any field is
     * set.
     */
    public PaySigningBean(String data) throws JSONException {
        this(new JSONObject(data));
    }

    /**
     * Only the task array is required: getJSONArray throws JSONException when it is absent. Each
     * quota entry must also have RiderQuota and s_txt. Other missing keys fall back to empty text,
     * false or 0.
     */
    public PaySigningBean(JSONObject master) throws JSONException {
        companyId = master.optString("ppe_comid");
        // Must run before the task list is built, because initByJsonArray receives newVersion.
        // Only the exact text "1" counts as the new version.
        newVersion = "1".equals(master.optString("ver"));
        ppeTel = master.optString("ppe_tel");
        signingNo = master.optString("ppe_id");
        companyName = master.optString("cname");
        // A missing depno gives empty text. The three replace calls map fullwidth backslash,
        // vertical bar and slash to their ASCII forms, so a fullwidth slash between A and B
        // becomes "A/B".
        department = master.optString("depno", "").replace("\uff3c", "\\").replace("\uff5c", "|").replace("\uff0f", "/");
        // Only "1" is true, and a missing nego defaults to "0", which is false.
        nego = "1".equals(master.optString("nego","0"));
        dynamic_flag = master.optString("dynamic_flag","");
        dynamic_flag_flag = master.optString("dynamic_flag_flag","");
        cond = master.optString("cond","");
        cond_flag = master.optString("cond_flag","");
        // matches needs the whole string to be a single y, Y or ?. A missing key defaults to "Y"
        // and gives true, while "N" or "YES" gives false.
        rideTime = master.optString("is_ridetm","Y").matches("[yY?]");
        // The value is upper-cased first, so "y" and "Y" both enable carpool. A missing key gives
        // empty text and false.
        carpool = "Y".equals(master.optString("task_coride_flag").toUpperCase());
        helpMsg = master.optString("com_help_msg");
        rideTimeMsg = master.optString("no_ridetm_msg", "");
        mode = master.optString("bill_type");
        carpoolHelpMsg = master.optString("coride_help_msg2");
        noCorideMsg1 = master.optString("no_coride_msg1", "");
        noCorideMsg2 = master.optString("no_coride_msg2", "");
        discountPercent = master.optString("discount_percent");
        memIdNotTel = master.optString("memIdNotTel");
        appTask = master.optString("app_task");
        appCostid = master.optString("app_costid");
        appEntry = master.optString("app_entry");

        //团行

        task = SigningTask.initByJsonArray(newVersion, master.getJSONArray("task"));


        // Reads the same task_coride_flag key as carpool but without upper-casing, so a lowercase
        // "y" sets carpool but leaves taskMode false.
        taskMode = "Y".equals(master.optString("task_coride_flag"));
        // The same fullwidth-to-ASCII mapping as depno is applied to project_id, memo and reason.
        projectId = master.optString("project_id", "").replace("\uff3c","\\").replace("\uff5c","|").replace("\uff0f","/");
        // Only the exact text "Y" sets the flag, and so does each of the flags read the same way
        // below.
        memoFlag = "Y".equals(master.optString("memo_flag"));
        memo = master.optString("memo", "").replace("\uff3c", "\\").replace("\uff5c", "|").replace("\uff0f", "/");
        reason = master.optString("reason", "").replace("\uff3c", "\\").replace("\uff5c", "|").replace("\uff0f", "/");
        // Upper-cased like carpool, so "y" also counts.
        returnRiderInfo = "Y".equals(master.optString("rider_info_flag").toUpperCase());

        // 呼叫人信息
        JSONArray quotaArray = master.optJSONArray("quota");
        // quota stays null when the array is missing or empty; it is never created as an empty map
        // here.
        if (quotaArray != null && quotaArray.length() > 0) {
            quota = new SparseArray<>(quotaArray.length());
            for (int i = 0; i < quotaArray.length(); i ++) {
                JSONObject quotaObj = quotaArray.getJSONObject(i);
                // Keyed by RiderQuota, with s_txt as the label. append is cheapest when keys
                // arrive in rising order, and a repeated key keeps the last label.
                quota.append(quotaObj.getInt("RiderQuota"),
                        quotaObj.getString("s_txt"));
            }
        }
        // A missing or non-numeric lmtgrp gives 0.
        lmtgrp = master.optInt("lmtgrp");

        this.isQRPaper = "Y".equals(master.optString("is_QR_paper_ppe"));

        // replace removes every "null" substring, not just a whole "null" value, so "anullb"
        // becomes "ab". emCode is treated the same way.
        this.memName = master.optString("mem_name", "").replace("null", "");
        this.isMemNameRequired = "Y".equals(master.optString("mem_name_required"));
        this.emCodeTitle = master.optString("em_code_title", "");
        this.emCode = master.optString("em_code", "").replace("null", "");
        this.isEmCodeRequired = "Y".equals(master.optString("em_code_required"));
        this.isAppCostidRequired = "Y".equals(master.optString("app_costid_required"));
        this.isShowRemark = "Y".equals(master.optString("show_remark"));
        // Unlike the Y-based flags, addr_must is true only for "1".
        this.isAddrMust = "1".equals(master.optString("addr_must"));
    }

    public String getCompanyId() {
        return companyId;
    }
    
    public String getCompanyName() {
        return companyName;
    }

    public void setSigningNo(String signingNo) {
        this.signingNo = signingNo;
    }

    public String getSigningNo() {
        return signingNo;
    }
    
    public String getDepartment() {
        return department;
    }

    public boolean isNego() {
        return nego;
    }

    public String getHelpMsg() {
        // Maps the literal text "null" to empty. Any other text, including empty text, is returned
        // as is.
        return helpMsg.equals("null") ? "" : helpMsg;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getReason() {
        return reason;
    }

    public void setMemo(String m) {
        memo = m;
    }

    public String getMemo() {
        return memo;
    }

    public boolean isMemoFlag() {
        return memoFlag;
    }
    
    public String getDynamic_flag() {
        return dynamic_flag;
    }
    public String getDynamic_flag_flag() {
        return dynamic_flag_flag;
    }
    public String getCond() {
        return cond;
    }
    public String getCond_flag() {
        return cond_flag;
    }

    public boolean isRideTime() {
        return rideTime;
    }

    public String getRideTimeMsg() {
        return rideTimeMsg;
    }

    public void setCarpool(boolean bool) {
        carpool = bool;
    }

    public boolean isCarpool() {
        return carpool;
    }

    /**
     * Returns the field itself, so changes made through it also appear in toString and
     * serialization.
     */
    public SparseArray<String> getQuota() {
        return quota;
    }
    
    public String getMode() {
    	return mode;
    }
    
    public String getDiscountPercent() {
        return discountPercent;
    }

    public boolean isReturnRiderInfo() {
        return returnRiderInfo;
    }

    /**
     * Replaces seven rider-entered values in one call. They are stored as given, without the
     * fullwidth mapping the constructor applies.
     */
    public void setSigning(String depNo, String projectNo, String memo, String reason, boolean isListSelected, String memName, String emCode) {
        this.department = depNo;
        this.projectId = projectNo;
        this.memo = memo;
        this.reason = reason;
        this.isListSelected = isListSelected;
        this.memName = memName;
        this.emCode = emCode;
    }

    public String getCarpoolHelpMsg() {
        return carpoolHelpMsg;
    }
    
    public boolean isTaskMode() {
    	return taskMode;
    }
    
    public ArrayList<SigningTask> getTask() {
    	return task;
    }
    
    public SigningTask getTask(int index) {
    	// Throws IndexOutOfBoundsException for an index outside the task list.
    	return task.get(index);
    }

    public void setSigningTask(SigningTask signingTask) {
        this.signingTask = signingTask;
    }

    public SigningTask getSigningTask() {
        return signingTask;
    }

    public String getNoCorideMsg1() {
        return noCorideMsg1;
    }

    public String getNoCorideMsg2() {
        return noCorideMsg2;
    }
    
    public int getLmtgrp() {
    	return lmtgrp;
    }
    
    /**
     * Changes only the flag. The task list, already built with the construction-time newVersion,
     * is not rebuilt.
     */
    public void setIsNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }
    
    public boolean isNewVersion() {
        return newVersion;	
    }

    public String getPpeTel() {
        return ppeTel;
    }

    public String getAppTask() {
        return appTask;
    }

    public String getMemIdNotTel() {
        return memIdNotTel;
    }

    public String getAppEntry() {
        return appEntry;
    }

    public String getAppCostid() {
        return appCostid;
    }

    public boolean isListSelected() {
        return isListSelected;
    }

    public boolean isQRPaper() {
        return isQRPaper;
    }

    public String getMemName() {
        return memName;
    }

    public boolean isMemNameRequired() {
        return isMemNameRequired;
    }

    public String getEmCodeTitle() {
        return emCodeTitle;
    }

    public String getEmCode() {
        return emCode;
    }

    public boolean isEmCodeRequired() {
        return isEmCodeRequired;
    }

    public boolean isAppCostidRequired() {
        return isAppCostidRequired;
    }

    public boolean isShowRemark() {
        return isShowRemark;
    }

    /**
     * 判斷商務之上車地址是否需必填
     */
    public boolean isAddrMust() {
        return isAddrMust;
    }

    /**
     * Serializable 物件無法直接序列化值有未知長度的集合，故透過重寫 writeObject 方法來序列化。
     * 優先去寫 quota
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Default fields must be written first because readObject reads them first. After them
        // comes a size, then key/value pairs, with -1 marking a null map. For example, {1:"A",
        // 3:"B"} writes 2, 1, "A", 3, "B".
        out.defaultWriteObject();
        // 優先去寫 quota
        if (quota != null) {
          out.writeInt(quota.size());
          for (int i = 0; i < quota.size(); ++i) {
            out.writeInt(quota.keyAt(i));
            out.writeObject(quota.valueAt(i));
          }
        } else {
          out.writeInt(-1);        }
    }
    /**
     * 反序列化用原方法來取出 quota
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reads in the same order writeObject wrote. A size of -1 leaves quota null, while 0 gives
        // an empty map.
        int size = in.readInt();
        if (size >= 0) {
            quota = new SparseArray<>(size);
            for (int i = 0; i < size; ++i) {
                quota.append(in.readInt(), (String)in.readObject());
            }
        }
    }

    @Override
    public String toString()
    {
        // Builds only a subset of the fields; task, mode, memName and others are left out. carpool
        // goes under coride_flag rather than task_coride_flag. Because there is no task array,
        // passing this output to the String constructor throws JSONException.
        JSONObject master = new JSONObject();

        try
        {
            master.put("ppe_comid", companyId);
            master.put("cname", companyName);
            master.put("ppe_id", signingNo);
            master.put("depno", department);
            // Booleans go out as "Y"/"N", and nego as "1"/"0", matching the values the constructor
            // tests for.
            master.put("nego", nego ? "1" : "0");
            master.put("com_help_msg", helpMsg);
            master.put("project_id", projectId);
            master.put("memo", memo);
            master.put("reason", reason);
            master.put("dynamic_flag", dynamic_flag);
            master.put("dynamic_flag_flag", dynamic_flag_flag);
            master.put("cond", cond);
            master.put("cond_flag", cond_flag);

            master.put("is_ridetm", rideTime ? "Y" : "N");
            master.put("no_ridetm_msg", rideTimeMsg);

            //团行
            master.put("coride_flag", carpool ? "Y" : "N");
            master.put("coride_help_msg2", carpoolHelpMsg);

            //呼叫人选项
            master.put("rider_info_flag", returnRiderInfo ? "Y" : "N");

            JSONArray quotaArray = new JSONArray();
            if (quota != null)
            {
                for (int i = 0; i < quota.size(); i++)
                {
                    JSONObject quotaObj = new JSONObject();
                    quotaObj.put("RiderQuota", quota.keyAt(i));
                    quotaObj.put("s_txt", quota.valueAt(i));
                    quotaArray.put(quotaObj);
                }
                // The quota key is added only when quota is non-null.
                master.put("quota", quotaArray);
            }
        }
        catch(Exception e)
        {
            // Any failure is logged, and the JSON built so far is still returned.
            CrashUtil.logException(e);
        }
        return master.toString();
    }
}
