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
import java.util.LinkedHashSet;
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
        /** Drivers (car ids) the member asked not to be sent again. */
        public final Set<String> blockedDrivers = new LinkedHashSet<>();
        /** Favourite places: {"type": home, company or self, "name", "addr", "lat", "lng"}. */
        public final List<JSONObject> favorites = new ArrayList<>();
        /** Blocked drivers: {"work_id", "date", "orig", "dest", "driver", "call_by_was"}. */
        public final List<JSONObject> blackList = new ArrayList<>();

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
        /** Roof-lamp colour the driver shows at the pickup (red, blue, yellow, green), "" for none. */
        public String lampColor = "";
        /** Phones that joined the ride through its share link: they follow it read-only. */
        public final Set<String> sharedWith = new LinkedHashSet<>();
        /** The passenger's rating as sent (rate, rate_car, comment, cmplt_type ...), null until rated. */
        public JSONObject rating;
        /** Texts the passenger sent the driver (answers to the arrival notice ...). */
        public final List<String> toDriver = new ArrayList<>();
        /** The passenger's answer to "are you on board?": oncar_cfm or oncar_fail, "" before. */
        public String onCarAnswer = "";
        /** The driver's terminal was told the passenger confirmed being on board. */
        public boolean driverToldOnCar;

        Ride(String workId, String phone, int state) {
            this.workId = workId;
            this.phone = phone;
            this.state = state;
        }

        /** The fixed fare quoted before the call (the dispatch's extra_json.fixFare, with a fareid), null for none. */
        public JSONObject dispatchedFare() {
            JSONObject extra = request == null ? null : request.optJSONObject("extra_json");
            JSONObject fare = extra == null ? null : extra.optJSONObject("fixFare");
            return fare == null || fare.optString("fareid").isEmpty() ? null : fare;
        }
    }

    /** A booking order (BookingRoutes): the order as the app sent it, and whether it was cancelled. */
    public static final class Booking {
        public final int id;
        public final String phone;
        /** The appcreateorder body: Type, DateTime, OnTaxi, Midways, OffTaxi, Passengers, CarTypeId ... */
        public final JSONObject order;
        public boolean cancelled;
        public boolean read;

        Booking(int id, String phone, JSONObject order) {
            this.id = id;
            this.phone = phone;
            this.order = order;
        }
    }

    /** A company with signing (e-bill) accounts: its ids, the kind of bill and the members who opened one. */
    public static final class SigningCompany {
        public final String companyId;
        /** The tax id (統一編號) a member types to open an account. */
        public final String taxId;
        public final String name;
        /** bill_type: "1" signing billed to the company, "2" prepaid; "4" and "5" are not listed to members. */
        public String billType = "1";
        /** Its members are known by an id other than their phone (opening asks for it). */
        public boolean memIdNotTel;
        /** What a ride may be signed for: {"taskId", "Name", "task_quota", "accum_quota_flag", "coride_flag"}. */
        public final JSONArray tasks = new JSONArray();
        /** Phones of the members who opened an account, in order. */
        public final List<String> members = new ArrayList<>();
        /** Its signings go by task with co-riders (task_coride_flag; a task's own coride_flag lets it take them), with this help text (coride_help_msg2). */
        public boolean carpool;
        public String carpoolHelpMsg = "";

        SigningCompany(String companyId, String taxId, String name) {
            this.companyId = companyId;
            this.taxId = taxId;
            this.name = name;
        }
    }

    /** A card a member bound through TapPay (BindCard3D); its key and token stand for the card. */
    public static final class Card {
        public final String phone;
        public final String cardKey;
        public final String cardToken;
        /** TapPay's card type: 1 Visa, 2 MasterCard, 3 JCB, 4 UnionPay, 5 American Express. */
        public final String cardType;
        /** Passed its 3-D Secure check; only such a card can be charged. */
        public boolean checked;

        Card(String phone, String cardKey, String cardToken, String cardType) {
            this.phone = phone;
            this.cardKey = cardKey;
            this.cardToken = cardToken;
            this.cardType = cardType;
        }
    }

    /** A taxi the pay gateway knows: the driver code shown in the car, the driver's mid and the car's plate. */
    public static final class Taxi {
        public final String code;
        public final String mid;
        public final String plate;
        /** The fare the driver keyed in for the next payment, "" while none. */
        public String fare = "";

        Taxi(String code, String mid, String plate) {
            this.code = code;
            this.mid = mid;
            this.plate = plate;
        }
    }

    /** A fare payment in a taxi (178 Pay): one per prompt to the driver (FCC07), by its akey. */
    public static final class Payment {
        public final String akey;
        public final String phone;
        public final Taxi taxi;
        public String amount = "";
        public String ecId = "";
        /** How it was paid: card, googlepay, ezpay, pxpay2, icashpay, linepay, jkos, pluspay, point. */
        public String method = "";
        /** "" while open, "541" paid, "540" refused (the codes of the 178 result). */
        public String result = "";
        public String msg = "";
        /** At the prepaid e-bill purse: the account topped up (ppe_prepaid_comid, a company id or the member's phone). */
        public String comid = "";
        /** A partner's package bought at the prepaid purse: the coins it gives ("" for none: the amount). */
        public String points = "";

        Payment(String akey, String phone, Taxi taxi) {
            this.akey = akey;
            this.phone = phone;
            this.taxi = taxi;
        }
    }

    /** A 3-D Secure check waiting for the card holder, by its ec_id: the page's return script and what it confirms. */
    public static final class Check {
        public final String ecId;
        /** The caller's ClientData, decoded: a javascript: URL with [#$1] where the result goes. */
        public final String clientData;
        public final Card card;
        public final Payment payment;

        Check(String ecId, String clientData, Card card, Payment payment) {
            this.ecId = ecId;
            this.clientData = clientData;
            this.card = card;
            this.payment = payment;
        }
    }

    /** A wallet account binding (ezpay, pxpay2, icashpay), by its binding token. */
    public static final class WalletBinding {
        public final String wallet;
        public final String phone;
        public final String bindingToken;
        /** Set when the member authorised the binding on the wallet's page; "" before. */
        public String paymentToken = "";
        public long boundTime;

        WalletBinding(String wallet, String phone, String bindingToken) {
            this.wallet = wallet;
            this.phone = phone;
            this.bindingToken = bindingToken;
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
    /** Booking orders by id, in order (BookingRoutes). */
    public final Map<Integer, Booking> bookings = new LinkedHashMap<>();
    /** Booking estimates by the fare id they were issued with (BookingRoutes), in order. */
    public final Map<String, JSONObject> estimates = new LinkedHashMap<>();
    /** Booking reminders by Sn (BookingRoutes): the notyetstarted body the app sent, with its Phone. */
    public final Map<Integer, JSONObject> reminds = new LinkedHashMap<>();
    /** Trip comments, complaints, lost-item reports: the request's json plus "api" and "time". */
    public final List<JSONObject> complaints = new ArrayList<>();
    /** Bound cards by their CardToken. */
    public final Map<String, Card> cards = new LinkedHashMap<>();
    /** Taxis by driver code. */
    public final Map<String, Taxi> taxis = new LinkedHashMap<>();
    /** Fare payments by akey. */
    public final Map<String, Payment> payments = new LinkedHashMap<>();
    /** 3-D Secure checks by ec_id. */
    public final Map<String, Check> checks = new LinkedHashMap<>();
    /** Wallet bindings by binding token. */
    public final Map<String, WalletBinding> walletBindings = new LinkedHashMap<>();
    /** Bank names by the first six digits of a card number. */
    public final Map<String, String> banks = new HashMap<>();
    /**
     * Whether the wallet services (EZPay, PX Pay, icash pay, LINE Pay, JKO Pay, Plus Pay) pay: false,
     * so every wallet charge is refused, unless a test sets it. Cards and Google Pay go through
     * TapPay and follow TPDSetup.paid.
     */
    public boolean walletsPay;
    /** "METHOD path" of every request, in order. */
    public final List<String> log = new ArrayList<>();
    /** Sent with every successful login besides the member's own fields (service, business, ...). */
    public final JSONObject loginConfig;
    /** Sent with a failed login: the numbers and prompts of registration (data/LoginSettings). */
    public final JSONObject loginSettings;
    /**
     * Content the app downloads: pay_category, driver_canned_msgs, rating_canned_msgs, banners,
     * in_dispatch_ads, ads (each with "type" and "page"), on_car_prompts, on_car_help, files,
     * title_bars (none: the bars keep their own look).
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
    /** Push reports (pushReport.ashx, SavaPushLog.ashx), as "memid pushSn pushStatus", in order. */
    public final List<String> pushReports = new ArrayList<>();
    /** The update prompt (getupdatealert: content, alertButtonList of text and target) for versions below updateBelow. */
    public JSONObject updateAlert = new JSONObject();
    public int updateBelow;
    /** Phones that agreed to the terms (settermreadtime), in order. */
    public final List<String> termReads = new ArrayList<>();

    /** Signing companies by company id (SigningRoutes). */
    public final Map<String, SigningCompany> signingCompanies = new LinkedHashMap<>();
    /** Each member's signed rides (ppe_qry_detailV2 rows), by phone. */
    public final Map<String, JSONArray> signingBills = new HashMap<>();
    /** Signed rides whose stops changed on board (signingCusEditAddr): work id to {ppe_id, points}. */
    public final Map<String, JSONObject> signedRoutes = new HashMap<>();
    /** Each member's recent payments (credit_log rows: created, traded, amount, car, licence, state), by phone. */
    public final Map<String, JSONArray> payLogs = new HashMap<>();
    /** Paper signing slips photographed and uploaded (uploadpic, type voucher): phone to their sizes in bytes. */
    public final Map<String, List<Integer>> paperSlips = new HashMap<>();
    /** E-bill QR codes companies hand out (ebqr_redeem): qrid to the signing item it gives (ppe_id, ppe_comid, ppe_name, taskId, task_name); "tel" once redeemed. */
    public final Map<String, JSONObject> eBillQrs = new HashMap<>();
    /** Co-riders added to a signing (RiderInfo.php), by "company id/signing no": their phones, in order. */
    public final Map<String, List<String>> carpoolRiders = new HashMap<>();
    /** Each member's signing items redeemed from e-bill QR codes (ebqr_list), by phone. */
    public final Map<String, JSONArray> qrSignings = new HashMap<>();

    /** Promo codes the backend knows (upper case) to the coupon each gives: comname, amt, s_txt, callflag, days ... */
    public final Map<String, JSONObject> promoCodes = new HashMap<>();
    /** Each member's coupons (phone to PayCouponBean JSON), in the order they were given. */
    public final Map<String, List<JSONObject>> coupons = new HashMap<>();

    /** Each member's invited friends who joined (phone to their phones). */
    public final Map<String, List<String>> invited = new HashMap<>();
    /** Car calls reported for invite missions (SendInviteData): memid, dflag. */
    public final List<JSONObject> inviteCalls = new ArrayList<>();
    /** The coupon a member gets for entering a friend's referral code (an offer as in promoCodes). */
    public JSONObject referralOffer;

    /** The pay gateway's codes of the M-Points purse and the prepaid e-bill purse (paymvpn_purse, paymvpn_ebill). */
    public static final String POINT_PURSE = "88001";
    public static final String PREPAY_PURSE = "88002";
    /** The most M-Points a member may hold; a top-up may add up to this less the balance. */
    public int pointLimit = 10000;
    /** Each member's M-Points records (MPointRecord JSON), oldest first; the balance is the last new_pts. */
    public final Map<String, List<JSONObject>> pointRecords = new HashMap<>();
    /**
     * Store and driver charges that the M-Points scan reads, by their 32-character QR token, each
     * paid once (MPointPreview JSON: action_desc, origin_opts, opts, discount, drv_type, carno,
     * drv_name, drv_carid, groupid, groupid_name); opts is what the member pays in points.
     */
    public final Map<String, JSONObject> pointCharges = new HashMap<>();

    /** Partners' packages of discount coins by partner id: {"Title", "Items": [{Desc, Memo, Points, Amount, ExpireDay ...}], "BankAllowed"}. */
    public final Map<String, JSONObject> partnerSales = new HashMap<>();
    /** Prepaid e-bill balances (GetPpeBalance) by account: a prepaid company's id, or a member's phone (discount coins). */
    public final Map<String, Integer> prepaid = new HashMap<>();

    /** Discount bills issued and not yet redeemed: bill id to the coins it gives. */
    public final Map<String, Integer> discountBills = new HashMap<>();
    /** Each purse's statements (PointRecord JSON), oldest first, by "purse phone" (sd-amount, discount-amount). */
    public final Map<String, List<JSONObject>> coins = new HashMap<>();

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
            // the wallets offered (data/PaySettings: payid, name, icon url, seq, show, sw = on by default)
            loginConfig.put("Pay3rdList", new JSONArray("[{'payid':'linepay','name':'LINE Pay','url':'https://pay.example/icons/linepay.png','seq':1,'show':'1','sw':'Y'},"
                    + "{'payid':'jkos','name':'街口支付','url':'https://pay.example/icons/jkos.png','seq':2,'show':'1','sw':'N'},"
                    + "{'payid':'ezpay','name':'ezPay 簡單付','url':'https://pay.example/icons/ezpay.png','seq':3,'show':'1','sw':'N'}]"));
            loginSettings = new JSONObject("{'phone':'025550100','phone_i':'+88625550100',"
                    + "'sms_phone':'0900555010','sms_phone_i':'+886900555010'}");
            content = new JSONObject("{'pay_category':{'dataList':["
                    + "{'code':'credit','title':'信用卡支付','type':'1','desc':'請選一張卡，掃司機QR碼或輸入司機代碼。'},"
                    + "{'code':'mpoint','title':'M點數','type':'2','desc':'以M點數付車資，掃司機QR碼或輸入司機代碼。'},"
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
                    + "'banners':[],'in_dispatch_ads':[],'ads':[],'on_car_prompts':[],'files':{},'title_bars':[]}");
            content.put("dispatch_banners", new JSONArray());
            // The services the call-car screen offers: a meter taxi (cash, card, signing, M-Points or discount
            // coins; a shop may have customer service place the call) and a fixed-price taxi that needs the destination.
            String pay = "'dynamic_flag_flag':'','dynamic_flag':'','dispatch_cond_flag':'','dispatch_cond':'','fleet_flag':'','fleet':''";
            String condition = "'fleet_id':'B002','data_fleet':'B002','new_desc':'','DphVoucherOveride':0,'dispatch_cond':'',"
                    + "'callCarButton':'','coupon_type':'B','phone':'0225550178',"
                    + "'no_car':'抱歉，附近沒有空車，由於車輛是移動的，再叫一次可能有車。','addr_em':'','busyFlag':'all','busy_jump':'','stopCallCar':0,"
                    + "'range':{'on':'N','lng_max':'180','lng_min':'-180','lat_max':'90','lat_min':'-90'},'coupon-auto':'N',"
                    + "'icon_url':'','show':'all','car_class':'','discount':'','return_trip':'0','routeMin':'','mail_check':'N',"
                    + "'pay':[{'title':'現金','ui':'0'," + pay + "},{'title':'信用卡','ui':'1'," + pay + "},{'title':'企業電子簽單','ui':'4'," + pay + "},"
                    + "{'title':'M點數','ui':'5'," + pay + "},{'title':'優惠預付款','ui':'7'," + pay + "}]";
            loginConfig.put("business", new JSONArray("[{'name':'計程車','bfleet_id':'pack-taxi','gps':'0',"
                    + "'range':[-90,90,-180,180],'purpose':'','form':[],'conditions':["
                    + "{'code':'taxi_meter','title':'跳表計費','new_name':'一般計程車','dynamic_flag':'0_','preFare':'N',"
                    + "'coupon_allowed':'1','tipKey':'Y','shop':'Y','in_dispatch':'正在為您尋找附近的計程車，請稍候。'," + condition + "},"
                    + "{'code':'taxi_fix','title':'固定價','new_name':'固定價計程車','dynamic_flag':'fix_','preFare':'Y','mapApi':'google',"
                    + "'coupon_allowed':'0','tipKey':'N','in_dispatch':'正在為您尋找固定價計程車，請稍候。'," + condition + "}]}]"));
            // the purses a member tops up at the pay gateway, as a driver code: M-Points and the prepaid e-bills
            loginConfig.getJSONObject("param").put("paymvpn_purse", POINT_PURSE).put("paymvpn_ebill", PREPAY_PURSE);
            addTaxi(POINT_PURSE);
            addTaxi(PREPAY_PURSE);
            referralOffer = new JSONObject().put("comname", "好友推薦禮").put("amt", "100").put("s_txt", "").put("callflag", "active")
                    .put("pcoupon", "").put("dynamic_flag", "").put("zoneid", "").put("dynamic_flag_flag", "").put("receive_key", "")
                    .put("days", 30);
            // the invite message the share screen sends and copies (Recommend's mail_body); the app puts the member's code in
            loginConfig.getJSONObject("param").put("mail_body", "輸入我的推薦碼 @@REFER_CODE@@，首次搭車可得「" + referralOffer.getString("comname")
                    + "」" + referralOffer.getString("amt") + "元優惠券 https://www.ridehub.example/app");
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
        return seedMember(phone, randomCode(8), "");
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

    /** A new booking order of phone (BookingRoutes), numbered from 5001. */
    public synchronized Booking addBooking(String phone, JSONObject order) {
        Booking booking = new Booking(5001 + bookings.size(), phone, order);
        bookings.put(booking.id, booking);
        return booking;
    }

    /** A signing company with one business-trip task of the given monthly quota. */
    public synchronized SigningCompany seedSigningCompany(String companyId, String taxId, String name, int quota) throws JSONException {
        SigningCompany company = new SigningCompany(companyId, taxId, name);
        company.tasks.put(new JSONObject().put("taskId", 1).put("Name", "公務洽公").put("task_quota", quota)
                .put("accum_quota_flag", "N").put("coride_flag", "N"));
        signingCompanies.put(companyId, company);
        return company;
    }

    /** A ride of the member signed to the company's account: a row of the member's used bills. */
    public synchronized JSONObject signRide(String phone, String companyId, int fare, String carNo, String onAddr, String offAddr) throws JSONException {
        SigningCompany company = signingCompanies.get(companyId);
        JSONArray bills = signingBills.computeIfAbsent(phone, p -> new JSONArray());
        JSONObject bill = new JSONObject().put("pp_comid", companyId).put("ppe_com_name", company.name).put("depno", "")
                .put("costctr", "").put("ppe_id", String.format(Locale.US, "%s%05d", companyId, bills.length() + 1))
                .put("fee", String.valueOf(fare)).put("on_addr", onAddr).put("of_addr", offAddr)
                .put("on_time", new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.TAIWAN).format(new Date()))
                .put("fleet_name", "大都會車隊").put("carno", carNo).put("bill_type", company.billType);
        bills.put(bill);
        return bill;
    }

    /** The fares of all rides signed to the company's account (SigningRoutes' quota check). */
    public synchronized int signedTotal(String companyId) {
        int total = 0;
        for (JSONArray bills : signingBills.values()) {
            for (int i = 0; i < bills.length(); i++) {
                JSONObject bill = bills.optJSONObject(i);
                if (companyId.equals(bill.optString("pp_comid"))) total += bill.optInt("fee");
            }
        }
        return total;
    }

    /** A payment of the member in a taxi, now: a row of its payment log. */
    public synchronized void addPayment(String phone, int amount, String carNo, String licence, String result) {
        String now = time(System.currentTimeMillis());
        payLogs.computeIfAbsent(phone, p -> new JSONArray())
                .put(new JSONArray().put(now).put("扣款:" + now).put(String.valueOf(amount)).put(carNo).put(licence).put(result));
    }

    /** A taxi with this driver code, its driver's mid and its plate made from the code. */
    public synchronized Taxi addTaxi(String code) {
        Taxi taxi = new Taxi(code, "D" + code, "TXA-" + code.substring(1));
        taxis.put(code, taxi);
        return taxi;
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

    /** Moves a ride on to a state (2 car found, 3 arrived, 5 on car, 6 off car ...), as the dispatch does. */
    public synchronized void moveRide(Ride ride, int state) {
        ride.state = state;
        if (state == 2 && ride.findTime == 0) ride.findTime = System.currentTimeMillis();
    }

    /** A promo code giving a coupon of amt dollars off, valid for days days. */
    public synchronized void addPromoCode(String code, String companyName, int amt, int days) throws JSONException {
        promoCodes.put(code.toUpperCase(), new JSONObject().put("comname", companyName).put("amt", String.valueOf(amt))
                .put("s_txt", "").put("callflag", "active").put("pcoupon", "").put("dynamic_flag", "").put("zoneid", "")
                .put("dynamic_flag_flag", "").put("receive_key", "").put("days", days));
    }

    /** The member's coupons (a live list). */
    public synchronized List<JSONObject> coupons(String phone) {
        return coupons.computeIfAbsent(phone, p -> new ArrayList<>());
    }

    /** The friends the member invited who joined (a live list). */
    public synchronized List<String> invited(String phone) {
        return invited.computeIfAbsent(phone, p -> new ArrayList<>());
    }

    /** The member's M-Points records (a live list). */
    public synchronized List<JSONObject> pointRecords(String phone) {
        return pointRecords.computeIfAbsent(phone, p -> new ArrayList<>());
    }

    /** The member's M-Points balance. */
    public synchronized int points(String phone) {
        List<JSONObject> records = pointRecords(phone);
        return records.isEmpty() ? 0 : records.get(records.size() - 1).optInt("new_pts");
    }

    /** Adds quota points (negative to spend) to the member's balance, recorded with title and type. */
    public synchronized void addPoints(String phone, int quota, String title, String type) throws JSONException {
        int old = points(phone);
        String now = time(System.currentTimeMillis());
        pointRecords(phone).add(new JSONObject().put("trans_dt", now.substring(0, 10)).put("trans_tm", now.substring(11))
                .put("trans_title", title).put("trans_type", type).put("trans_quota", (quota > 0 ? "+" : "") + quota)
                .put("old_pts", String.valueOf(old)).put("new_pts", String.valueOf(old + quota)).put("trans_memo", "").put("cust_memo", ""));
    }

    /** Spends quota of the member's points, recorded with title: the refusal when the balance is too small, else null. */
    public synchronized String spendPoints(String phone, int quota, String title) throws JSONException {
        int balance = points(phone);
        if (balance < quota) return "點數不足，尚有 " + balance + " 點";
        addPoints(phone, -quota, title, "扣點");
        return null;
    }

    /** Whether the driver code is one of the purses. */
    public boolean isPurse(String code) {
        return POINT_PURSE.equals(code) || PREPAY_PURSE.equals(code);
    }

    /**
     * A paid payment at a purse tops it up by its amount: M-Points, or the prepaid e-bill purse of
     * the company (a member's phone: the discount coins). False for a fare in a taxi.
     */
    public synchronized boolean topUp(Payment p) throws JSONException {
        if (POINT_PURSE.equals(p.taxi.code)) {
            addPoints(p.phone, Integer.parseInt(p.amount), "點數儲值", "儲值");
            return true;
        }
        if (PREPAY_PURSE.equals(p.taxi.code)) {
            prepaid.merge(p.comid, Integer.parseInt(p.points.isEmpty() ? p.amount : p.points), Integer::sum);
            return true;
        }
        return false;
    }

    /** The statements of the member's purse (a live list). */
    public synchronized List<JSONObject> coins(String purse, String phone) {
        return coins.computeIfAbsent(purse + " " + phone, p -> new ArrayList<>());
    }

    public String randomCode(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        return sb.toString();
    }

    /** The backend's time format, "" for 0. */
    public static String time(long millis) {
        return millis == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).format(new Date(millis));
    }
}
