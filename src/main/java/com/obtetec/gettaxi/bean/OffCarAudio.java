package com.obtetec.gettaxi.bean;

import org.json.JSONObject;

/**
 * The get-off reminder audio of the pickup area: the url of the clip to play.
 */
public class OffCarAudio {
    private final String url;

    public OffCarAudio(JSONObject json) {
        url = json.optString("url");
    }

    public String getUrl() {
        return url;
    }
}
