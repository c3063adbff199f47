package com.obtetec.gettaxi.bean;

import java.io.Serializable;

/**
 * A welfare-committee voucher used as payment: its name (which also serves as its id), its logo
 * url and the dispatch condition it adds.
 */
public class Welfare implements Serializable {
    private final String name;
    private final String url;
    private String dispatchCond = "";

    public Welfare(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getId() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getDispatchCond() {
        return dispatchCond;
    }
}
