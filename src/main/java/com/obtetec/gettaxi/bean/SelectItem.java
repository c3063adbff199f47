package com.obtetec.gettaxi.bean;

/**
 * One choice of a checkbox list: its id, its label and whether it can be picked.
 */
public class SelectItem {
    private final String id;
    private final String content;
    private final boolean enable;

    public SelectItem(String id, String content) {
        this(id, content, true);
    }

    public SelectItem(String id, String content, boolean enable) {
        this.id = id;
        this.content = content;
        this.enable = enable;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public boolean isEnable() {
        return enable;
    }
}
