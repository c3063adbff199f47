/*
 * Plain holder of an id, a target, four page strings and a description, each null until its setter
 * runs.
 */
package com.obtetec.gettaxi.bean;

public class PageMgrBean
{
    /**
     * Page1 to Page4 and Desc are capitalized field names, reached through getPage1 to getPage4
     * and getDesc; setId writes the _id field.
     */
    private String _id, target, Page1, Page2, Page3, Page4, Desc;

    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        _id = id;
    }

    public String getTarget()
    {
        return target;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public String getPage1()
    {
        return this.Page1;
    }

    public void setPage1(String page1)
    {
        this.Page1 = page1;
    }

    public String getPage2()
    {
        return this.Page2;
    }

    public void setPage2(String page2)
    {
        this.Page2 = page2;
    }

    public String getPage3()
    {
        return this.Page3;
    }

    public void setPage3(String page3)
    {
        this.Page3 = page3;
    }

    public String getPage4()
    {
        return this.Page4;
    }

    public void setPage4(String page4)
    {
        this.Page4 = page4;
    }

    public String getDesc()
    {
        return this.Desc;
    }

    public void setDesc(String desc)
    {
        this.Desc = desc;
    }
}
