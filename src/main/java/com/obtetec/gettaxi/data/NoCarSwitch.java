package com.obtetec.gettaxi.data;

import org.json.JSONObject;

/**
 * One entry of the login reply's "nocar_switch" list, kept per busy flag by DispatchSettings.
 * Nothing reads its content yet.
 */
public class NoCarSwitch {
    public NoCarSwitch(JSONObject json) {
    }
}
