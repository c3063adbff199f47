package com.obtetec.gettaxi.data;

import org.json.JSONObject;

/**
 * One message of a ride's complaint record: its type id, the chosen reply method ("0" none,
 * "1" phone, "2" e-mail), its title (the date) and its text.
 */
public class RatingRecord {
    private final String type;
    private final String recall;
    private final String title;
    private final String content;

    public RatingRecord(JSONObject json) {
        type = json.optString("type");
        recall = json.optString("recall");
        title = json.optString("title");
        content = json.optString("content");
    }

    public String getType() {
        return type;
    }

    public String getRecall() {
        return recall;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
