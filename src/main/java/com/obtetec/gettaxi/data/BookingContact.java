package com.obtetec.gettaxi.data;

import java.io.Serializable;

/**
 * The contact person of a booking: name and phone.
 */
public class BookingContact implements Serializable {
    private final String name;
    private final String phone;

    public BookingContact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
