/*
 * Holds a ring response whose ring entry carries a single client_id string instead of a list, plus
 * a work id and a username. The three shortcuts return the ring's fields directly, or null when no
 * ring is set.
 */
package com.obtetec.gettaxi.chatting.item;

import java.io.Serializable;

public class ChatRingDrvItem implements Serializable {
    private String status = null;
    private RingItem ring = null;

    /**
     * All fields start null, so an unset value reads as null through both the getters and the
     * outer shortcuts.
     */
    protected class RingItem implements Serializable {
        private String work_id = null;
        private String username = null;
        private String client_id = null;

        public String get_work_id() {
            return work_id;
        }

        public String get_username() {
            return username;
        }

        public String get_client_id() {
            return client_id;
        }

        public void set_work_id(String work_id) {
            this.work_id = work_id;
        }

        public void set_username(String username) {
            this.username = username;
        }

        public void set_client_id(String client_id) {
            this.client_id = client_id;
        }
    }

    /**
     * Leaves status and ring null, so each shortcut returns null until set_ring is called.
     */
    public ChatRingDrvItem() {
        status = null;
        ring = null;
    }

    public ChatRingDrvItem(String status, RingItem ring) {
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
     * Reads the field directly, giving the same value as get_client_id; null comes back both when
     * the ring is absent and when client_id is null, so callers cannot tell these apart.
     */
    public String getUserClientId() {
        if (ring != null) {
            return ring.client_id; }
        return null;
    }

    public String getUserName() {
        if (ring != null) {
            return ring.get_username(); }
        return null;
    }
}
