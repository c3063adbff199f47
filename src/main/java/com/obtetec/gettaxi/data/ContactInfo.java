/*
 * Holds one contact entry as four public strings (id, name, info, description) set by the
 * constructor.
 */
package com.obtetec.gettaxi.data;

public class ContactInfo {
    public String mId;
    public String mName;
    public String mInfo;
    public String mDescription;

    public ContactInfo(String id, String name, String info, String description) {
        mId = id;
        mName = name;
        mInfo = info;
        mDescription = description;
    }
}
