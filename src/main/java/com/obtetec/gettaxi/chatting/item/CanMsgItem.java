/*
 * Gson target for the canned-message response: a dataList of entries, each with a cannedId and a
 * cannedName, which getMsgList flattens into just the names.
 */
package com.obtetec.gettaxi.chatting.item;

import java.io.Serializable;
import java.util.ArrayList;

public class CanMsgItem implements Serializable {
    private ArrayList<MsgItem> dataList;

    protected class MsgItem implements Serializable {
        String cannedId;
        String cannedName;

        public String get_cannedId() {
            return cannedId;
        }

        public void set_cannedId(String cannedId) {
            this.cannedId = cannedId;
        }

        public String get_cannedName() {
            return cannedName;
        }

        public void set_cannedName(String cannedName) {
            this.cannedName = cannedName;
        }
    }

    public ArrayList<MsgItem> get_dataList() {
        return dataList;
    }

    public void set_dataList(ArrayList<MsgItem> dataList) {
        this.dataList = dataList;
    }

    /**
     * Builds a new list of cannedName values in order, skipping null names; entries "A", null, "B"
     * yield ["A","B"]. An absent dataList returns null, while an empty one returns an empty list.
     */
    public ArrayList<String> getMsgList() {
        if (dataList != null) {
            ArrayList<String> result = new ArrayList<>();
            for (MsgItem item : dataList) {
                String msg = item.cannedName;
                if (msg != null) {
                    result.add(msg);
                }
            }

            return result;
        }
        return null;
    }
}
