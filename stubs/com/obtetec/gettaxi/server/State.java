// Stand-in backend's in-memory state (part of the plain backend stand-in, see BackendServer):
// members, devices, SMS and calls, rides, and the configured content the app downloads.
package com.obtetec.gettaxi.server;

import com.obtetec.net.Coder1;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything the stand-in knows. Routes run one at a time while holding this object's lock; tests
 * use the synchronized methods (or lock it) to seed and read it.
 */
public final class State {

    /** The number the register screen's "skip" logs in with: a guest (role 44). */
    public static final String GUEST_PHONE = "0900000000";

    /** A member: account, profile and what the login-time calls read. */
    public static final class Member {
        public final String phone;
        public String password;
        public String memberId;
        /** "1" member, "44" guest, "99" test user. */
        public String role = "1";
        public String group = "B002";
        public String familyName = "";
        public String name = "";
        /** M, F or O. */
        public String sex = "M";
        public String birthYear = "";
        public String birthMonth = "";
        public String mail = "";
        public boolean mailConfirmed;
        /** Saved addresses: {"addr": text, "coor": [lng, lat]}. */
        public final JSONArray addrs = new JSONArray();
        public String recommCode = "";
        /** Brand-ambassador id, "" for none. */
        public String pid = "";
        /** Password of the call-car flavour, set by its password SMS. */
        public String callcarPassword = "";
        public boolean firstRegistered;
        /** Customer type (CustInfo): a "shop" may have customer service place its calls (agent); "" for none. */
        public String custType = "";

        Member(String phone, String password) {
            this.phone = phone;
            this.password = password;
        }
    }

    /** A ride (work) and what the app reads of it. */
    public static final class Ride {
        public final String workId;
        public final String phone;
        /** As data/DispatchState: 0 searching, 1 failed, 2 car found, 3 arrived, 5 on car, 6 off car, 9 cancelled ... */
        public int state;
        /** No longer listed (e.g. rated). */
        public boolean closed;
        public long requestTime = System.currentTimeMillis();
        public long findTime;
        /** The car: mid, carid, carno5, car_brand, car_color, carx, cary, score ...; null while none. */
        public JSONObject car;
        /** The stops: {"display", "addr", "gpsx", "gpsy"} ... */
        public final JSONArray points = new JSONArray();
        /** Further sections of the detail answer (pay, pay_state, coupon ...). */
        public final JSONObject detail = new JSONObject();
        /** Chat rings of the driver waiting for the rider (ring_list of the state): {"work_id", "client_id"}. */
        public final JSONArray rings = new JSONArray();
        /** The dispatch request (dispatchV3's json) that created the ride, null for a seeded one. */
        public JSONObject request;

        Ride(String workId, String phone, int state) {
            this.workId = workId;
            this.phone = phone;
            this.state = state;
        }
    }

    /** A company's courier (call-case) account and what its login answers. */
    public static final class CourierAccount {
        public final String account;
        public String password;
        public String companyName = "";
        public String contact = "";
        public String invoiceAddress = "";
        public String phone = "";
        public String cellPhone = "";

        CourierAccount(String account, String password) {
            this.account = account;
            this.password = password;
        }
    }

    public final Map<String, Member> members = new LinkedHashMap<>();
    /** Device uuid to the phone it is bound to. */
    public final Map<String, String> devices = new HashMap<>();
    /** Phones whose caller id was checked by a call, until a login uses it. */
    public final Set<String> calledIn = new HashSet<>();
    /** Texts the backend sent: {phone, text}. */
    public final List<String[]> sentSms = new ArrayList<>();
    public final Map<String, Ride> rides = new LinkedHashMap<>();
    /** Known places and cars on the road (PlaceRoutes). */
    public final Places places = new Places();
    /** "METHOD path" of every request, in order. */
    public final List<String> log = new ArrayList<>();
    /** Sent with every successful login besides the member's own fields (service, business, ...). */
    public final JSONObject loginConfig;
    /** Sent with a failed login: the numbers and prompts of registration (data/LoginSettings). */
    public final JSONObject loginSettings;
    /**
     * Content the app downloads: pay_category, driver_canned_msgs, rating_canned_msgs, banners,
     * in_dispatch_ads, ads (each with "type" and "page"), on_car_prompts, on_car_help, files.
     */
    public final JSONObject content;
    /** Version of on_car_prompts; the app asks again only when it changed. */
    public String promptVersion = "1";
    public String loginVersion = "1";
    /**
     * The chat server's peers as userGetConnParam tells them: the MQTT broker (plain and TLS port)
     * and the SFTP server of its CA file; "" and 0 while nobody runs them (the chat then answers ERR).
     */
    public String chatHost = "";
    public int mqttPort;
    public int mqttSslPort;
    /** MqttInfoItem.mode: 0 plain TCP, 1 TLS with the CA file fetched by SFTP. */
    public int mqttMode;
    public int sftpPort;
    public String sftpUser = "";
    public String sftpPassword = "";
    public String caFile = "";
    /** The rider's canned chat messages (queryroommessageex): {"cannedId", "cannedName"}. */
    public final JSONArray chatCannedMsgs = new JSONArray().put(new JSONObject(Map.of("cannedId", "1", "cannedName", "我在上車處等您")))
            .put(new JSONObject(Map.of("cannedId", "2", "cannedName", "請問還要多久？")));
    /** Rings (widChatRing) and answers (widChatAnswer) of chat rooms, as "work_id client_id", in order. */
    public final List<String> chatRings = new ArrayList<>();
    public final List<String> chatAnswers = new ArrayList<>();
    /** Earlier messages of each work's chat (widChatHistoryList), as ChatItem JSON. */
    public final Map<String, JSONArray> chatHistory = new HashMap<>();
    /** Pictures posted to the chat (widChatUploadImage): work_id to their sizes in bytes. */
    public final Map<String, List<Integer>> chatImages = new HashMap<>();

