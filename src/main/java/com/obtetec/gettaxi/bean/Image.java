package com.obtetec.gettaxi.bean;

import org.json.JSONObject;

/**
 * An image uploaded to the chat server: where it is served, its key and its target.
 */
public class Image {
    private final String url;
    private final String imageKey;
    private final String target;

    public Image(JSONObject json) {
        url = json.optString("url");
        imageKey = json.optString("image_key");
        target = json.optString("target");
    }

    public String getUrl() {
        return url;
    }

    public String getImageKey() {
        return imageKey;
    }

    public String getTarget() {
        return target;
    }
}
