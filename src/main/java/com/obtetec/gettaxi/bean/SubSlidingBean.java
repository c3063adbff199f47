/*
 * Holds one sub-entry with a type, title, link, page id and new-window flag, built from explicit
 * values or from a JSON object. benifitOrManual is never read from JSON; the caller passes it in
 * for both constructors.
 */
package com.obtetec.gettaxi.bean;

import org.json.JSONObject;

public class SubSlidingBean
{
    public static final String TYPE_PAGE_ID = "PageId";
    public static final String TYPE_URL = "URL";

    private String type;
    private int benifitOrManual;
    private String title;
    private String link; // lnk
    private String pageId;
    private String openWindows; // 是否開新視窗

    public SubSlidingBean(String type, int benifitOrManual, String title, String link, String pageId, String openWindows)
    {
        super();

        this.type = type;
        this.benifitOrManual = benifitOrManual;
        this.title = title;
        this.link = link; // lnk
        this.pageId = pageId;
        this.openWindows = openWindows; // 是否開新視窗
    }

    /**
     * Every key is read with getString, so a missing type, title, link, pageId or openWindows
     * throws and no entry is built. type is not checked against TYPE_PAGE_ID or TYPE_URL.
     */
    public SubSlidingBean(JSONObject json, int benifitOrManual) throws Exception
    {
        this.type = json.getString("type");
        this.benifitOrManual = benifitOrManual;
        this.title = json.getString("title");
        this.link = json.getString("link"); // lnk
        this.pageId = json.getString("pageId");
        this.openWindows = json.getString("openWindows");
    }

    public String getType()
    {
        return type;
    }

    public int getBenifitOrManual()
    {
        return benifitOrManual;
    }

    public String getTitle()
    {
        return title;
    }

    public String getLink()
    {
        return link;
    }

    public String getPageId()
    {
        return pageId;
    }

    public String getOpenWindows()
    {
        return openWindows;
    }
}
