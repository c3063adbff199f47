/*
 * Holds the signed-in member's account data and settings, loaded from the "PickTeam" shared
 * preferences and from server JSON. The resources-only constructor restores the account fields
 * from preferences and replays the cached "member_profile" JSON through setMemberProfile. The JSON
 * constructor runs that first, then overwrites the account fields from a settings response and
 * logs an analytics event when the stored phone and the server phone differ. Each call to
 * setMemberProfile writes its JSON back to the same preferences, so the cache follows the latest
 * profile.
 */
package com.obtetec.gettaxi.data;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.gettaxi.bean.PayCouponBean;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MemberProfile {

    /**
     * Parallel to TITLE_NAME: the code at index i matches the display name at the same index of
     * the string-array resource.
     */
    public static final String[] TITLE_CODE = new String[]{"M", "F", "O"};
    /**
     * Stays null until getTitleString runs, which reloads it from resources on every call.
     */
    public static String[] TITLE_NAME = null;

    private String phone;
    private String shortPhone;

    private String password;
    private String group;
    private String enterpriseId;
    private String familyName;
    private String name;
    private String title;
    private String birthYear;
    private String birthMonth;
    private String mail;
    private boolean groupHunting;
    private boolean mailConfirm;
    private ArrayList<FavoriteBean> address;
    private String role;
    private ArrayList<PayCouponBean> coupon;
    private String BookingErrMsg;
    private String bookingSettingErrMsg;
    /**
     * Starts as "" so getCustId never returns null. Only the JSON constructor overwrites it.
     */
    private String custId = "";
    private boolean showAgreeTerm; //是否顯示隱私權條款同意
    private String mPointRecSn;
    private String mPointErrMsg;
    private String testApi;
    private String alertTitle;
    private String alertText;
    private String getPayLogError;
    private String complainUrl;
    private String chatTimeOut;
    private ArrayList<HelpSideBar> helpSideBarList;
    private boolean isInviteMission; //是否為邀請碼分潤任務
    private String recharge; //加值頁網址
    private String realName; //是否顯示實名制連結
    private String reimburseUrl; //發票報帳連結
    private Resources resources;
    
    public MemberProfile(Resources resources) {
        super();
        this.resources = resources;
        SharedPreferences settings = TaxiApp.getAppContext().getSharedPreferences("PickTeam", 0);
        phone = settings.getString("phone", "");
        shortPhone = settings.getString("short_phone","");
        password = settings.getString("password", "");
        // Removes every "_-_" from the stored password, so "ab_-_cd" becomes "abcd".
        password = password.replace("_-_","");
        // "B002" is the group used when none has been stored.
        group = settings.getString("group", "B002");
        enterpriseId = settings.getString("enterprise_id", "");
        familyName = "";
        name = "";
        title = "M";
        birthYear = "";
        birthMonth = "";
        mail = "";
        groupHunting = true;
        mailConfirm = false;
        address = new ArrayList<>();
        try {
            // With no cache, "{}" parses to the defaults: sex "M" and group hunting on. The
            // address list stays the empty one made above, because "addrs" is missing.
            // setMemberProfile also writes this JSON back to preferences.
            setMemberProfile(new JSONObject(settings.getString("member_profile", "{}")));
            // Runs only if the cached JSON parses. Malformed JSON throws here, so the Crashlytics
            // key is skipped and the defaults set above remain.
            FirebaseCrashlytics.getInstance().setCustomKey("phone", phone);
        } catch (JSONException ignored) {
        }

        // setMemberProfile does not touch these fields, so they are set here whether or not the
        // cache loaded.
        complainUrl = "";
        alertTitle = "";
        alertText = "";
        helpSideBarList = null;
        isInviteMission = false;
        recharge = "";
        realName = "";
        reimburseUrl = "";
    }

    /**
     * Throws JSONException if "phone", "short_phone", "password" or "role" is missing, since those
     * use getString. The other keys fall back to optString defaults.
     */
    public MemberProfile(Resources resources, JSONObject settingJson) throws JSONException {
        this(resources);
        // Keeps the phone that the chained constructor read from preferences, before the server
        // value replaces it.
        String originPhone = phone;
        this.resources = resources;
        phone = settingJson.getString("phone");
        try {
            // An empty stored phone, as on a first login, logs nothing. The event fires only when
            // a stored phone exists and differs from the server's.
            if (originPhone.length() > 0) {
                if (!originPhone.equals(phone)) {
                    Bundle params = new Bundle();
                    params.putString("originPhone", originPhone);
                    params.putString("serverPhone", phone);
                    FirebaseAnalytics.getInstance(TaxiApp.getAppContext()).logEvent("diffPhone", params);
                }
            }
        } catch (Exception e) {
            CrashUtil.logException(e);
        }

        shortPhone = settingJson.getString("short_phone");
        // Taken as-is; unlike the preferences path, no "_-_" is stripped.
        password = settingJson.getString("password");
        role = settingJson.getString("role");
        group = settingJson.optString("group", "B002");
        enterpriseId = settingJson.optString("enterprise_id", "");
        testApi = settingJson.optString("test_api", "");
        alertTitle = settingJson.optString("alert_title", "");
        alertText = settingJson.optString("alert_text", "");
        FirebaseCrashlytics.getInstance().setCustomKey("phone", phone);
        complainUrl = settingJson.optString("complain","");
        // Kept as a string and parsed by getChatTimeOut; defaults to "60".
        chatTimeOut = settingJson.optString("chat_timeout","60");
        setHelpSideBar(settingJson.optJSONArray("sidebar"));
        recharge = settingJson.optString("recharge", "");
        realName = settingJson.optString("realname", "");
        custId = settingJson.optString("cust_id", "");
        // Only the exact value "1" enables it; a missing key gives "" and so false.
        showAgreeTerm = "1".equals(settingJson.optString("show_agree_term"));
    }

    /**
     * Only an "EmailConfirmed" of "1" counts as confirmed. A missing key is treated as "0", and a
     * missing "Email" clears the mail to "".
     */
    public void setMailConfirm(JSONObject settingJson) {
        mail = settingJson.optString("Email", "");
        mailConfirm = "1".equals(settingJson.optString("EmailConfirmed", "0"));
    }

    public void setMailConfirm(boolean mailConfirm) {
        this.mailConfirm = mailConfirm;
    }

    public void setMemberProfile(JSONObject settingJson) {
        familyName = settingJson.optString("fm_name", "");
        name = settingJson.optString("name", "");
        birthYear = settingJson.optString("year_of_birth", "");
        birthMonth = settingJson.optString("month_of_birth", "");
        title = settingJson.optString("sex", "M");
        // Group hunting defaults to on when the key is missing. Any value other than "1" turns it
        // off.
        groupHunting = "1".equals(settingJson.optString("group_hunting", "1"));


        // Without "addrs" the current address list is kept. With it, the list is replaced, even by
        // an empty one.
        JSONArray addrJsonArray = settingJson.optJSONArray("addrs");
        if (addrJsonArray != null) {
            int addrLength = addrJsonArray.length();
            address = new ArrayList<>(addrLength);
            for (int index = 0; index < addrLength; index++) {
                try {
                    JSONObject addrJson = addrJsonArray.getJSONObject(index);
                    // "coor" is read as [longitude, latitude]: ["121.5","25.0"] gives LatLng(25.0,
                    // 121.5). Both values are parsed from strings.
                    JSONArray coor = addrJson.getJSONArray("coor");
                    address.add(new FavoriteBean("", "", new Address(addrJson.getString("addr"),
                            new LatLng(Double.parseDouble(coor.getString(1)),
                                    Double.parseDouble(coor.getString(0))))));
                } catch (Exception e) {
                    // A bad entry is logged and skipped, so the list can be shorter than the JSON
                    // array.
                    CrashUtil.logException(e);
                }
            }
        }
        // Stores the whole JSON, including keys not parsed above. apply() writes in the
        // background.
        SharedPreferences settings = TaxiApp.getAppContext().getSharedPreferences("PickTeam", 0);
        settings.edit().putString("member_profile",
                settingJson.toString()).apply();
    }

    /**
     * Copies the account and profile fields only. custId keeps its "" initializer, and the other
     * fields stay null or false. The address list is the same object as the source's, so changes
     * show in both.
     */
    public MemberProfile(Resources resources, MemberProfile source) {
        super();
        this.resources = resources;
        phone = source.phone;
        password = source.password;
        shortPhone = source.shortPhone;
        group = source.group;
        enterpriseId = source.enterpriseId;
        familyName = source.familyName;
        name = source.name;
        title = source.title;
        birthYear = source.birthYear;
        birthMonth = source.birthMonth;
        mail = source.mail;
        mailConfirm = source.mailConfirm;
        groupHunting = source.groupHunting;
        role = source.role;
        address = source.address;
    }

    private void setHelpSideBar(JSONArray hsbArray) {
        // A missing "sidebar" array leaves helpSideBarList as it was, which is null after the
        // resources-only constructor.
        if(hsbArray == null){
            return;
        }
        helpSideBarList = new ArrayList<>(hsbArray.length());
        for (int i = 0; i < hsbArray.length(); i++) {
            try {
                // Entries whose HelpSideBar construction throws are dropped silently.
                HelpSideBar hsb = new HelpSideBar(hsbArray.getJSONObject(i));
                helpSideBarList.add(hsb);
            } catch (Exception e) {
            }
        }
    }

    public String getGroupHuntingString() {
        return groupHunting?"1":"0";
    }

    public boolean isMailConfirm() {
        return mailConfirm;
    }

    /**
     * Maps the stored code to its localized name. "F" is at index 1, so the second resource entry
     * is returned. An unknown code returns "". The resource array needs at least as many entries
     * as TITLE_CODE.
     */
    public String getTitleString(){
        TITLE_NAME = resources.getStringArray(R.array.menu_setting_member_nickname_array);
        for(int i=0 ; i<TITLE_CODE.length; i++){
            if (title.equals(TITLE_CODE[i])) {
                return TITLE_NAME[i];
            }
        }
        return "";
    }

	public String getPhone() {
		return phone;
	}

	public String getPassword() {
		return password;
	}

	public String getGroup() {
		return group;
	}

	public String getFamilyName() {
		return familyName;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getBirthYear() {
		return birthYear;
	}

	public String getBirthMonth() {
		return birthMonth;
	}

	public String getMail() {
		return mail;
	}

	public boolean isGroupHunting() {
		return groupHunting;
	}

	public String getRole() {
		return role;
	}

	public boolean isGuest() {
	    // Comparing against the literal means a null role, as after the resources-only or copy
	    // constructor, gives false.
	    return "44".equals(role);
    }

    public boolean isTestUser() {
        // Role "99" marks a test user; a null role gives false here too.
        return "99".equals(role);
    }

	public String getEnterpriseId() {
		return enterpriseId;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setBirthYear(String birthYear) {
		this.birthYear = birthYear;
	}

	public void setBirthMonth(String birthMonth) {
		this.birthMonth = birthMonth;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	/**
	 * Returns the live list, so callers' changes alter this profile and any copy that shares it.
	 */
	public ArrayList<FavoriteBean> getAddress() {
	    return address;
    }

	public ArrayList<PayCouponBean> getCoupon() {
		return coupon;
	}

	public void setCoupon(ArrayList<PayCouponBean> coupon) {
		this.coupon = coupon;
	}

	public String getShortPhone() {
		return shortPhone;
	}

	public void setBookingErrMsg(String BookingErrMsg) {
		this.BookingErrMsg = BookingErrMsg;
	}

	public String getBookingErrMsg() {
		return BookingErrMsg;
	}

	public void setBookingSettingErrMsg(String bookingSettingErrMsg) {
		this.bookingSettingErrMsg = bookingSettingErrMsg;
	}

	public String getBookingSettingErrMsg() {
		return bookingSettingErrMsg;
	}

	public String getCustId() {
		return custId;
	}

	public boolean isShowAgreeTerm() {
		return showAgreeTerm;
	}

	public void setmPointRecSn(String mPointRecSn) {
		this.mPointRecSn = mPointRecSn;
	}

	public String getmPointRecSn() {
		return mPointRecSn;
	}

	public void setmPointErrMsg(String mPointErrMsg) {
		this.mPointErrMsg = mPointErrMsg;
	}

	public String getmPointErrMsg() {
		return mPointErrMsg;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getTestApi() {
		return testApi;
	}

	public String getAlertTitle() {
		return alertTitle;
	}

	public String getAlertText() {
		return alertText;
	}

	public void setGetPayLogError(String getPayLogError) {
		this.getPayLogError = getPayLogError;
	}

	public String getComplainUrl(){
		return complainUrl;
	}

	/**
	 * Parses the stored string on each call, so "60" gives 60. A null or non-numeric value throws
	 * NumberFormatException.
	 */
	public int getChatTimeOut() {
		return Integer.valueOf(chatTimeOut);
	}

	/**
	 * Null unless a "sidebar" array was received.
	 */
	public ArrayList<HelpSideBar> getHelpSideBarList() {
		return helpSideBarList;
	}

	public void setInviteMission(boolean inviteMission) {
		isInviteMission = inviteMission;
	}

	public boolean isInviteMission() {
		return isInviteMission;
	}

	public String getRecharge(){
		return this.recharge;
	}

	public String getRealName(){
		return this.realName;
	}

	public void setReimburseUrl(String reimburseUrl){
		this.reimburseUrl = reimburseUrl;
	}

	public String getReimburseUrl(){
		return this.reimburseUrl;
	}
}
