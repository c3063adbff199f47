/*
 * Mutable record of a user-saved location: its address, description, name, group and coordinates,
 * with a creation time that can be formatted as text.
 */
package com.obtetec.gettaxi.data;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserLocItem {
    public String mType;
    public long _id;
    public String mGroup;
    public String mAddr;
    public String mAddrDesc;
    public String mName;
    public double lat;
    public double lng;
    public boolean mDeleted;
    public Date mCreated;

    public UserLocItem() {
    }

    /**
     * Same as the six-argument form with an empty group.
     */
    public UserLocItem(String addr, String addrDesc, String name, double lat2, double lng2) {
        this(addr, addrDesc, name, "", lat2, lng2);
    }

    /**
     * New items start with _id -1, not deleted, and stamped with the current time.
     */
    public UserLocItem(String addr, String addrDesc, String name, String group, double lat2, double lng2) {
        this.mGroup = group;
        this.mAddr = addr;
        this.mAddrDesc = addrDesc;
        this.mName = name;
        this.mCreated = new Date(System.currentTimeMillis());
        this.mDeleted = false;
        this._id = -1;
        this.lat = lat2;
        this.lng = lng2;
    }

    /**
     * Only group, address, description, name and creation time are carried over, and the Date
     * object is shared rather than copied; the other fields keep Java defaults.
     */
    public UserLocItem(UserLocItem dup) {
        this.mGroup = dup.mGroup;
        this.mAddr = dup.mAddr;
        this.mAddrDesc = dup.mAddrDesc;
        this.mName = dup.mName;
        this.mCreated = dup.mCreated;
    }

    public Date getCreated() {
        return this.mCreated;
    }

    /**
     * Formats day/month/two-digit year in the default locale and time zone; mCreated must be set,
     * which the no-argument constructor does not do.
     */
    public String getCreatedInString() {
        return new SimpleDateFormat("dd/MM/yy").format(this.mCreated);
    }

    public String toString() {
        return "(" + new SimpleDateFormat("dd/MM/yy").format(this.mCreated) + ") " + this.mAddr;
    }
}
