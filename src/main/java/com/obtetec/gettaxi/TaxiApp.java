/*
 * Holds the taxi app's process-wide state as its Application subclass: server endpoint constants,
 * member and settings objects, cached tokens, and flags that screens read and write through
 * getters and setters. onCreate builds this state in a fixed order: analytics, the static context,
 * the web service, the profile from the "PickTeam" preferences, the version, the user agent,
 * settings, the push token, temporary beans and service state. It ends by applying the stored
 * language. Background work runs on five TaskRunner threads; taskRunnerStart starts them lazily
 * and stopTaskRunner aborts them, and both synchronize on the app. Static helpers expose the app
 * context, the user agent, build-flavour checks and default-SMS handling.
 */
package com.obtetec.gettaxi;

import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.danikula.videocache.HttpProxyCacheServer;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.obtetec.gettaxi.bean.DriverCannedMsg;
import com.obtetec.gettaxi.bean.OffCarAudio;
import com.obtetec.gettaxi.bean.PayCouponBean;
import com.obtetec.gettaxi.bean.TmpMpayBean;
import com.obtetec.gettaxi.bean.TmpPageBean;
import com.obtetec.gettaxi.bean.TmpPayBean;
import com.obtetec.gettaxi.bean.TmpVar;
import com.obtetec.gettaxi.bean.UpdateAlert;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.AdSettings;
import com.obtetec.gettaxi.data.BookingSetting;
import com.obtetec.gettaxi.data.BookingTour;
import com.obtetec.gettaxi.data.DispatchSettings;
import com.obtetec.gettaxi.data.LoginSettings;
import com.obtetec.gettaxi.data.MPayMethod;
import com.obtetec.gettaxi.data.MapApiSetting;
import com.obtetec.gettaxi.data.MemberProfile;
import com.obtetec.gettaxi.data.PaySettings;
import com.obtetec.gettaxi.data.ThirdPay;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.ws.Recommend;
import com.obtetec.gettaxi.ws.TaskApi;
import com.obtetec.gettaxi.ws.UserOption;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.TaskRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance lives for the whole process, so every activity reaching it through
 * getApplicationContext or getAppContext shares the same fields. It also acts as the delegate
 * given to its own BkgndFrgndHandler.
 */
