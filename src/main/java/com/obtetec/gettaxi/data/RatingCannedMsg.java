/*
 * Turns one rating entry from a JSON reply into its rate and a list of canned comment messages,
 * each built from an item's Id and Type.
 */
package com.obtetec.gettaxi.data;

import com.obtetec.gettaxi.bean.CommentCannedMsg;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingCannedMsg
{
    private ArrayList<CommentCannedMsg> cannedMsgList;
    private int rate;

    private RatingCannedMsg()
    {
        cannedMsgList = new ArrayList<>();
        rate = 0;
    }

    public RatingCannedMsg(JSONObject jsonObject) throws JSONException
    {
        this();

        // get rating
        rate = jsonObject.optInt("Rate");

        // get canned message
        JSONArray typeList = jsonObject.optJSONArray("TypeList");
        // The null check in the loop condition makes a missing TypeList yield an empty list; an
        // item that is not an object throws JSONException.
        for (int i = 0; typeList != null && i < typeList.length(); i++) {

            // A missing Id gives optInt's 0, so the icon type becomes "0"; a missing Type gives
            // "".
            String iconType = String.valueOf(typeList.getJSONObject(i).optInt("Id"));
            String message = typeList.getJSONObject(i).optString("Type");
            cannedMsgList.add(new CommentCannedMsg(iconType, message));
        }
    }

    public int getRate() {
        return rate;
    }

    public ArrayList<CommentCannedMsg> getCannedMsgList() {
        return cannedMsgList;
    }
}
