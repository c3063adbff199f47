/*
 * Holds a ring response: a status plus one ring entry with a work id, a username and a list of
 * client ids. getWorkId, getUserName and getUserClientId unwrap the ring and return null when it
 * is absent, so callers need not check it first.
 */
package com.obtetec.gettaxi.chatting.item;

import java.io.Serializable;
import java.util.ArrayList;

public class ChatRingAgentItem implements Serializable {

    private String status = null;
    private RingItem ring = null;

    /**
     * Unlike ChatRingDrvItem, this entry holds a list of client ids, which getUserClientId reduces
     * to a single value.
     */
    protected class RingItem implements Serializable {
        private String work_id = null;
        private String username = null;
        private ArrayList<String> client_id_list = null;

        public String get_work_id() {
            return work_id;
        }

        public String get_username() {
            return username;
        }

        public ArrayList<String> get_client_id_list() {
            return client_id_list;
        }

        public void set_work_id(String work_id) {
            this.work_id = work_id;
        }

        public void set_username(String username) {
            this.username = username;
        }

        public void set_client_id_list(ArrayList<String> client_id_list) {
            this.client_id_list = client_id_list;
        }
    }

    /**
     * Leaves status and ring null, so every shortcut returns null until set_ring is called.
     */
    public ChatRingAgentItem() {
        status = null;
        ring = null;
    }

    public ChatRingAgentItem(String status, RingItem ring) {
        this.status = status;
        this.ring = ring;
    }

    public String get_status() {
        return status;
    }

    public void set_status(String status) {
        this.status = status;
    }

    public RingItem get_ring() {
        return ring;
    }

    public void set_ring(RingItem ring) {
        this.ring = ring;
    }

    public String getWorkId() {
        if (ring != null) {
            return ring.get_work_id(); }
        return null;
    }

    /**
     * Only the first id is returned: ["c1","c2"] yields "c1". It returns null when the ring or its
     * list is missing or the list is empty.
     */
    public String getUserClientId() {
        if (ring != null) {
            ArrayList<String> client_id_list = ring.get_client_id_list();
            if ((client_id_list != null) && (client_id_list.size() > 0)) {
                return client_id_list.get(0);
            }
        }

        return null;
    }

    public String getUserName() {
        if (ring != null) {
            return ring.get_username();
        }

        return null;
    }
}
