package com.obtetec.gettaxi.bean;

import android.content.Context;

import com.obtetec.gettaxi.R;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One advertisement: an image or video creative (format "image" or "video", optionally with a
 * second creative of the other kind), the action a tap runs, and how long it is shown.
 */
public class AdvertisementDatas implements Serializable {

    public String name = "";
    public String url = "";
    private String format = "image";
    private String secondUrl = "";
    private String secondFormat = "";
    private int actionType = 0;
    private String actionTarget = "";
    private int showSeconds = 0;
    private String title = "";
    private String description = "";

    public AdvertisementDatas() {
    }

    public AdvertisementDatas(JSONObject json) {
        name = json.optString("name");
        url = json.optString("url");
        format = json.optString("format", "image");
        secondUrl = json.optString("secondUrl");
        secondFormat = json.optString("secondFormat");
        actionType = json.optInt("actionType");
        actionTarget = json.optString("actionTarget");
        showSeconds = json.optInt("showSeconds");
        title = json.optString("title");
        description = json.optString("description");
    }

    private static AdvertisementDatas localImage(String name, String url, int showSeconds) {
        AdvertisementDatas ad = new AdvertisementDatas();
        ad.name = name;
        ad.url = url;
        ad.showSeconds = showSeconds;
        return ad;
    }

    /**
     * The app's own banner, shown on the map until the server's "have_car" ads arrive.
     */
    public static AdvertisementDatas DefaultHaveCarMap(Context context) {
        return localImage("defaultHaveCarMap",
                "android.resource://" + context.getPackageName() + "/" + R.drawable.banner_home, 5);
    }

    /**
     * The login guide: four picture pages and a blank last page whose arrival closes the guide.
     */
    public static ArrayList<AdvertisementDatas> LoginGuide(Context context) {
        int[] pages = {R.drawable.login_guide_1, R.drawable.login_guide_2, R.drawable.login_guide_3, R.drawable.login_guide_4};
        ArrayList<AdvertisementDatas> list = new ArrayList<>();
        for (int i = 0; i < pages.length; i++) {
            list.add(localImage("loginGuide" + (i + 1), "android.resource://" + context.getPackageName() + "/" + pages[i], 0));
        }
        list.add(localImage("loginGuideEnd", "", 0));
        return list;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getFormat() {
        return format;
    }

    public String getSecondUrl() {
        return secondUrl;
    }

    public String getSecondFormat() {
        return secondFormat;
    }

    public int getActionType() {
        return actionType;
    }

    public String getActionTarget() {
        return actionTarget;
    }

    public int getShowSeconds() {
        return showSeconds;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
