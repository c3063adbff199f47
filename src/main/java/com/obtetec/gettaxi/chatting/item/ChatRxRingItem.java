/*
 * Holds a received ring's work id, client id and its dt and tm values, with get_ and set_
 * accessors. Whether the ring comes from an agent is derived from the client id on each call, not
 * stored.
 */
package com.obtetec.gettaxi.chatting.item;

import java.io.Serializable;

public class ChatRxRingItem implements Serializable {
    private String work_id;
    private String client_id;
    private String dt;
    private int tm;
    private boolean isAgent;

    public ChatRxRingItem(){
        work_id = null;
        client_id = null;
        dt = null;
        tm = 0;
    }
    public ChatRxRingItem(String _work_id, String _client_id, String _dt, int _tm ){
        work_id = _work_id;
        client_id = _client_id;
        dt = _dt;
        tm = _tm;
    }

    public String get_work_id() {
        return work_id;
    }

    public void set_work_id(String _work_id) {
        this.work_id = _work_id;
    }

    public String get_client_id() {
        return client_id;
    }

    public void set_client_id(String _client_id) {
        this.client_id = _client_id;
    }

    public String get_dt() {
        return dt;
    }

    public void set_dt(String _dt) {
        this.dt = _dt;
    }

    public int get_tm() {
        return tm;
    }

    public void set_tm(int _tm) {
        this.tm = _tm;
    }

    /**
     * True when client_id contains "agent" anywhere, as in "agent_12" or "x_agent". The empty
     * constructor leaves client_id null, so set it first.
     */
    public boolean isAgent() {
        return client_id.contains("agent");
    }
}
