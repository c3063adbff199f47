/*
 * Serializable holder with get/set pairs for workId, cannedId, cannedName and an int cannedUse; it
 * has no logic of its own.
 */
package com.obtetec.gettaxi.bean;

import java.io.Serializable;

public class DriverCannedMsg implements Serializable {

    private String workId;
    private String cannedId;
    private String cannedName;
    private int cannedUse;

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getCannedId() {
        return cannedId;
    }

    public void setCannedId(String cannedId) {
        this.cannedId = cannedId;
    }

    public String getCannedName() {
        return cannedName;
    }

    public void setCannedName(String cannedName) {
        this.cannedName = cannedName;
    }

    public int getCannedUse() {
        return cannedUse;
    }

    public void setCannedUse(int cannedUse) {
        this.cannedUse = cannedUse;
    }
}