    /** Courier accounts by account id. */
    public final Map<String, CourierAccount> courierAccounts = new LinkedHashMap<>();
    /** Courier orders (callcasesave), oldest first, in the shape the history reads (CallCaseOrder) plus "Account". */
    public final List<JSONObject> courierOrders = new ArrayList<>();
    /** The package kinds and payment types courier accounts choose from: {"text", "value"}. */
    public final JSONArray courierPackageKinds = new JSONArray().put(new JSONObject(Map.of("text", "文件", "value", "1")))
            .put(new JSONObject(Map.of("text", "包裹", "value", "2")));
    public final JSONArray courierPaymentTypes = new JSONArray().put(new JSONObject(Map.of("text", "月結", "value", "1")))
            .put(new JSONObject(Map.of("text", "現金", "value", "2")));

    private final Random random = new Random();
    private int lastMember;
    private int lastWork = 100000;

    public State() {
        try {
            loginConfig = new JSONObject("{'svc_phone1':'0225550178','svc_phone2':'0225550179','param':{}}");
            loginSettings = new JSONObject("{'phone':'025550100','phone_i':'+88625550100',"
                    + "'sms_phone':'0900555010','sms_phone_i':'+886900555010'}");
            content = new JSONObject("{'pay_category':{'dataList':["
                    + "{'code':'credit','title':'信用卡支付','type':'1','desc':'請選一張卡，掃司機QR碼或輸入司機代碼。'},"
                    + "{'code':'signing','title':'企業電子簽單','type':'3','desc':'請選一張電子簽單，再掃司機QR碼或輸入司機代碼。','noDiscount':'1'}],"
                    + "'mainDescript':'上車後要改用電子付款時使用。','normalTranc':'付款授權中，請稍後',"
                    + "'pollAmountDesc':'請提醒司機輸入金額','needAmountDesc':'按下一步後，由司機輸入',"
                    + "'needAcmountTransactDesc':'先請司機輸入金額後，再等待付款授權完'},"
                    + "'driver_canned_msgs':[{'cannedId':'1','cannedName':'我在上車地點等您','cannedUse':'1'},"
                    + "{'cannedId':'2','cannedName':'請稍等，我馬上到','cannedUse':'1'},"
                    + "{'cannedId':'3','cannedName':'請打電話給我','cannedUse':'1'}],"
                    + "'rating_canned_msgs':["
                    + "{'Rate':1,'TypeList':[{'Id':1,'Type':'繞路'},{'Id':2,'Type':'態度不佳'}]},"
                    + "{'Rate':2,'TypeList':[{'Id':1,'Type':'繞路'},{'Id':3,'Type':'車內不潔'}]},"
                    + "{'Rate':3,'TypeList':[{'Id':3,'Type':'車內不潔'},{'Id':4,'Type':'駕駛不穩'}]},"
                    + "{'Rate':4,'TypeList':[{'Id':5,'Type':'準時到達'},{'Id':6,'Type':'車內整潔'}]},"
                    + "{'Rate':5,'TypeList':[{'Id':5,'Type':'準時到達'},{'Id':7,'Type':'服務親切'}]}],"
                    + "'banners':[],'in_dispatch_ads':[],'ads':[],'on_car_prompts':[],'files':{}}");
            content.put("dispatch_banners", new JSONArray());
            // The services the call-car screen offers: a meter taxi (cash or card; a shop may have
            // customer service place the call) and a fixed-price taxi that needs the destination.
            String pay = "'dynamic_flag_flag':'','dynamic_flag':'','dispatch_cond_flag':'','dispatch_cond':'','fleet_flag':'','fleet':''";
            String condition = "'fleet_id':'B002','data_fleet':'B002','new_desc':'','DphVoucherOveride':0,'dispatch_cond':'',"
                    + "'callCarButton':'','coupon_type':'B','phone':'0225550178',"
                    + "'no_car':'抱歉，附近沒有空車，由於車輛是移動的，再叫一次可能有車。','addr_em':'','busyFlag':'all','busy_jump':'','stopCallCar':0,"
                    + "'range':{'on':'N','lng_max':'180','lng_min':'-180','lat_max':'90','lat_min':'-90'},'coupon-auto':'N',"
                    + "'icon_url':'','show':'all','car_class':'','discount':'','return_trip':'0','routeMin':'','mail_check':'N',"
                    + "'pay':[{'title':'現金','ui':'0'," + pay + "},{'title':'信用卡','ui':'1'," + pay + "}]";
            loginConfig.put("business", new JSONArray("[{'name':'計程車','bfleet_id':'pack-taxi','gps':'0',"
                    + "'range':[-90,90,-180,180],'purpose':'','form':[],'conditions':["
                    + "{'code':'taxi_meter','title':'跳表計費','new_name':'一般計程車','dynamic_flag':'0_','preFare':'N',"
                    + "'coupon_allowed':'1','tipKey':'Y','shop':'Y','in_dispatch':'正在為您尋找附近的計程車，請稍候。'," + condition + "},"
                    + "{'code':'taxi_fix','title':'固定價','new_name':'固定價計程車','dynamic_flag':'fix_','preFare':'Y','mapApi':'google',"
                    + "'coupon_allowed':'0','tipKey':'N','in_dispatch':'正在為您尋找固定價計程車，請稍候。'," + condition + "}]}]"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds (or replaces) a member with this password and name. */
    public synchronized Member seedMember(String phone, String password, String name) {
        Member member = new Member(phone, password);
        member.memberId = String.format(Locale.US, "M%06d", ++lastMember);
        member.name = name;
        member.recommCode = String.format(Locale.US, "R%05d", lastMember);
        members.put(phone, member);
        return member;
    }

    /** Adds (or replaces) a company's courier account. */
    public synchronized CourierAccount seedCourierAccount(String account, String password, String companyName) {
        CourierAccount courier = new CourierAccount(account, password);
        courier.companyName = companyName;
        courierAccounts.put(account, courier);
        return courier;
    }

    /** A new member of phone with a made-up password (registration by SMS or by call). */
    public synchronized Member register(String phone) {
        return seedMember(phone, newPassword(8), "");
    }

    /** The guest that "skip" logs in as; not kept. */
    public Member guest() {
        Member guest = new Member(GUEST_PHONE, "");
        guest.role = "44";
        guest.memberId = "";
        return guest;
    }

    /**
     * An SMS from a phone to the backend. The register text "#7*&lt;Coder1(uuid)&gt;*android*..."
     * binds that device to the phone, registering the phone when it is new; other texts are ignored.
     */
    public synchronized void receiveSms(String from, String text) {
        String[] fields = text.split("\\*");
        if (fields.length < 2 || !"#7".equals(fields[0])) return;
        String uuid;
        try {
            uuid = Coder1.Decode(fields[1]);
        } catch (Exception e) {
            return;
        }
        if (!members.containsKey(from)) register(from);
        devices.put(uuid, from);
    }

    /** A call from a phone to the register number: its caller id is checked for the next login. */
    public synchronized void receiveCall(String from) {
        calledIn.add(from);
    }

    /** The last text the backend sent to phone, null for none. */
    public synchronized String lastSms(String phone) {
        for (int i = sentSms.size() - 1; i >= 0; i--) {
            if (sentSms.get(i)[0].equals(phone)) return sentSms.get(i)[1];
        }
        return null;
    }

    /** A new ride of phone in the given state. */
    public synchronized Ride addRide(String phone, int state) {
        Ride ride = new Ride(String.valueOf(++lastWork), phone, state);
        rides.put(ride.workId, ride);
        return ride;
    }

    /**
     * The ride's search finds a car (state 2): the driver and car are made up from the work id,
     * the car waits about 300 m from the pickup the request named, in the fleet it asked for.
     */
    public synchronized Ride assignCar(String workId) throws JSONException {
        Ride ride = rides.get(workId);
        JSONObject dispatch = ride.request == null ? new JSONObject() : ride.request.optJSONObject("dispatch");
        String digits = String.format(Locale.US, "%05d", Integer.parseInt(workId) % 100000);
        ride.car = new JSONObject().put("mid", "D" + digits).put("carno5", digits)
                .put("carid", "T" + (char) ('A' + digits.charAt(4) - '0') + "A-" + digits.substring(1))
                .put("car_brand", "Toyota").put("car_color", "黃").put("score", "4.9").put("drvDisplay", "林司機")
                .put("afltid_name", dispatch.optString("fleet_id"))
                .put("cary", dispatch.optDouble("lati", 0) + 0.0027).put("carx", dispatch.optDouble("long", 0));
        ride.state = 2;
        ride.findTime = System.currentTimeMillis();
        return ride;
    }

    /** The ride's search ends without a car: 1 none found, 9 cancelled by the service; no longer listed. */
    public synchronized void endSearch(String workId, int state) {
        rides.get(workId).state = state;
        rides.get(workId).closed = true;
    }

    public String newPassword(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        return sb.toString();
    }

    /** The backend's time format, "" for 0. */
    public static String time(long millis) {
        return millis == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).format(new Date(millis));
    }
}
