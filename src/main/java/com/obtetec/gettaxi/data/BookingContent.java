/*
 * Holds a titled message block parsed from JSON, optionally with one button that carries a label,
 * color, action and alert message. The nested classes are inner rather than static, so each button
 * refers to its enclosing content and each alert to its button, and Java serialization writes
 * those enclosing objects along with them.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingContent implements Serializable {

    public class BookingContentButton implements Serializable {

        public class Alert implements Serializable {

            private String message = "";

            public Alert() {
            }

            /**
             * A null object leaves the message empty instead of failing.
             */
            public Alert(JSONObject json) throws JSONException {
                this();
                if (json != null) {
                    message = json.optString("Message");
                }
            }

            public String getMessage() {
                return message;
            }

        }

        private String display = "";
        private String color = "";
        private String action = "";
        private Alert m_Alert = null;

        public BookingContentButton() {
        }

        public BookingContentButton(JSONObject json) throws JSONException {
            this();
            if (json != null) {
                display = json.optString("Display");
                color = json.optString("Color");
                action = json.optString("Action");
                // An Alert is created whenever the button JSON exists, even without an Alert key,
                // in which case its message is empty; getAlert returns null only for a button
                // built with the no-arg constructor.
                m_Alert = new Alert(json.optJSONObject("Alert"));
            }
        }

        public String getDisplay() {
            return display;
        }

        public String getColor() {
            return color;
        }

        public String getAction() {
            return action;
        }

        public Alert getAlert() {
            return m_Alert;
        }

    }

    private String title = "";
    private String content = "";
    private String color = "";
    private String memo = "";
    /**
     * Null when the JSON has no Button object, and after the no-arg constructor.
     */
    private BookingContentButton m_BookingContentButton;

    public BookingContent() {
    }

    public BookingContent(JSONObject json) throws JSONException {
        this();
        // The object itself must be non-null; each missing key gives an empty string.
        title = json.optString("Title");
        content = json.optString("Content");
        color = json.optString("Color");
        memo = json.optString("Memo");

        if (json.optJSONObject("Button") != null) {
            m_BookingContentButton = new BookingContentButton(json.optJSONObject("Button"));
        }
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getColor() {
        return color;
    }

    public String getMemo() {
        return memo;
    }

    public BookingContentButton getBookingContentButton() {
        return m_BookingContentButton;
    }

}
