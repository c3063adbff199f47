/*
 * Describes one main-page entry built from a server JSON object and keeps every value as a string.
 * The JSON constructor copies each key with optString, which yields an empty string for a missing
 * key. When the entry's type is the page-id type, it also derives a local asset path.
 * initByJsonArray applies that constructor to each array element and drops elements that fail. The
 * public constants list type codes, web modes and page identifiers as strings; in the shown code
 * only TYPE_PAGEID is read.
 */
package com.obtetec.gettaxi.bean;

import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPageBean
{
    /**
     * Page identifier strings are fixed literals, so any comparison with values from JSON must
     * match case and spelling exactly, for example "csr_entry" for PAGE_HELP.
     */
    public static final String PAGE_BOOKING_TOUR = "bookingtour";

    public static final String PAGE_BOOKING_DELIVERY = "bookingdelivery";

    public static final String PAGE_BOOKING_AIRPORT_SEE_OFF = "bookingairportseeoff";

    public static final String PAGE_BOOKING = "booklong";

    public static final String PAGE_BOOKING_STATE_LIST = "bookingstatelist";

    public static final String PAGE_BOOKING_GENERAL = "bookinggeneral";

    public static final String PAGE_SIRI = "siri";

    public static final String PAGE_PROFILE = "profile";

    public static final String PAGE_MPAY = "mpay";

    public static final String PAGE_PAYMETHOD = "paymethod";

    public static final String PAGE_CSPHONE = "csphone";

    public static final String PAGE_HELP = "csr_entry";

    public static final String PAGE_OPENCOUPON = "opencoupon";

    public static final String PAGE_WEBVIEW = "web";

    public static final String PAGE_CHATROOM = "chatroom";

    public static final String PAGE_REFERPAGE = "referpage";

    public static final String PAGE_MPAY_QR = "mpayqr";

    public static final String PAGE_SIGNING = "voucherCharge";

    public static final String PAGE_MPOINT_RECORD = "mpoint_record";

    public static final String PAGE_CHKCOUPON = "chkcoupon";

    public static final String PAGE_SETCREDIT = "setcredit";

    public static final String PAGE_TRAVEL_DETAIL = "taxi_order_detail";

    public static final String PAGE_DISCOUNT_RECORD = "discount_record";

    public static final String PAGE_DISCOUNT_ADD = "discount_add";

    public static final String PAGE_DISCOUNT_BILL_OPEN = "discount_bill_open";

    public static final String PAGE_MGM_DIPLOMAT = "mgm_diplomat";

    public static final String PAGE_SETEMAIL = "setemail";

    public static final String PAGE_DPURSE_BUY = "dpurse_buy";

    public static final String PAGE_PAYCONFIRM = "payconfirm";

    public static final String PAGE_MPOINTPAYCONFIRM = "mpointpaycomfirm";

    /**
     * Web mode codes kept as the strings "0" to "2", matching the string type of the webMode field
     * rather than an int.
     */
    public static final String WEB_MODE_BROWSER = "0";

    public static final String WEB_MODE_WEBVIEW_WITH_TAB = "1";

    public static final String WEB_MODE_WEBVIEW = "2";

    /**
     * Entry type codes as the strings "1" to "4"; the JSON constructor compares the type field
     * against TYPE_PAGEID to decide linkAndroid.
     */
    public static final String TYPE_IN_APP = "1";

    public static final String TYPE_PAGEID = "2";

    public static final String TYPE_URL = "3";

    public static final String TYPE_SCHEME = "4";

    private String _id, type, img, link, linkAndroid, alink, astore;

    private String paymentType, paymentOnly, encrypt, storeId, webMode, phone, gps, pageId;

    /**
     * Leaves every field null, unlike the JSON constructor, which stores an empty string for any
     * absent key.
     */
    public MainPageBean()
    {
    }

    /**
     * Reads each key with optString, so absent keys become "" and no key is required; a null
     * object fails at the first call.
     */
    public MainPageBean(JSONObject object) throws JSONException
    {
        _id = object.optString("id");

        type = object.optString("type");

        img = object.optString("img");

        link = object.optString("link");

        linkAndroid = TYPE_PAGEID.equals(type) ? "file:///android_asset/" + link : "";

        alink = object.optString("alink");

        astore = object.optString("astore");

        paymentOnly = object.optString("paymentOnly");

        paymentType = object.optString("paymentType");

        encrypt = object.optString("encrypt");

        storeId = object.optString("storeId");

        webMode = object.optString("webMode");

        phone = object.optString("phone");

        gps = object.optString("gps");

        pageId = object.optString("pageId");
    }// END public MainPageBean( JSONObject object )

    /**
     * Builds one bean per element, in array order; a null array throws at array.length() because
     * that call sits outside the try.
     */
    public static ArrayList<MainPageBean> initByJsonArray(JSONArray array)
    {
        int size = array.length();

        // Sized to the element count, which is only an upper bound since failed elements are
        // skipped.
        ArrayList<MainPageBean> list = new ArrayList<MainPageBean>(size);

        for (int i = 0; i < size; ++i)
        {
            try
            {
                // getJSONObject throws JSONException when the element is not an object, for
                // example a plain string. The catch logs it and the loop moves on, so the result
                // can be shorter than the array and list indices stop matching array indices.
                list.add(new MainPageBean(array.getJSONObject(i)));
            }
            catch (Exception e)
            {
                // The log text pairs the failing index with the whole array, as "(2)    [...]", so
                // the bad element can be located; the fixed locale keeps number formatting
                // independent of the device setting.
                CrashUtil.logException(e, "Main page bean", String.format(Locale.TAIWAN, "(%d)    %s", i, array.toString()));
            }
        }

        return list;
    }// END public static ArrayList<MainPageBean> initByJsonArray( JSONArray array )

    public String getId()
    {
        return _id;
    }

    public void setId(String _id)
    {
        this._id = _id;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getImg()
    {
        return img;
    }

    public void setImg(String img)
    {
        this.img = img;
    }

    public String getLink()
    {
        return link;
    }

    public void setLink(String link)
    {
        this.link = link;
    }

    public String getLinkAndroid()
    {
        return linkAndroid;
    }

    public void setLinkAndroid(String linkAndroid)
    {
        this.linkAndroid = linkAndroid;
    }

    public String getAlink()
    {
        return alink;
    }

    public void setAlink(String alink)
    {
        this.alink = alink;
    }

    public String getAstore()
    {
        return astore;
    }

    public void setAstore(String astore)
    {
        this.astore = astore;
    }

    public String getPaymentType()
    {
        return paymentType;
    }

    public void setPaymentType(String paymentType)
    {
        this.paymentType = paymentType;
    }

    public String getPaymentOnly()
    {
        return paymentOnly;
    }

    public void setPaymentOnly(String paymentOnly)
    {
        this.paymentOnly = paymentOnly;
    }

    public String getEncrypt()
    {
        return this.encrypt;
    }

    public void setEncrypt(String encrypt)
    {
        this.encrypt = encrypt;
    }

    public String getStoreId()
    {
        return storeId;
    }

    public void setStoreId(String storeId)
    {
        this.storeId = storeId;
    }

    public String getWebMode()
    {
        return this.webMode;
    }

    public void setWebMode(String webMode)
    {
        this.webMode = webMode;
    }

    public String getPhone()
    {
        return this.phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getGps()
    {
        return this.gps;
    }

    public void setGps(String gps)
    {
        this.gps = gps;
    }

    public String getPageId()
    {
        return this.pageId;
    }
}// END public class MainPageBean
