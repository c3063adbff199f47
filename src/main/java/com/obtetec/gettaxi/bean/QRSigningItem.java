/*
 * Reads one bill entry of the QR scan reply into fields that only the constructor sets and getters
 * expose, with no validation or conversion beyond taskId.
 */
package com.obtetec.gettaxi.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One signing bill offered by a scanned e-bill QR code: the bill, its company, the task and the
 * negotiated trip.
 */
public class QRSigningItem implements Serializable {
    private String ppId;
    private String ppeComId;
    private String ppeName;
    private int taskId;
    private String taskName;
    private String negoOnAddr;
    private String negoOFAddr;
    /**
     * The negotiated price stays text as sent and is never turned into a number.
     */
    private String negoPrice;

    /**
     * Every key is optional: a missing string gives "" and a missing taskId gives 0, so even an
     * empty JSON object builds an item.
     */
    public QRSigningItem(JSONObject json) {
        // The bill id is read from "ppe_id".
        ppId = json.optString("ppe_id");
        ppeComId = json.optString("ppe_comid");
        ppeName = json.optString("ppe_name");
        // optInt accepts a number or numeric text; anything else gives 0.
        taskId = json.optInt("taskId");
        taskName = json.optString("task_name");
        negoOnAddr = json.optString("nego_on_addr");
        negoOFAddr = json.optString("nego_of_addr");
        negoPrice = json.optString("nego_price");
    }

    public String getPpId() {
        return ppId;
    }

    public String getPpeComId() {
        return ppeComId;
    }

    public String getPpeName() {
        return ppeName;
    }

    public int getTaskId() {
        return taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getNegoOnAddr() {
        return negoOnAddr;
    }

    public String getNegoOFAddr() {
        return negoOFAddr;
    }

    public String getNegoPrice() {
        return negoPrice;
    }
}
