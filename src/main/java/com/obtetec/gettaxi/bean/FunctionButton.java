package com.obtetec.gettaxi.bean;

import org.json.JSONObject;

/**
 * A server-defined button of the personal page: its label, icon and the action it runs
 * (action type as number text, and its target).
 */
public class FunctionButton {
    private final String name;
    private final String icon;
    private final String action;
    private final String target;

    public FunctionButton(JSONObject json) {
        name = json.optString("Name");
        icon = json.optString("Icon");
        action = json.optString("Action");
        target = json.optString("Target");
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getAction() {
        return action;
    }

    public String getTarget() {
        return target;
    }
}
