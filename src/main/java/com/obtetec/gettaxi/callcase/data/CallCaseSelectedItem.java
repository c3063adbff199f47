package com.obtetec.gettaxi.callcase.data;

/**
 * One choice offered by the courier server (a package category or a payment type): the text shown
 * and the value sent back when it is chosen.
 */
public class CallCaseSelectedItem {
    private final String title;
    private final String value;

    public CallCaseSelectedItem(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
