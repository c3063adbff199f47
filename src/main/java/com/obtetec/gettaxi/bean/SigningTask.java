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

    public SigningTask(JSONObject json) throws JSONException
    {
		id = json.getInt("taskId");
		name = json.getString("Name");
        quota = json.getInt("task_quota");
        // Only an exact "Y" counts as true; "y", "N" or anything else is false. The key must still
        // exist.
        accumQuota = "Y".equals(json.getString("accum_quota_flag"));
		coride = "Y".equals(json.getString("coride_flag"));
    }

    /**
     * Elements that fail to parse are logged and skipped, so the list can be shorter than the
     * array. Order is kept.
     */
    public static ArrayList<SigningTask> initByJsonArray(JSONArray jsonArr) throws JSONException
    {
        ArrayList<SigningTask> signingTaskList = new ArrayList<>(jsonArr.length());
        
        for (int i = 0; i < jsonArr.length(); i++)
        {
            try
            {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                SigningTask signingTask = new SigningTask(jsonObj);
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
}
