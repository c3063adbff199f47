/*
 * Immutable pair whose two final fields are set once by the constructor and returned unchanged by
 * the getters. Serializable, so instances can be written with Java serialization.
 */
package com.obtetec.gettaxi.bean;

import java.io.Serializable;

/**
 * One canned rating comment: its id and its text.
 */
public class CommentCannedMsg implements Serializable {
    private final String cannedId;
    private final String cannedTwoName;

    public CommentCannedMsg(String cannedId, String cannedTwoName) {
        this.cannedId = cannedId;
        this.cannedTwoName = cannedTwoName;
    }

    public String getCannedId() {
        return cannedId;
    }

    public String getCannedTwoName() {
        return cannedTwoName;
    }
}
