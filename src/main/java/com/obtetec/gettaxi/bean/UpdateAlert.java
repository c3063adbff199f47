/*
 * Parses an app-update prompt from JSON into its text and an ordered list of buttons, each an
 * immutable label and target pair. The list is filled once in the constructor, and the getter
 * hands out that same list rather than a copy.
 */
package com.obtetec.gettaxi.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An app-update prompt: its text and its buttons, each a label and the link it opens (an empty
 * link just closes the prompt).
 */
public class UpdateAlert {
    private final String content;
    private final ArrayList<AlertButtonList> alertButtonList = new ArrayList<>();

    public UpdateAlert(JSONObject json) {
        content = json.optString("content");
        JSONArray buttons = json.optJSONArray("alertButtonList");
        // A missing "alertButtonList" leaves the button list empty.
        if (buttons != null) {
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject button = buttons.optJSONObject(i);
                // Entries that are not objects are skipped, so list indexes can differ from JSON
                // indexes: [obj, 5, obj] gives two buttons at 0 and 1.
                if (button != null) {
                    alertButtonList.add(new AlertButtonList(button.optString("text"), button.optString("target")));
                }
            }
        }
    }

    public String getContent() {
        return content;
    }

    public ArrayList<AlertButtonList> getAlertButtonList() {
        return alertButtonList;
    }

    public static class AlertButtonList {
        private final String text;
        private final String target;

        public AlertButtonList(String text, String target) {
            this.text = text;
            this.target = target;
        }

        public String getText() {
            return text;
        }

        public String getTarget() {
            return target;
        }
    }
}
