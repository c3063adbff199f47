package com.obtetec.gettaxi.bean;

import java.io.Serializable;

/**
 * A fare offset (discount programme) chosen for a ride: its display name and its id.
 */
public class Offset implements Serializable {
    private final String name;
    private final String id;

    public Offset(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
