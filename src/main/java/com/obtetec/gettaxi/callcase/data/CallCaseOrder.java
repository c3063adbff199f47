/*
 * Holds one delivery order parsed from a JSON reply: pickup and drop-off contact, address and
 * coordinates, plus case, payment, memo and cargo details. Each field is read with optString, so a
 * key the reply lacks yields an empty string rather than an exception, and every value,
 * coordinates included, stays a string. The account is not part of the order JSON; the caller
 * passes it in and it is stored with the order. Callers that list several orders can use the
 * indexed constructor to fill in a missing id.
 */
package com.obtetec.gettaxi.callcase.data;

import java.io.Serializable;

import org.json.JSONObject;

public class CallCaseOrder implements Serializable {
    /**
     * Fields start empty, so the no-argument constructor yields an order whose JSON-backed getters
     * all return empty strings.
     */
    private String id = "";
    private String workNumber = "";
    private String createDate = "";
    private String pickupContact = "";
    private String pickupPhone = "";
    private String pickupExtension = "";
    private String pickupCellphone = "";
    private String pickupCompany = "";
    private String pickupAddress = "";
    /**
     * Coordinates are kept as the raw text of the reply; code that needs numbers must parse them
     * and cope with an empty string when the key is absent.
     */
    private String pickupCoordinateLat = "";
    private String pickupCoordinateLong = "";
    private String deliverContact = "";
    private String deliverPhone = "";
    private String deliverExtension = "";
    private String deliverCellphone = "";
    private String deliverAddress = "";
    private String deliverCompany = "";
    private String deliverCoordinateLat = "";
    private String deliverCoordinateLong = "";
    private String casesCategoryName = "";
    private String caseNumber = "";
    private String paymentType = "";
    private String memo = "";
    private String cargoState = "";
    private String account = "";

    public CallCaseOrder() {}

    /**
     * The keys here are capitalised ("Id", "WorkNumber"), unlike the lower-case keys of the bill
     * and login replies, so a misspelt key silently gives an empty field.
     */
    public CallCaseOrder(JSONObject json, String account) {
        this();
        id = json.optString("Id");
        workNumber = json.optString("WorkNumber");
        createDate = json.optString("CreateDate");
        pickupContact = json.optString("PickupContact");
        pickupPhone = json.optString("PickupPhone");
        pickupExtension = json.optString("PickupExtension");
        pickupCellphone = json.optString("PickupCellphone");
        pickupCompany = json.optString("PickupCompany");
        pickupAddress = json.optString("PickupAddress");
        pickupCoordinateLat = json.optString("PickupCoordinateLat");
        pickupCoordinateLong = json.optString("PickupCoordinateLong");
        deliverContact = json.optString("DeliverContact");
        deliverPhone = json.optString("DeliverPhone");
        deliverExtension = json.optString("DeliverExtension");
        deliverCellphone = json.optString("DeliverCellphone");
        deliverAddress = json.optString("DeliverAddress");
        deliverCompany = json.optString("DeliverCompany");
        deliverCoordinateLat = json.optString("DeliverCoordinateLat");
        deliverCoordinateLong = json.optString("DeliverCoordinateLong");
        casesCategoryName = json.optString("CasesCategoryName");
        caseNumber = json.optString("CaseNumber");
        paymentType = json.optString("PaymentType");
        memo = json.optString("Memo");
        cargoState = json.optString("CargoState");
        // The account is stored as given, so a null account stays null, unlike the JSON-backed
        // fields.
        this.account = account;
    }

    /**
     * As above; index is the order's position in the reply and stands as its id when the reply
     * gives none, so addresses built from different orders keep different ids.
     */
    public CallCaseOrder(JSONObject json, String account, int index) {
        // The full parse runs first, so the check below sees the id read from "Id". For example,
        // an order with no "Id" at index 3 gets id "3", while one with "Id" "A7" keeps "A7".
        this(json, account);
        if (id.isEmpty()) {
            id = String.valueOf(index);
        }
    }

    public String getId() { return id; }

    public String getWorkNumber() { return workNumber; }

    public String getCreateDate() { return createDate; }

    public String getPickupContact() { return pickupContact; }

    public String getPickupPhone() { return pickupPhone; }

    public String getPickupExtension() { return pickupExtension; }

    public String getPickupCellphone() { return pickupCellphone; }

    public String getPickupCompany() { return pickupCompany; }

    public String getPickupAddress() { return pickupAddress; }

    public String getPickupCoordinateLat() { return pickupCoordinateLat; }

    public String getPickupCoordinateLong() { return pickupCoordinateLong; }

    public String getDeliverContact() { return deliverContact; }

    public String getDeliverPhone() { return deliverPhone; }

    public String getDeliverExtension() { return deliverExtension; }

    public String getDeliverCellphone() { return deliverCellphone; }

    public String getDeliverAddress() { return deliverAddress; }

    public String getDeliverCompany() { return deliverCompany; }

    public String getDeliverCoordinateLat() { return deliverCoordinateLat; }

    public String getDeliverCoordinateLong() { return deliverCoordinateLong; }

    public String getCasesCategoryName() { return casesCategoryName; }

    public String getCaseNumber() { return caseNumber; }

    public String getPaymentType() { return paymentType; }

    public String getMemo() { return memo; }

    public String getCargoState() { return cargoState; }

    public String getAccount() { return account; }

}
