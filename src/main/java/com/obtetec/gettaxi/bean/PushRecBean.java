/*
 * Holds one received push notification: title, message, up to three named links, publish and
 * receive times, a read flag, and page, parameter and amount values. Both constructors take the
 * same values in the same order. The shorter one omits isReaded and always starts the record as
 * unread. Setters cover the text, date and link fields, while the read flag, pageId, para, amt and
 * saveTime can be set only at construction.
 */
package com.obtetec.gettaxi.bean;

import java.io.Serializable;

public class PushRecBean implements Serializable {

    private String title;
    private String notifyId;
    private String date; //發布時間
    private String saveTime; //收到時間
    private String msg;
    //    三個key的name
    private String k1name;
    private String k2name;
    private String k3name;
    //    三個key的url
    private String k1url;
    private String k2url;
    private String k3url;
    private boolean readed; //是否已讀
    private String pageId;
    private String para;
    private String amt;

    /**
     * The three key pairs are passed interleaved, name then url, from k1 to k3. A swapped argument
     * stores a url as a label without any error. All values are stored as given, with no check or
     * default, so any may be null.
     */
    public PushRecBean(String id, String t, String m, String k1n, String k1u, String k2n, String k2u, String k3n, String k3u, String date, boolean isReaded, String pageId, String para, String amt, String saveTime) {
        this.notifyId = id;
        this.title = t;
        this.msg = m;
        this.k1name = k1n;
        this.k1url = k1u;
        this.k2name = k2n;
        this.k2url = k2u;
        this.k3name = k3n;
        this.k3url = k3u;
        this.date = date;
        this.readed = isReaded;
        this.pageId = pageId;
        this.para = para;
        this.amt = amt;
        this.saveTime = saveTime;
    }

    /**
     * Identical to the full constructor except that readed is fixed to false.
     */
    public PushRecBean(String id, String t, String m, String k1n, String k1u, String k2n, String k2u, String k3n, String k3u, String date, String pageId, String para, String amt, String saveTime) {
        this.notifyId = id;
        this.title = t;
        this.msg = m;
        this.k1name = k1n;
        this.k1url = k1u;
        this.k2name = k2n;
        this.k2url = k2u;
        this.k3name = k3n;
        this.k3url = k3u;
        this.date = date;
        this.readed = false;
        this.pageId = pageId;
        this.para = para;
        this.amt = amt;
        this.saveTime = saveTime;
    }

    public String getK1url() {
        return k1url;
    }

    public void setK1url(String k1url) {
        this.k1url = k1url;
    }

    public String getK2url() {
        return k2url;
    }

    public void setK2url(String k2url) {
        this.k2url = k2url;
    }

    public String getK3url() {
        return k3url;
    }

    public void setK3url(String k3url) {
        this.k3url = k3url;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(String id) {
        this.notifyId = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String d) {
        this.date = d;
    }

    public String getK1name() {
        return k1name;
    }

    public void setK1name(String k1name) {
        this.k1name = k1name;
    }

    public String getK3name() {
        return k3name;
    }

    public void setK3name(String k3name) {
        this.k3name = k3name;
    }

    public String getK2name() {
        return k2name;
    }

    public void setK2name(String k2name) {
        this.k2name = k2name;
    }


    public boolean isReaded() {
        return readed;
    }

    public String getPageId() {
        return pageId;
    }

    public String getPara() {
        return para;
    }

    public String getAmt() {
        return amt;
    }

    public String getSaveTime() {
        return saveTime;
    }
}
