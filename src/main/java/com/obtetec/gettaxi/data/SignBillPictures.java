/*
 * Reads a sign-bill picture response: its status, its status text and the image paths listed under
 * PictureList.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignBillPictures implements Serializable {
    private String status;
    private String statusString;
    private ArrayList<String> imgUrlList;

    public SignBillPictures(JSONObject j) {
        status = j.optString("Status");
        statusString = j.optString("StatusString");
        status = j.optString("Status");
        JSONArray a = j.optJSONArray("PictureList");
        // The list is created only when PictureList has at least one item, so getImgUrlList
        // returns null rather than an empty list otherwise.
        if (a != null && a.length() > 0) {
            imgUrlList = new ArrayList<>();
            for (int i = 0; i < a.length(); ++i) {
                imgUrlList.add(a.optJSONObject(i).optString("ImgPath"));
            }
        }
    }

    public String getStatus() {
        return status;
    }

    public String getStatusString() {
        return statusString;
    }

    public ArrayList<String> getImgUrlList() {
        return imgUrlList;
    }
}