public class TaxiApp
        extends Application
        implements BkgndFrgndDelegate {

    // ----------------------------------------------------------------------
    // --- Constant
    // ----------------------------------------------------------------------
    public static final String TAG = "TaxiApp";

    /**
     * Same address as the first entry of url0.
     */
    public static final String mSSL = "https://wccws.ridehub.example/api.20160107/index.py";
    /**
     * Three alternative base endpoints. The first equals mSSL and the other two use plain HTTP.
     */
    public static final String[] url0 = {
            "https://wccws.ridehub.example/api.20160107/index.py",
            "http://203.0.113.10:8086/api.20141020/index.py",
            "http://203.0.113.11:8086/api.20141020/index.py"};
    public static final String mEncryptSSL = "https://ap.ridehub.example:8096/api.20160107/index.py";

    public static final String URL_SEND_INVITE_DATA = "https://custapp.ridehub.example/ReferDef/CallStat.ashx";

    public static final String URL_GET_ACTIVITY = "https://customerapi.ridehub.example/api/v1.0/gettaipeiactivity";

    public static final String URL_SET_ACTIVITY = "https://customerapi.ridehub.example/api/v1.0/settaipeiactivity";

    public static final String URL_MQTT_INFO = "https://mqtt.ridehub.example/ccMqtt/cgi.py36/get.do/userGetConnParam";

    public static final String URL_CHAT_CAN_MSG = "http://gettaxiad.cabnet.example/taxi/queryroommessageex";

    public static final String URL_CHAT_ANSWER = "https://mqtt.ridehub.example/ccMqtt/cgi.py36/get.do/widChatAnswer";

    public static final String URL_CHAT_RING = "https://mqtt.ridehub.example/ccMqtt/cgi.py36/get.do/widChatRing";

    public static final String URL_GET_RATING_COMMENT_CANNED_MSG = "https://custcomp.ridehub.example/api/v3.0/custtype";

    public static final String URL_HURRY_CAR = "https://ccwid.ridehub.example/ccapp/cgi/get.do/widMsg2Drv";

    // PAY gateway
    public static final String URL_PAY_GATEWAY = "https://paygw.ridehub.example/redir/get.do/redir";

    public static final String URL_FCC07 = "https://paygw.ridehub.example/redir/get.do/tohgw";

    public static final String URL_GET_PAY_RECENT_RECORD = "https://paygw.ridehub.example/paygw.20141020/act.do/credit_log";

    public static final String URL_EZPAY_CANCEL_BINDING = "https://payapi.ridehub.example/ezpay/cancelBinding.php";
    public static final String URL_EZPAY_CONFIRM_BINDING = "https://payapi.ridehub.example/ezpay/confirmBinding.php";
    public static final String URL_EZPAY_CREATE_ORDER = "https://payapi.ridehub.example/ezpay/createOrder.php";
    public static final String URL_EZPAY_GET_BINDING_INFO = "https://payapi.ridehub.example/ezpay/getBindingInfo.php";
    public static final String URL_EZPAY_GET_LINK_URL = "https://payapi.ridehub.example/ezpay/getLinkUrl.php";
    public static final String URL_PAY_JKOPAY_TEST = "https://payapitest.ridehub.example/JkoPay.test/Reserve.php";
    public static final String URL_PAY_JKOPAY = "https://payapi.ridehub.example/JkoPay/Reserve.php";

    public static final String URL_GET_PAY_FARE = "https://payxap.ridehub.example/payXepApi/cgi/get.do/payGetFare";

    public static final String URL_GET_MPOINT_MAXIMUM = "https://mpoint.ridehub.example/MPoint/1.0.0t/GetClientAddUpper.ashx";
    public static final String URL_GET_MPOINT_BALANCE = "https://mpoint.ridehub.example/MPoint/1.0.0t/GetClientBalance.ashx";
    public static final String URL_GET_PREPAY_PPE_BALANCE = "https://mpoint.ridehub.example/MPoint/1.0.0t/GetPpeBalance.ashx";
    public static final String URL_GET_MPOINT_RECORD = "https://mpoint.ridehub.example/MPoint/1.0.0t/GetClientTransRecords.ashx";
    public static final String URL_GET_PREPAY_PPE_RECORD = "https://mpoint.ridehub.example/MPoint/1.0.0t/GetPpeTransRecords.ashx";
    public static final String URL_GET_STOP_TIME = "https://cc.ridehub.example/ccapp/cgi/get.do/memPaneltyGet";

    public static final String URL_GET_TRANS_PREVIEW = "https://mpoint.ridehub.example/MPoint/1.0.0t/GetTransPreview.ashx";
    public static final String URL_GET_TRANS_RESPONSE = "https://mpoint.ridehub.example/MPoint/1.0.0t/GetTransResponse.ashx";
    public static final String URL_REDEEM_DISCOUNT = "https://mpoint.ridehub.example/MPoint/1.0.0t/PointRedeem.ashx";

    public static final String URL_PAY_MPOINT = "https://payxap.ridehub.example/payXepApi/cgi/get.do/payPointCap";

    public static final String mPushReport = "https://custapp.ridehub.example/ReferDef/pushReport.ashx";

    public static final String URL_LOGIN = "https://cc.ridehub.example/ccapp/cgi/get.do/packLoginV2";
    public static final String URL_GET_NEARBY = "https://maps.ridehub.example/api/place/v3.0/nearby";

    public static final String URL_HERE_REVERSE_GEOCODER = "https://reverse.geocoder.api.here.com/6.2/reversegeocode.json";
    public static final String URL_MTAXI_REVERSE_GEOCODER = "https://maps.ridehub.example/api/geocoder/v3.0/reverse";
    public static final String URL_HERE_GEOCODER = "https://geocoder.api.here.com/6.2/geocode.json";
    public static final String URL_GOOGLE_REVERSE_GEOCODER = "https://maps.google.com/maps/api/geocode/json";
    public static final String URL_GOOGLE_GEOCODER = "https://maps.googleapis.com/maps/api/geocode/json";
    public static final String URL_MTAXI_GEOCODER = "https://maps.ridehub.example/api/geocoder/v3.0/geocode";
    public static final String URL_PLACE_AUTOCOMPLETE = "https://maps.ridehub.example/api/place/v3.0/search";
    public static final String URL_HERE_AUTOCOMPLETE = "https://autocomplete.geocoder.api.here.com/6.2/suggest.json";
    public static final String URL_HERE_DIRECTION = "https://route.api.here.com/routing/7.2/calculateroute.json";
    public static final String URL_GOOGLE_DIRECTION = "https://maps.googleapis.com/maps/api/directions/json";
    public static final String URL_GET_LAMP_COLOR = "https://ccwid.ridehub.example/ccapp/cgi/get.do/widLampColorGet";
    public static final String URL_GET_PREFARE_DIRECTION = "https://estfare.ridehub.example/estfare/cgi/get.do/getFareInfo";
    public static final String URL_SHARE_WID_JOIN = "https://ccwid.ridehub.example/ccapp/cgi/get.do/shareWidJoin";

    public static final String URL_DISCOUNT_REGION = "https://maps.ridehub.example/api/discount/v3.0/region";
    public static final String URL_COMMENT2 = "https://cc.ridehub.example/ccapp/cgi/get.do/comment2";

    public static final String URL_GET_PAST_COUPON = "https://paygw.ridehub.example//redir/get.do/redir";
    public static final String URL_GET_EXTRA_POINT = "https://ccwid.ridehub.example/ccapp/cgi/get.do/getWidExtraPointsFixfare";
    public static final String URL_UPDATE_EXTRA_POINT = "https://ccwid.ridehub.example/ccapp/cgi/get.do/updWidExtraPointsFixfare";
    public static final String URL_GET_ESTIMATE_FARE = "https://fare.ridehub.example/api/v2.0/estfare/getestfare";
    public static final String URL_GET_ESTIMATE_FARE_FIX = "https://fare.ridehub.example/api/v3.0/fixfare/getfixfare";
    public static final String URL_DO_BOOKING = "https://booking-api.ridehub.example/api/v5.0/appcreateorder";

    public static final String URL_GET_CUSTOM_INFO = "https://custapp.ridehub.example/ReferDef/CustInfo.ashx";

    public static final String URL_GET_BOOKING_SETTING = "https://booking-api.ridehub.example/api/v3.2/bookingsetting";
    public static final String URL_GET_BOOKING_ESTIMATE = "https://booking-api.ridehub.example/api/v5.0/estimate";
    public static final String URL_GET_BOOKING_ORDER_STATE = "https://booking-api.ridehub.example/api/v5.0/orderstate";
    public static final String URL_DO_BOOKING_ORDER_READED = "https://booking-api.ridehub.example/api/v3.2/customerread";
    public static final String URL_GET_BOOKING_ORDER_DETAIL = "https://booking-api.ridehub.example/api/v5.0/orderstatedetails";
    public static final String URL_BOOKING_CANCEL_ORDER = "https://booking-api.ridehub.example/api/v3.2/cancelorder";
    public static final String URL_UPLOAD_BOOKING_PAY_SIGNING = "https://booking-api.ridehub.example/api/v6.0/bookingsignbill";

    /**
     * URL_UPDATE_USER_PROFILE and URL_GET_MEMBER hold this same address, so the three names differ
     * only in name.
     */
    public static final String URL_GET_USER_PROFILE = "https://profile-plus.ridehub.example/api/v1.0/user";
    public static final String URL_UPDATE_USER_PROFILE = "https://profile-plus.ridehub.example/api/v1.0/user";
    public static final String URL_GET_MEMBER = "https://profile-plus.ridehub.example/api/v1.0/user";
    public static final String URL_GET_MEMBER_PROFILE = "https://cc.ridehub.example/ccapp/cgi/get.do/memInfoV2";
    /**
     * This and URL_GET_WCCWS_REDIR are the mSSL address with "/up" and "/redir" appended.
     */
    public static final String URL_UPDATE_MEMBER_PROFILE = "https://wccws.ridehub.example/api.20160107/index.py/up";
    public static final String URL_GET_WCCWS_REDIR = "https://wccws.ridehub.example/api.20160107/index.py/redir";

    public static final String URL_OPEN_COUPON = "https://up.ridehub.example/promocode/open";

    public static final String URL_SIGNING_178PAY = "https://ccwid.ridehub.example/ccapp/cgi/get.do/pay2HostGw";
    public static final String URL_PAY_LINEPAY = "https://payapi.ridehub.example/LinePay2/reserve.php";
    public static final String URL_PAY_LINEPAY_TEST = "https://ap.ridehub.example:40069/LinePay2.test/RealTest/reserve.php";
    public static final String URL_PAY_GOOGLEPAY = "https://payapi.ridehub.example/DirectPay/payprime_apgp.php";
    public static final String URL_PAY_GOOGLEPAY_TEST = "https://ap.ridehub.example:40069/DirectPay.test/payprime_apgp.php";
    public static final String URL_SIGNING_178PAY_STATE = "https://ccwid.ridehub.example/ccapp/cgi/get.do/payWidStateGet";
    public static final String URL_SIGNING_GET_LIST = "https://payapi.ridehub.example/ebill/ppe_get_uinfo2.php";

    public static final String URL_SIGNING_PROJECT_ID_AUTOCOMPLETE = "https://appres.ridehub.example/ppe/prjcomplete.ashx";
    public static final String URL_UPDATE_UNUSED_SIGNING = "https://ccwid.ridehub.example/ccapp/cgi/get.do/widVoucherUpd";
    public static final String URL_SIGNING_CARPOOL = "https://ap.ridehub.example/ebill/RiderInfo.php";
    public static final String URL_SIGNING_CARPOOL_QRCODE = "https://ap.ridehub.example/ebill/GenCorideQr.php";
    public static final String URL_OPEN_SIGNING = "https://appres.ridehub.example/ppe/authupload.ashx";
    public static final String URL_SIGNING_AUTH_STATE = "https://appres.ridehub.example/ppe/authstatus.ashx";
    public static final String URL_QUERY_COUPON_V6 = "https://payapi.ridehub.example/coupapi/qry_coupon.php";

    public static final String URL_GET_CALL_CAR_INFO = "https://ccbiz.ridehub.example/api/v1.1/loginpack/getccbizinfo";

    public static final String URL_CAR_IMAGE = "https://ap.ridehub.example:40064/taxi/querydeldriverimg";

    public static final String URL_PAY_3DCHECK_TEST = "https://ap.ridehub.example:40069/DirectPay.test/paytoken3dV2.php";
    public static final String URL_PAY_3DCHECK = "https://payapi.ridehub.example/DirectPay/paytoken3dV2.php";

    // Place API
    public static final String URL_PLACE_ID = "https://maps.ridehub.example/api/v1.0/placeidreverse";
    public static final String URL_NEARBY_RECORD = "https://maps.ridehub.example/api/v1.0/nearbyrecord";
    public static final String URL_GEOCODING_RECORD = "https://maps.ridehub.example/api/v1.0/geocodingrecord";

    public static final String URL_GET_PAYMENT_REDIRECTION = "https://customerapi.ridehub.example/api/v1.0/getpaymentredirection";
    public static final String URL_GET_PID = "https://ads-mgm.ridehub.example/api/pids";

    public static final String URL_GET_FIX_FARE_INFO = "https://fare.ridehub.example/api/v3.0/fixfare/getfareinfo";

    public static final String URL_GET_DISPATCH_BANNER =
            "https://ap.ridehub.example:40064/vehicleout/queryvehicleout1";

    public static final String URL_GET_BANNER =
            "https://ap.ridehub.example:40064/vehiclewait/queryvehiclewait1";

    /**
     * Same address as mMpayQueryMvpn.
     */
    public static final String URL_GET_THIRD_PAY_FARE =
            "https://wccws.ridehub.example/redir/get.do/redir";

    public static final String URL_CALL_CASE_LIST = "https://callcaseapi.ridehub.example/api/v1/pickuphistory";

    public static final String URL_GET_CALL_CASE_PAYMETHOD = "http://billimage.fleetbase.example:8090/signbill/querypaymenttype";

    public static final String URL_GET_CALL_CASE_PACKAGE_KIND = "https://callcaseapi.ridehub.example/api/v1/casescategory";

    public static final String URL_GET_LOGIN_MSG = "https://ap.ridehub.example:40064/taxi/queryloginmessagenew1";
    public static final String URL_GET_LOGIN_AD = "http://gettaxiad.cabnet.example/taxi/queryfestivalpicall2";
    public static final String URL_GET_MAIN_MENU = "https://ap.ridehub.example:40064/dynamicicon/queryjiugonggeicon1";
    public static final String URL_GET_TUTORIAL_CALL_CAR = "http://gettaxiad.cabnet.example/picad/queryteachpicall";
    public static final String URL_GET_TUTORIAL_CAR_POOL = "http://gettaxiad.cabnet.example/picad/querycarpoolhelppicall";
    public static final String URL_GET_PARTNER_SALES_ITEM = "https://customerapi.ridehub.example/api/v1.0/getpartnersalesitem";

    public static final String URL_GET_TITLE_BAR_BACKGROUND = "https://ap.ridehub.example:40064/picad/queryonepagetoppic2";

    // google map 線上校正位置
    public static final String mGoogleRoad = "https://roads.googleapis.com/v1/snapToRoads?path=";

    public static final String URL_CALL_CASE_LOGIN = "http://billimage.fleetbase.example:8090/signbill/queryaccountchknew";
    public static final String URL_CALL_CASE_SEARCH_BILL = "http://billimage.fleetbase.example:8090/querysignbillbybillno";
    public static final String URL_CALL_CASE_SAVE = "http://billimage.fleetbase.example:8090/signbill/callcasesave";
    public static final String URL_CALLCAR_PASSWORD_REGISTER = "https://openApi.ridehub.example/openApi/cgi/get.do/ccappPhoneBindByPasswd";

    public static final String mDispatch = "https://cc.ridehub.example/ccapp/cgi/get.do/dispatchV2";
    public static final String mTapPayCardDelete = "https://payapi.ridehub.example/DirectPay/removecard.php";
    public static final String mTapPayCardDeleteTest = "https://ap.ridehub.example:40069/DirectPay.test/removecard.php";
    public static final String mCard3dCheck = "https://payapi.ridehub.example/DirectPay/BindCard3D.php";
    public static final String mCard3dCheckTest = "https://ap.ridehub.example:40069/DirectPay.test/BindCard3D.php";
    public static final String URL_GET_LOCALE_FILE = "https://openApi.ridehub.example/openApi/cgi/get.do/ccappGetFile";

    /**
     * Only a placeholder until setUserAgent replaces it during onCreate. Static callers of
     * getUserAgent that run before then see this value.
     */
    private static String userAgent = System.getProperty("http.agent") + " unknown/unknown";
    public static final String mWorkIdDetailGet = "https://ccwid.ridehub.example/ccapp/cgi/get.do/widDetailGet";
    public static final String mWorkIdStateGet = "https://ccwid.ridehub.example/ccapp/cgi/get.do/widStateGet";
    public static final String mWorkIdListGet = "https://ccwid.ridehub.example/ccapp/cgi/get.do/widListGetV1";
    public static final String mWorkIdCancel = "https://cc.ridehub.example/ccapp/cgi/get.do/widCancel";
    public static final String mPayUrl = "https://paygw.ridehub.example/paygw.20141020/act.do";
    public static final String mPayPrompt = "https://paygw.ridehub.example/redir/get.do";
    public static final String mCarlistUrl = "https://ap.ridehub.example:40032/track/get.do";
    public static final String mUploadContact = "https://custapp.ridehub.example/ReferDef";
    /**
     * Ends with a slash, so callers append the resource path directly; the same holds for
     * mMpayURL.
     */
    public static final String mUploadFile = "https://ap.ridehub.example:40066/mtaxiapi/api/mtaxi/";
    public static final String mUploadGoogleLandmark = "https://ap.ridehub.example:40068/placeGpsAPI/api/project/doact";

    public static final String mMpayURL = "https://ap.ridehub.example:40064/taxi/";

    /**
     * Ends with "?", so callers append the query string straight after it.
     */
    public static final String mCtrack = "http://track.fleetbase.example:8084/ctrack/track.html?";

    public static final String mFirstRegister = "https://custapp.ridehub.example/ReferDef/Registered.ashx";
    public static final String[] mTapPay = {"https://ap.ridehub.example/TapPay", "https://ap.ridehub.example/TapPay.test"};

    public static final String mMpayQueryMvpn = "https://wccws.ridehub.example/redir/get.do/redir";

    /**
     * Base paths chosen by position, so a caller's index must stay within these four entries.
     */
    public static final String[] mViewPager = {"https://ap.ridehub.example:40064/vehicleout/",
            "https://ap.ridehub.example:40064/vehiclewait/",
            "https://ap.ridehub.example:40064/vehicleout/",
            "https://ap.ridehub.example:40064/adhorizontal/"
    };
    /**
     * Volatile, so a new array assigned on one thread is seen by readers on others; the array's
     * elements are not guarded.
     */
    public volatile String[] dispImgUrls;
    /**
     * Static and shared by every user of the class; the list itself has no synchronization.
     */
    public static ArrayList<DriverCannedMsg> mDriverCannedMsgs = new ArrayList<>();
    private BkgndFrgndHandler mBkgndFrgndHandler;
    /**
     * Null until onCreate creates it, so taskRunnerStart and stopTaskRunner must not be called
     * before onCreate has run that far.
     */
    private volatile ServiceState mServiceState;
    public static final String SUBTYPE_ALL = "C";
    public static final String SUBTYPE_USE = "D";

    private MemberProfile memberProfile;
    private DispatchSettings dispatchSettings;
    private PaySettings paySettings;
    private AdSettings adSettings;
    private MapApiSetting mapApiSetting;

    /**
     * The initial text is only seen before onCreate. setProfile replaces it with the stored
     * "new_uuid" value, or with "" when none is stored.
     */
    public String uuid = "uuid4321";
    public static final String LOCALE_ZH_TW = "zh-TW"; //繁體中文
    public static final String LOCALE_EN = "en"; //英文
    /**
     * Set by initLocale: 0 selects Traditional Chinese and 1 English. getLocaleStr maps any other
     * value to "zh-TW".
     */
    private int localeIndex; //語系index
    private Locale sLocale;
    /**
     * These defaults (0 and "1.0") stay when the package lookup in setVersion throws before
     * assigning them.
     */
    private int versionCode = 0;
    private String versionName = "1.0";
    /**
     * Loaded from the "handle" preference by setProfile; empty when nothing is stored.
     */
    public volatile String handle = "";
    public volatile WebService webService = null;
    public volatile long mLastNoCar = 0;
    /**
     * Tab-separated device descriptor: "android", the model, "Android OS", the OS release, and the
     * literal "(null)".
     */
    public String devString =
            String.format("android\t%s\t%s\t%s\t(null)",
                    Build.MODEL, "Android OS", Build.VERSION.RELEASE);
    /**
     * Starts from the cached "mFCMToken" preference in onCreate and is replaced through
     * setFcmToken when Firebase returns a non-empty token.
     */
    public volatile String fcmToken = "";
    /**
     * Stays true if the feature query in onCreate throws.
     */
    public volatile boolean telephonyFeature = true;
    public volatile boolean isAndroidReady;
    /**
     * Static copy of the application context, assigned in onCreate. Static helpers such as
     * deleteSms and getLocaleSharedPreferences depend on it.
     */
    private static Context context;

    public volatile TmpVar mTmp;
    public volatile TmpPayBean mTmpPayBean;
    public volatile JSONArray myContacts;
    public volatile ArrayList<ThirdPay> mThirdPay;
    public volatile TmpMpayBean mTmpMpayBean;
    public volatile MPayMethod mMpayMethod;
    private LoginSettings loginSettings;

    /**
     * Returns null before onCreate has assigned the context.
     */
    public static Context getAppContext() {
        return TaxiApp.context;
    }

    public Map<String, Work> getWorkList() {
        return workList;
    }

    public void setWorkList(Map<String, Work> workList) {
        this.workList = workList;
    }

    public Work getFocusWork() {
        return focusWork;
    }

    public void setFocusWork(Work focusWork) {
        this.focusWork = focusWork;
    }

    /**
     * Volatile only guards the reference. A whole new map swapped in through setWorkList is
     * visible to all threads, but changes made inside the map are not synchronized here.
     */
    private volatile Map<String, Work> workList;
    private volatile Work focusWork;
    /**
     * Reset to false in every onCreate and only ever set to true by loginSuccess(); nothing in
     * this class clears it again.
     */
    private boolean loginSuccess;

    public boolean loginPrompt = false;
    public boolean isShowRecommend = false;

    /**
     * Synchronized on the app so concurrent callers cannot both see a null slot and start two
     * runners for it.
     */
    public synchronized ServiceState taskRunnerStart() {

        // Each slot is filled only when empty, so repeated calls reuse the running threads and
        // only replace runners that stopTaskRunner has cleared.
        if (mServiceState.mTaskRunnerLog == null) {
            mServiceState.mTaskRunnerLog = new TaskRunner();
            new Thread(mServiceState.mTaskRunnerLog).start();
        }
        if (mServiceState.mTaskRunnerRequest == null) {
            mServiceState.mTaskRunnerRequest = new TaskRunner();
            new Thread(mServiceState.mTaskRunnerRequest).start();
        }
        if (mServiceState.mTaskRunnerCancel == null) {
            mServiceState.mTaskRunnerCancel = new TaskRunner();
            new Thread(mServiceState.mTaskRunnerCancel).start();
        }
        if (mServiceState.mTaskRunnerAd == null) {
            mServiceState.mTaskRunnerAd = new TaskRunner();
            new Thread(mServiceState.mTaskRunnerAd).start();
        }
        if (mServiceState.mTaskRunnerPay == null) {
            mServiceState.mTaskRunnerPay = new TaskRunner();
            new Thread(mServiceState.mTaskRunnerPay).start();
        }
        // Callers get the shared ServiceState and take the runner they need from it.
        return mServiceState;
    }

    /**
     * Holds the same lock as taskRunnerStart, so a stop cannot interleave with a start.
     */
    public synchronized void stopTaskRunner() {
        if (mServiceState.mTaskRunnerLog != null) {
            // Each runner is aborted before its slot is cleared, so its thread is told to end. The
            // next taskRunnerStart then creates a fresh runner in that slot.
            mServiceState.mTaskRunnerLog.abort();
            mServiceState.mTaskRunnerLog = null;
        }
        if (mServiceState.mTaskRunnerRequest != null) {
            mServiceState.mTaskRunnerRequest.abort();
            mServiceState.mTaskRunnerRequest = null;
        }
        if (mServiceState.mTaskRunnerCancel != null) {
            mServiceState.mTaskRunnerCancel.abort();
            mServiceState.mTaskRunnerCancel = null;
        }
        if (mServiceState.mTaskRunnerAd != null) {
            mServiceState.mTaskRunnerAd.abort();
            mServiceState.mTaskRunnerAd = null;
        }
        if (mServiceState.mTaskRunnerPay != null) {
            mServiceState.mTaskRunnerPay.abort();
            mServiceState.mTaskRunnerPay = null;
        }
    }

    private Recommend recommend;
    private UserOption userOption;

    public FirebaseAnalytics mFirebaseAnalytics;
    public volatile TmpPageBean tmpPageBean;

    private String idTrace;

    /**
     * Turns on analytics and crash collection. Any exception is swallowed and skips the remaining
     * steps, so mFirebaseAnalytics can stay null if getInstance throws.
     */
    private void firebaseInit() {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            // The session timeout is given in milliseconds, so sessions here end after 500 ms of
            // inactivity.
            mFirebaseAnalytics.setSessionTimeoutDuration(500);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        } catch (Exception ignore) {
        }
    }

    private Bundle schemeData;

    @Override
    public void onCreate() {
        Log.i("lifecycle", this.toString() + " onCreate");

        super.onCreate();

        // Runs before the static context is set, so it must not rely on getAppContext.
        firebaseInit();

        // Must come before setProfile, which builds MemberProfile from
        // getAppContext().getResources().
        TaxiApp.context = getApplicationContext();
        SharedPreferences settings =
                getSharedPreferences("PickTeam", Context.MODE_PRIVATE);
        // Every process start begins logged out until loginSuccess() is called.
        loginSuccess = false;

        webService = new WebService();

        setProfile();
        // Must run before setUserAgent, which embeds versionName in the agent string.
        setVersion();
        setUserAgent();
        setAdSettings();
        setRecommend();
        setLoginSettings(settings);
        // A fresh default MapApiSetting each start; nothing is restored from preferences for it
        // here.
        mapApiSetting = new MapApiSetting();

        // The cached token is loaded first, so getFcmToken has a value while the asynchronous
        // request below is pending.
        fcmToken = getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("mFCMToken", "");

        // The token arrives asynchronously after onCreate returns. A success overwrites the field
        // and the cache, and a failure leaves the cached value in place.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String token = instanceIdResult.getToken();
                        // An empty token is ignored, so the cached one is kept rather than
                        // cleared.
                        if (token.length() != 0)
                            setFcmToken(token);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The failure report carries whatever token is currently cached, which is
                        // "" on a first run.
                        CrashUtil.logException(e,
                                "FCM",
                                "can not get token.",
                                "token", fcmToken);
                        Log.i("FCM", String.format("token: %s", fcmToken));
                    }
                });

        // Resolved with the resource configuration from before initLocale applies the stored
        // language, because initLocale runs later in onCreate.
        TaskApi.mDefaultLocale = getString(R.string.tmc_locale);

        mTmp = new TmpVar();
        mTmpPayBean = new TmpPayBean();
        // From here on taskRunnerStart and stopTaskRunner can run; calling them before this point
        // would dereference null.
        mServiceState = new ServiceState();
        try {
            // If the query throws, telephonyFeature keeps its default of true.
            telephonyFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        } catch (Exception e) {
            CrashUtil.logException(e);
        }

        // Hooks the background and foreground handler into activity and component callbacks. A
        // second call reuses the same handler because of the null check.
        initBackgroundForegroundHandler();

        // Runs last, so the resources changed by updateConfig already reflect the stored language
        // for the first activity.
        initLocale();
    }

    /** Applies the language setting (pref language_setting: 0 繁體中文, 1 English; unset, the phone's language). */
    public void initLocale() {
        // Example: a device set to German has language "de", so the default index stays 1 and
        // English is used when no preference is stored.
        int defaultIndex = 1; //預設為英文
        // Any Chinese variant matches, such as zh_CN. On later calls Locale.getDefault() already
        // returns the locale that setLocale applied before, not the phone's own.
        if ("zh".equals(Locale.getDefault().getLanguage())) {
            defaultIndex = 0;
        }
        // A stored "language_setting" always wins over the device-derived default.
        localeIndex = getSharedPreferences("PickTeam", MODE_PRIVATE).getInt("language_setting", defaultIndex);
        Locale locale = null;
        // An index other than 0 or 1 leaves locale null. setLocale then keeps the JVM default, and
        // updateConfig writes a null locale into the configuration.
        switch (localeIndex) {
            case 0: //繁體中文
                locale = Locale.TAIWAN;
                break;
            case 1: //英文
                locale = new Locale(LOCALE_EN);
                break;
        }
        // Sets sLocale and the JVM default first, because updateConfig reads sLocale when it
        // rewrites the configuration.
        setLocale(locale);
        updateConfig(getBaseContext().getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Placed after super.attachBaseContext because MultiDex.install needs the base context to
        // be attached.
        MultiDex.install(this);
    }

    /**
     * Rebuilds the member profile from resources and reloads handle and uuid from "PickTeam". It
     * can be called again after these preferences change.
     */
    public void setProfile() {
        SharedPreferences settings =
                getSharedPreferences("PickTeam", Context.MODE_PRIVATE);
        // Depends on the static context being set, as onCreate does before calling this.
        memberProfile = new MemberProfile(TaxiApp.getAppContext().getResources());
        handle = settings.getString("handle", "");
        // A missing "new_uuid" yields "", replacing the "uuid4321" placeholder.
        uuid = settings.getString("new_uuid", "");
    }

    private void setAdSettings() {
        adSettings = new AdSettings();
    }

    /**
     * Reads the installed package's version so that setUserAgent and getVersionName can use it.
     */
    private void setVersion() {
        try {
            PackageInfo pinfo =
                    getPackageManager().getPackageInfo(
                            getApplicationContext().getPackageName(),
                            PackageManager.GET_META_DATA);
            versionCode = pinfo.versionCode;
            // Spaces become underscores, so "2.3 beta" becomes "2.3_beta" and stays a single
            // user-agent token. A null versionName throws here, is logged, and leaves "1.0".
            versionName = pinfo.versionName.replace(" ", "_");
        } catch (Exception ignore) {
            CrashUtil.logException(ignore);
        }
    }

    /**
     * Builds the user agent as the system "http.agent" value plus "appType/version", then escapes
     * it so that only printable ASCII remains.
     */
    private void setUserAgent() {
        String appTypeVersion =
                String.format("%s/%s", getString(R.string.appTypeNew), versionName);
        // If the system property is missing, string concatenation yields the text "null" at the
        // front.
        String raw = System.getProperty("http.agent") + " " + appTypeVersion;
        StringBuffer well = new StringBuffer();
        int len = raw.length();
        char c;
        // Escape characters outside printable ASCII
        for (int idx = 0; idx < len; idx++) {
            c = raw.charAt(idx);
            // Characters 0x20 to 0x7e pass unchanged; control characters and anything non-ASCII
            // are escaped.
            if ((c > 0x1f) && (c < 0x7f))
                well.append(c);
            else
                well.append(String.format("\\u%04x", (int) (c)));
        }
        userAgent = well.toString();
    }

    private void setRecommend() {
        recommend = new Recommend();
    }

    /**
     * Parses the stored "login_settings" JSON. A missing key parses as the empty object "{}".
     */
    private void setLoginSettings(SharedPreferences settings) {
        try {
            loginSettings = new LoginSettings(
                    new JSONObject(
                            settings.getString("login_settings", "{}")));
        } catch (JSONException ignore) {
            // Malformed stored JSON is logged, and a default LoginSettings is used instead of
            // failing startup.
            CrashUtil.logException(ignore);
            loginSettings = new LoginSettings();
        }
    }

    /**
     * Shifts each character by 'A' - '0'. Null or empty input returns "".
     */
    public static String getEncodePhone(String phone) {
        if (phone == null || phone.length() == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        char[] cs = phone.toCharArray();
        for (char c:cs)
            sb.append((char)(c-'0'+'A'));
        return sb.toString();
    }

    public LoginSettings getLoginSettings() {
        return loginSettings;
    }

    public void setLoginSettings(LoginSettings loginSettings) {
        this.loginSettings = loginSettings;
    }

    public TmpPageBean getTmpPageBean() {
        return tmpPageBean;
    }

    public void setTmpPageBean(TmpPageBean tmpPageBean) {
        this.tmpPageBean = tmpPageBean;
    }

    public String getDevString() {
        return devString;
    }

    /**
     * Delegates to memberProfile, which setProfile creates in onCreate. It throws if
     * setMemberProfile(null) has been called.
     */
    public String getPhone() {
        return memberProfile.getPhone();
    }

    public String getPassword() {
        return memberProfile.getPassword();
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getGroup() {
        return memberProfile.getGroup();
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Static so that network code can read the agent without an app instance. It returns the
     * placeholder until onCreate's setUserAgent has run.
     */
    public static String getUserAgent() {
        return userAgent;
    }

    public String getShortPhone() {
        return memberProfile.getShortPhone();
    }

    public String getFcmToken() {
        return fcmToken;
    }

    /**
     * Updates the field and the "mFCMToken" cache together, so the next onCreate starts from this
     * token.
     */
    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
        Log.i("FCM", "token: " + fcmToken);
        // apply() writes asynchronously; the field is already updated for readers in this process.
        getSharedPreferences("PickTeam", Context.MODE_PRIVATE)
                .edit()
                .putString("mFCMToken", fcmToken)
                .apply();
    }

    public UserOption getUserOption() {
        return userOption;
    }

    public void setUserOption(UserOption userOption) {
        this.userOption = userOption;
    }

    public MemberProfile getMemberProfile() {
        return memberProfile;
    }

    public void setMemberProfile(MemberProfile memberProfile) {
        this.memberProfile = memberProfile;
    }

    public DispatchSettings getDispatchSettings() {
        return dispatchSettings;
    }

    public void setDispatchSettings(DispatchSettings dispatchSettings) {
        this.dispatchSettings = dispatchSettings;
    }

    public PaySettings getPaySettings() {
        return paySettings;
    }

    public void setPaySettings(PaySettings paySettings) {
        this.paySettings = paySettings;
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void setAdSettings(AdSettings adSettings) {
        this.adSettings = adSettings;
    }

    public String getHandle() {
        return handle;
    }

    public Recommend getRecommend() {
        return recommend;
    }

    public void setRecommend(Recommend recommend) {
        this.recommend = recommend;
    }

    public MapApiSetting getMapApiSetting() {
        return mapApiSetting;
    }

    public void setMapApiSetting(MapApiSetting mapApiSetting) {
        this.mapApiSetting = mapApiSetting;
    }

    /**
     * A null locale only clears sLocale and leaves the JVM default unchanged.
     */
    public void setLocale(Locale locale) {
        this.sLocale = locale;
        if (locale != null) {
            Locale.setDefault(locale);
        }
    }

    /**
     * Example: localeIndex 1 returns "en". Index 0 and any unexpected value return "zh-TW".
     */
    public String getLocaleStr() {
        String localeCode = LOCALE_ZH_TW;
        switch (localeIndex) {
            case 0: //繁體中文
                localeCode = LOCALE_ZH_TW;
                break;
            case 1: //英文
                localeCode = LOCALE_EN;
                break;
        }
        return localeCode;
    }

    public void setIdTrace(String idTrace) {
        this.idTrace = idTrace;
    }

    public String getIdTrace() {
        return idTrace;
    }

    public boolean isLoginSuccess() {
        return loginSuccess;
    }

    /**
     * One-way switch for this process; nothing here sets the flag back to false.
     */
    public void loginSuccess() {
        this.loginSuccess = true;
    }

    public boolean isTelephonyFeature() {
        return telephonyFeature;
    }

    public volatile boolean isCallMoreCarVerify = false;

    public Bundle getSchemeData() {
        return schemeData;
    }

    public void setSchemeData(Bundle schemeData) {
        this.schemeData = schemeData;
    }

    /**
     * Creates the handler once with this app as its delegate, then registers it for both kinds of
     * callbacks.
     */
    private void initBackgroundForegroundHandler() {
        if (mBkgndFrgndHandler == null) {
            mBkgndFrgndHandler = new BkgndFrgndHandler(this);
        }
        registerLifecycleHandler();
    }

    private void registerLifecycleHandler() {
        registerActivityLifecycleCallbacks();
        registerComponentCallbacks();
    }

    private void unregisterLifecycleHandler() {
        unregisterActivityLifecycleCallbacks();
        unregisterComponentCallbacks();
    }

    /**
     * Activity callbacks are registered while holding the app's lock, whereas component callbacks
     * below lock the handler instead.
     */
    private void registerActivityLifecycleCallbacks() {
        synchronized (this) {
            registerActivityLifecycleCallbacks(mBkgndFrgndHandler);
        }
    }

    private void unregisterActivityLifecycleCallbacks() {
        synchronized (this) {
            unregisterActivityLifecycleCallbacks(mBkgndFrgndHandler);
        }
    }

    private void registerComponentCallbacks() {
        synchronized (mBkgndFrgndHandler) {
            registerComponentCallbacks(mBkgndFrgndHandler);
        }
    }

    private void unregisterComponentCallbacks() {
        synchronized (mBkgndFrgndHandler) {
            unregisterComponentCallbacks(mBkgndFrgndHandler);
        }
    }

    @Override
    public void onBackground() {
    }

    @Override
    public void onForeground(Context context) {
    }

    /**
     * The 178 call-car build (package com.obtetec.callcar) or the TMC call-car build.
     */
    public static boolean isCallCar() {
        // True either for the build whose application id matches "com.obtetec.callcar" or for the
        // "tmccallcar" flavour.
        return "com.obtetec.callcar".equals(BuildConfig.APPLICATION_ID) || isTmcCallCar();
    }

    /**
     * The TMC call-car build (flavour "tmccallcar"): offline map tiles, in-app updates, default
     * SMS app.
     */
    public static boolean isTmcCallCar() {
        return "tmccallcar".equals(BuildConfig.FLAVOR);
    }

    /**
     * Asks the user to make this app the default SMS app; the answer comes back under requestCode.
     */
    public static void changeDefaultSms(Activity activity, int requestCode) {
        Intent intent;
        // From Android Q the SMS role is requested through RoleManager. Older releases use the
        // change-default-SMS intent, which names this package as an extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent = activity.getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS);
        } else {
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
        }
        // The user's choice returns to the activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Deletes the call-car password messages ("tmcCC*...") from the SMS store. Only the default
     * SMS app may write there.
     */
    public static void deleteSms() {
        try {
            // In SQL LIKE the '*' is literal and '%' matches the rest, so only bodies that start
            // with the exact text "tmcCC*" match.
            getAppContext().getContentResolver().delete(Telephony.Sms.CONTENT_URI,
                    Telephony.Sms.BODY + " LIKE ?", new String[]{"tmcCC*%"});
        } catch (Exception e) {
            // Any failure, such as the provider refusing the write, is logged and swallowed, so
            // callers get no signal whether rows were deleted.
            CrashUtil.logException(e);
        }
    }

    private String selectedTicketId = "";
    private HttpProxyCacheServer proxy;
    private UpdateAlert updateAlert;
    private boolean simCountryTW = true;
    private boolean partner;
    private ArrayList<BookingSetting> bookingSettingList;
    private BookingTour bookingTour;
    private ArrayList<Address> airportPickupList;
    private ArrayList<PayCouponBean> couponList;
    private ArrayList<String> busyBusiness;
    /**
     * Final and returned as-is by getCouponAlert, so callers edit this one map in place.
     * LinkedHashMap keeps insertion order for display.
     */
    private final LinkedHashMap<String, String> couponAlert = new LinkedHashMap<>();
    private boolean isShowTermAgreeAlert;
    private boolean syncRedoWid = true;
    private boolean agreeNoMeterFare;
    private boolean answerOnCar;
    private boolean showPreFareAlert = true;
    private OffCarAudio offCarAudio;
    private boolean isShownAdPopup;
    public volatile boolean isBrandAmbassador = false;

    public String getSelectedTicketId() {
        return selectedTicketId;
    }

    public void setSelectedTicketId(String selectedTicketId) {
        // Null is stored as "", so getSelectedTicketId never returns null.
        this.selectedTicketId = selectedTicketId == null ? "" : selectedTicketId;
    }

    /**
     * Video cache of the ad players, made on first use.
     */
    public synchronized HttpProxyCacheServer getProxy() {
        // Synchronized with lazy creation, so exactly one cache server exists per process even
        // when players ask for it from several threads.
        if (proxy == null) {
            proxy = new HttpProxyCacheServer(this);
        }
        return proxy;
    }

    public UpdateAlert getUpdateAlert() {
        return updateAlert;
    }

    public void setUpdateAlert(UpdateAlert updateAlert) {
        this.updateAlert = updateAlert;
    }

    public boolean isSimCountryTW() {
        return simCountryTW;
    }

    public void setSimCountryTW(boolean simCountryTW) {
        this.simCountryTW = simCountryTW;
    }

    public boolean isPartner() {
        return partner;
    }

    public void setPartner(boolean partner) {
        this.partner = partner;
    }

    public ArrayList<BookingSetting> getBookingSettingList() {
        return bookingSettingList;
    }

    public void setBookingSettingList(ArrayList<BookingSetting> bookingSettingList) {
        this.bookingSettingList = bookingSettingList;
    }

    public BookingTour getBookingTour() {
        return bookingTour;
    }

    public void setBookingTour(BookingTour bookingTour) {
        this.bookingTour = bookingTour;
    }

    public ArrayList<Address> getAirportPickupList() {
        return airportPickupList;
    }

    public void setAirportPickupList(ArrayList<Address> airportPickupList) {
        this.airportPickupList = airportPickupList;
    }

    public ArrayList<PayCouponBean> getCouponList() {
        return couponList;
    }

    public void setCouponList(ArrayList<PayCouponBean> couponList) {
        this.couponList = couponList;
    }

    /**
     * Region-disable messages of the coupons, by call flag.
     */
    public LinkedHashMap<String, String> getCouponAlert() {
        return couponAlert;
    }

    public ArrayList<String> getBusyBusiness() {
        return busyBusiness;
    }

    public void setBusyBusiness(ArrayList<String> busyBusiness) {
        this.busyBusiness = busyBusiness;
    }

    /**
     * Whether the term-agree alert was already shown in this session.
     */
    public boolean isShowTermAgreeAlert() {
        return isShowTermAgreeAlert;
    }

    public void setIsShowTermAgreeAlert(boolean isShowTermAgreeAlert) {
        this.isShowTermAgreeAlert = isShowTermAgreeAlert;
    }

    /**
     * True until the reassigned (redo) order has been acknowledged to the server.
     */
    public boolean isSyncRedoWid() {
        return syncRedoWid;
    }

    public void setSyncRedoWid(boolean syncRedoWid) {
        this.syncRedoWid = syncRedoWid;
    }

    public boolean isAgreeNoMeterFare() {
        return agreeNoMeterFare;
    }

    public boolean isAnswerOnCar() {
        return answerOnCar;
    }

    public void setAnswerOnCar(boolean answerOnCar) {
        this.answerOnCar = answerOnCar;
    }

    /**
     * True until the pre-fare summary has been shown once.
     */
    public boolean isShowPreFareAlert() {
        return showPreFareAlert;
    }

    public void setShowPreFareAlert(boolean showPreFareAlert) {
        this.showPreFareAlert = showPreFareAlert;
    }

    public void setOffCarAudio(OffCarAudio offCarAudio) {
        this.offCarAudio = offCarAudio;
    }

    public void setIsShownAdPopup(boolean isShownAdPopup) {
        this.isShownAdPopup = isShownAdPopup;
    }

    /**
     * The brand-ambassador (MGM) query needs a member phone.
     */
    public boolean enableGetBrandAmbassador() {
        // getPhone is called twice and reads memberProfile each time. A null or empty phone
        // disables the query.
        return getPhone() != null && getPhone().length() > 0;
    }

    public static SharedPreferences getLocaleSharedPreferences() {
        // A separate "localeMap" preference file, distinct from "PickTeam". It needs the static
        // context, so it only works after onCreate.
        return TaxiApp.getAppContext().getSharedPreferences("localeMap", Context.MODE_PRIVATE);
    }

    public void updateConfig(Configuration configuration) {
        // Copies the given configuration so that the caller's object is not modified.
        Configuration config = new Configuration(configuration);
        // Copies sLocale into the copy, so this must follow setLocale. A null sLocale is copied as
        // null.
        config.locale = sLocale;
        Resources resources = getResources();
        // Applies the change to this app's resources, so later getString calls return text in the
        // chosen language.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

}
