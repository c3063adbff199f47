/*
 * Holds a reply's work id and response text, set and read through its get_ and set_ accessors.
 */
package com.obtetec.gettaxi.chatting.item;

public class ChatAnsResult {

    public String wid; //工作流水號
    public String response; //工作狀態

    public String get_response() {
        return response;
    }

    public void set_response(String response) {
        this.response = response;
    }

    public String get_wid() {
        return wid;
    }

    public void set_wid(String wid) {
        this.wid = wid;
    }


}
