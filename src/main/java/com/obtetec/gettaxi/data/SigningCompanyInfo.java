/*
 * Serializable, immutable record of one signing company: its id and name, and whether prepay and
 * carpool apply to it.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;

public class SigningCompanyInfo implements Serializable {
    private String id;
    private String name;
    private boolean prepay, carpool;

    public SigningCompanyInfo(String id, String name, boolean prepay, boolean carpool) {
        this.id = id;
        this.name = name;
        this.prepay = prepay;
        this.carpool = carpool;
    }

    public String getId() {
        return id;
    }

    public boolean isPrepay() {
        return prepay;
    }

    public String getName() {
        return name;
    }

    public boolean isCarpool() {
        return carpool;
    }
}
