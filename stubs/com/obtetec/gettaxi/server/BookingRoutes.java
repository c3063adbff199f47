// Stand-in backend routes (part of the plain backend stand-in, see BackendServer): booking a ride in
// advance (settings, estimate, orders, their state and detail, cancel), tours and reminders.
package com.obtetec.gettaxi.server;

import com.obtetec.gettaxi.server.BackendServer.Refusal;
import com.obtetec.gettaxi.server.BackendServer.Request;
import com.obtetec.gettaxi.server.Places.Place;
import com.obtetec.gettaxi.server.State.Booking;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GetBookingSetting, GetBookingEstimate, GetBookingEstimateByFareId, DoBooking, GetBookingOrder, GetBookingOrderDetail,
 * BookingCancelOrder, DoBookingOrderReaded, GetBookingTourList, DoBookingTour, and the reminders
 * (DoBookingRemind, BookingRemindPut, BookingRemindDelete, GetBookingRemindList). Orders (tours
 * included) and reminders are kept in State.bookings and State.reminds; an order is taken only
 * LEAD_MINUTES ahead, unless it is sent now (InTime).
 */
final class BookingRoutes {

    /** The earliest booking the backend takes: this many minutes from now. */
    static final int LEAD_MINUTES = 30;

    private static final String AIRPORTS = "[{'Name':'桃園國際機場第一航廈','Address':'桃園市大園區航站南路9號',"
            + "'Latitude':25.0810,'Longitude':121.2380,'PostalCode':'337','Area1':'桃園市','Area2':'大園區'},"
            + "{'Name':'桃園國際機場第二航廈','Address':'桃園市大園區航站南路9號',"
            + "'Latitude':25.0770,'Longitude':121.2330,'PostalCode':'337','Area1':'桃園市','Area2':'大園區'}]";
    private static final String CARS = "[{'Id':1,'Name':'小客車','Price':800,'BaseMaxPassengers':4,'BaseMinPassengers':1,"
            + "'CarLoadMapping':[{'Passengers':1,'MaxBaggage':3},{'Passengers':2,'MaxBaggage':3},"
            + "{'Passengers':3,'MaxBaggage':2},{'Passengers':4,'MaxBaggage':1}]},"
            + "{'Id':2,'Name':'休旅車','Price':1200,'BaseMaxPassengers':6,'BaseMinPassengers':1,"
            + "'CarLoadMapping':[{'Passengers':1,'MaxBaggage':5},{'Passengers':2,'MaxBaggage':5},{'Passengers':3,'MaxBaggage':4},"
            + "{'Passengers':4,'MaxBaggage':4},{'Passengers':5,'MaxBaggage':3},{'Passengers':6,'MaxBaggage':2}]}]";
    private static final String FEES = "[{'Id':1,'Name':'寵物同行','AddPrice':100},{'Id':2,'Name':'兒童座椅','AddPrice':200}]";

    /** The booking types, in the tab order BookingMainActivity expects (tours at 3 and 4). */
    private final JSONArray settings;
    private final JSONObject tours;
    /** The ways a booking may be paid: cash to the driver. */
    private final JSONArray pay;
    private int lastRemind;
    /** The member who opened the booking screens last (asked for the settings): a tour order, which names only its contact, is theirs. */
    private String member = "";
    private final State state;

    BookingRoutes(State state) {
        this.state = state;
        try {
            settings = new JSONArray("[{'Type':'AirportPickUp','Name':'機場接機','MidwaysCount':0,'CarType':" + CARS
                    + ",'OtherFee':" + FEES + ",'OnLocation':" + AIRPORTS + ",'OffLocation':[]},"
                    + "{'Type':'AirportSeeOff','Name':'機場送機','MidwaysCount':0,'CarType':" + CARS
                    + ",'OtherFee':" + FEES + ",'OffLocation':" + AIRPORTS + "},"
                    + "{'Type':'General','Name':'預約叫車','MidwaysCount':2,'CarType':" + CARS + ",'OtherFee':" + FEES + ",'OffLocation':[]},"
                    + "{'Type':'Tour','Name':'包車','MidwaysCount':2,'DisplayHour':true,'CarType':" + CARS + ",'OtherFee':[],'OffLocation':[],"
                    + "'TourHoursList':[{'Display':'4小時','Hours':4},{'Display':'8小時','Hours':8}]},"
                    + "{'Type':'TourList','Name':'旅遊行程','MidwaysCount':0,'CarType':" + CARS + ",'OtherFee':[],'OffLocation':[]},"
                    + "{'Type':'Delivery','Name':'快送','MidwaysCount':1,'DeliverySizeNote':'包裹長寬高合計150公分以內',"
                    + "'CarType':[{'Id':3,'Name':'快送','Price':300,'BaseMaxPassengers':0,'CarLoadMapping':[{'Passengers':0,'MaxBaggage':5}]}],"
                    + "'OtherFee':[],'OffLocation':[]}]");
            pay = new JSONArray("[{'title':'現金','ui':'0','dynamic_flag_flag':'0','dynamic_flag':'','dispatch_cond_flag':'0',"
                    + "'dispatch_cond':'','fleet_flag':'0','fleet':''}]");
            tours = new JSONObject("{'TourTravelList':[{'TourGroup':'北部','TourTravel':["
                    + tour(11, "九份金瓜石一日遊", 8, 5200, "老街、黃金博物館與陰陽海，含司機導覽。") + ","
                    + tour(12, "陽明山半日遊", 4, 2800, "擎天崗、冷水坑與小油坑。") + "]}]}");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One tour of the catalogue: its card, its detail page and what reserving it offers. */
    private static String tour(int sn, String name, int hours, int price, String about) {
        return "{'Sn':" + sn + ",'Name':'" + name + "','TourGroup':'北部','TourHour':'" + hours + "','Price':'" + price + "','DescNoteList':[],"
                + "'TourDetail':{'DescContentList':[{'Title':'行程介紹','Content':'" + about + "'}],'ImageList':[]},"
                + "'TourOrderInformation':{'Name':'" + name + "','BookingCarTypes':[{'Id':1,'Name':'小客車','Content':'4人座',"
                + "'Price':" + price + ",'OrignalPrice':" + price + ",'BaseMaxPassengers':4,'BaseMinPassengers':1,"
                + "'CarLoadMapping':[{'Passengers':1,'MaxBaggage':3},{'Passengers':2,'MaxBaggage':3},{'Passengers':3,'MaxBaggage':2},"
                + "{'Passengers':4,'MaxBaggage':1}]}],'OnAddressList':[{'Name':'台北市區','AddressSn':1},"
                + "{'Name':'新北市區','AddressSn':2}],'OtherFeeList':[],'DescNoteList':[]}}";
    }

    void register(BackendServer server) {
        server.on("/api/v8.0/bookingsetting", this::settings);
        server.on("/api/v5.0/estimate", this::estimate);
        server.on("/api/v9.0/estimate", this::estimateOfFare);
        server.on("/api/v5.0/appcreateorder", this::create);
        server.on("/api/v5.0/orderstate", this::orders);
        server.on("/api/v5.0/orderstatedetails", this::detail);
        server.on("/api/v3.2/cancelorder", this::cancel);
        server.on("/api/v3.2/customerread", this::read);
        server.on("/api/v8.0/tour/gettourlist", r -> tours);
        server.on("/api/v8.0/tour/createtourorder", this::createTour);
        server.on("POST", "/api/v8.0/notyetstarted", this::addRemind);
        server.on("PUT", "/api/v8.0/notyetstarted", this::putRemind);
        server.on("DELETE", "/api/v8.0/notyetstarted", this::deleteRemind);
        server.on("/api/v8.0/notyetstartedlist", this::reminds);
    }

    /** Query Phone: the booking types for a member, 400 with Msg for an unknown phone. */
    private Object settings(Request request) throws Exception {
        if (!state.members.containsKey(request.param("Phone"))) throw new Refusal(HttpURLConnection.HTTP_BAD_REQUEST, new JSONObject().put("Msg", "請先註冊會員"));
        member = request.param("Phone");
        return new JSONObject().put("IsPartner", false).put("BookingSetting", settings).put("pay", pay);
    }

    /**
     * JSON body Type, DateTime (yyyy/MM/dd HH:mm), OnTaxi, OffTaxi, CarTypeId, Hours, OtherFeeList:
     * the fare and the order's summary, under a new FareId (kept in State.estimates); 400 with Msg
     * when the order cannot be taken.
     */
    private Object estimate(Request request) throws Exception {
        JSONObject in = request.json();
        String refusal = refusal(in, in.optString("Phone"));
        if (refusal != null) throw new Refusal(HttpURLConnection.HTTP_BAD_REQUEST, new JSONObject().put("Msg", refusal));
        JSONObject car = carType(in);
        int price = price(in, car);
        double km = distance(in);
        JSONArray rows = new JSONArray()
                .put(row("預約時間", in.optString("DateTime").trim()))
                .put(row("上車地點", in.getJSONObject("OnTaxi").optString("Address")))
                .put(row("下車地點", in.getJSONObject("OffTaxi").optString("Address")))
                .put(row("車型", car.optString("Name")))
                .put(row("預估車資", "NT$ " + price));
        JSONObject estimate = new JSONObject().put("Status", "Ok").put("FareId", "BF" + (state.estimates.size() + 1))
                .put("Display", new JSONObject().put("TextArray", rows)).put("Button", new JSONObject().put("DisplayString", "確認預約"))
                .put("Storage", new JSONObject().put("Price", price).put("Discount", 0).put("Distance", Math.round(km)));
        state.estimates.put(estimate.getString("FareId"), estimate);
        return estimate;
    }

    /** Query FareId: the estimate issued with that fare id, 400 with Msg for one never issued. */
    private Object estimateOfFare(Request request) throws Exception {
        JSONObject estimate = state.estimates.get(request.param("FareId"));
        if (estimate == null) throw new Refusal(HttpURLConnection.HTTP_BAD_REQUEST, new JSONObject().put("Msg", "查無此報價，請重新估價"));
        return estimate;
    }

    /** JSON body as the estimate's: a new order of the member, or Msg when it cannot be taken. */
    private Object create(Request request) throws Exception {
        JSONObject in = request.json();
        String refusal = refusal(in, in.optString("Phone"));
        if (refusal != null) return new JSONObject().put("Msg", refusal);
        Booking booking = state.addBooking(in.optString("Phone"), in);
        return new JSONObject().put("IsOK", true).put("Type", in.optString("Type")).put("Id", booking.id).put("WorkOrderId", "")
                .put("alert", new JSONObject().put("Message", "預約成功，訂單編號 " + booking.id)
                        .put("ButtonText", "查看訂單").put("Action", "CheckOrder"));
    }

    /**
     * JSON body TourSn, DateTime, OnTaxi, Cash, CarTypeId, Name and Phone of its contact ...: a new order
     * of that tour for the member on the booking screens, kept as a TourList order that ends at the
     * tour, or Msg when it cannot be taken.
     */
    private Object createTour(Request request) throws Exception {
        JSONObject in = request.json().put("Type", "TourList");
        JSONObject tour = null;
        JSONArray groups = tours.getJSONArray("TourTravelList");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray list = groups.getJSONObject(i).getJSONArray("TourTravel");
            for (int j = 0; j < list.length(); j++) {
                if (String.valueOf(list.getJSONObject(j).optInt("Sn")).equals(in.optString("TourSn"))) tour = list.getJSONObject(j);
            }
        }
        if (tour == null) return new JSONObject().put("Msg", "查無此行程");
        in.put("OffTaxi", new JSONObject().put("Address", tour.optString("Name")).put("Lat", in.getJSONObject("OnTaxi").optDouble("Lat"))
                .put("Lng", in.getJSONObject("OnTaxi").optDouble("Lng"))).put("Midways", new JSONArray());
        String refusal = refusal(in, member);
        if (refusal != null) return new JSONObject().put("Msg", refusal);
        Booking booking = state.addBooking(member, in);
        return new JSONObject().put("IsOK", true).put("Id", booking.id)
                .put("alert", new JSONObject().put("Message", "預約成功，訂單編號 " + booking.id)
                        .put("ButtonText", "查看訂單").put("Action", "CheckOrder"));
    }

    /** Query Phone: the member's orders, those still to come (UndoneOrder) and the others (ExpiredOrder). */
    private Object orders(Request request) throws Exception {
        JSONArray undone = new JSONArray();
        JSONArray expired = new JSONArray();
        for (Booking b : state.bookings.values()) {
            if (!b.phone.equals(request.param("Phone"))) continue;
            JSONObject o = b.order;
            JSONArray midways = new JSONArray();
            for (int i = 0; i < o.optJSONArray("Midways").length(); i++) midways.put(o.getJSONArray("Midways").getJSONObject(i).optString("Address"));
            JSONObject row = new JSONObject().put("Id", b.id).put("OrderType", o.optString("Type"))
                    .put("TypeString", setting(o.optString("Type")).optString("Name")).put("UseTime", apiTime(useTime(b)))
                    .put("OnLocation", o.getJSONObject("OnTaxi").optString("Address")).put("Midways", midways)
                    .put("OffLocation", o.getJSONObject("OffTaxi").optString("Address")).put("State", stateText(b))
                    .put("User", o.optString("Name")).put("Phone", b.phone).put("Passengers", o.optInt("Passengers"))
                    .put("Baggage", o.optInt("Baggage")).put("CarType", carType(o).optString("Name")).put("Cash", o.optInt("Cash"))
                    .put("MVPN", "").put("DisplayCancel", active(b));
            (active(b) ? undone : expired).put(row);
        }
        return new JSONObject().put("UndoneOrder", undone).put("ExpiredOrder", expired);
    }

    /** Query Type and Id: the order's rows, its data and what may still be done with it. */
    private Object detail(Request request) throws Exception {
        Booking b = state.bookings.get(Integer.valueOf(request.param("Id")));
        if (b == null || !b.order.optString("Type").equals(request.param("Type"))) {
            return new JSONObject().put("Display", new JSONObject().put("TextArray", new JSONArray()));
        }
        JSONObject o = b.order;
        String useTime = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN).format(useTime(b));
        JSONArray rows = new JSONArray().put(row("訂單編號", String.valueOf(b.id))).put(row("狀態", stateText(b)))
                .put(row("預約時間", useTime)).put(row("上車地點", o.getJSONObject("OnTaxi").optString("Address")))
                .put(row("下車地點", o.getJSONObject("OffTaxi").optString("Address")))
                .put(row("車型", carType(o).optString("Name"))).put(row("乘客人數", String.valueOf(o.optInt("Passengers"))))
                .put(row("車資", "NT$ " + o.optInt("Cash")));
        JSONObject data = new JSONObject().put("Id", String.valueOf(b.id)).put("OrderType", o.optString("Type"))
                .put("State", stateText(b)).put("UseTime", useTime).put("MVPN", "").put("WorkId", "").put("BookWid", "")
                .put("OnAddress", o.getJSONObject("OnTaxi").optString("Address"))
                .put("OffAddress", o.getJSONObject("OffTaxi").optString("Address"));
        return new JSONObject().put("Display", new JSONObject().put("TextArray", rows).put("OrderData", data)
                .put("CancelEnable", active(b)).put("Remind", active(b)));
    }

    /** JSON body Type, OrderId: cancels an order still to come. */
    private Object cancel(Request request) throws Exception {
        Booking b = state.bookings.get(request.json().optInt("OrderId"));
        if (b == null || !active(b)) return new JSONObject().put("IsOK", false).put("Msg", "此訂單已無法取消");
        b.cancelled = true;
        return new JSONObject().put("IsOK", true);
    }

    /** JSON body Type, OrderId: the member has read the order. */
    private Object read(Request request) throws Exception {
        Booking b = state.bookings.get(request.json().optInt("OrderId"));
        if (b != null) b.read = true;
        return new JSONObject().put("IsOK", b != null);
    }

    /** JSON body Phone, NotifyTime, OnAddress, OffAddress, Name ...: a new reminder's Sn. */
    private Object addRemind(Request request) throws Exception {
        JSONObject in = request.json();
        if (!state.members.containsKey(in.optString("Phone"))) throw new Refusal(HttpURLConnection.HTTP_BAD_REQUEST, new JSONObject().put("Msg", "查無會員"));
        state.reminds.put(++lastRemind, in.put("Sn", lastRemind));
        return new JSONObject().put("Sn", lastRemind);
    }

    /** JSON body as a new reminder's, with its Sn: replaces that reminder. */
    private Object putRemind(Request request) throws Exception {
        JSONObject in = request.json();
        JSONObject old = state.reminds.get(in.optInt("Sn"));
        if (old == null || !old.optString("Phone").equals(in.optString("Phone"))) throw new Refusal(HttpURLConnection.HTTP_NOT_FOUND, new JSONObject().put("Msg", "查無此提醒"));
        state.reminds.put(in.optInt("Sn"), in);
        return new JSONObject().put("IsOK", true);
    }

    /** JSON body Sn: removes that reminder. */
    private Object deleteRemind(Request request) throws Exception {
        if (state.reminds.remove(request.json().optInt("Sn")) == null) throw new Refusal(HttpURLConnection.HTTP_NOT_FOUND, new JSONObject().put("Msg", "查無此提醒"));
        return new JSONObject().put("IsOK", true);
    }

    /** Query Phone: the member's reminders, the ride itself 15 minutes after the notify time. */
    private Object reminds(Request request) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject r : state.reminds.values()) {
            if (!r.optString("Phone").equals(request.param("Phone"))) continue;
            Date notify = parse(r.optString("NotifyTime"));
            if (notify == null) continue;
            Date needed = new Date(notify.getTime() + 15 * 60000L);
            list.put(new JSONObject().put("Sn", r.optInt("Sn")).put("Type", r.optString("Type")).put("Name", r.optString("Name"))
                    .put("NotifyTime", apiTime(notify)).put("NeededTime", apiTime(needed))
                    .put("OnLocation", remindPlace(r.optString("OnAddress"))).put("OffLocation", remindPlace(r.optString("OffAddress")))
                    .put("MidwayAddress", r.optJSONArray("MidwayAddress")).put("CarType", r.optInt("CarType"))
                    .put("Passengers", r.optInt("Passengers")).put("Memo", r.optString("Memo"))
                    .put("Status", notify.after(new Date()) ? "提醒中" : "已提醒"));
        }
        return new JSONObject().put("NotYetStartedUnFinishList", list);
    }

    /** A reminder's place as the app sent it (its display), where the geocoder finds it (the first place it names). */
    private JSONObject remindPlace(String address) throws JSONException {
        JSONObject out = new JSONObject().put("Name", address).put("Address", address);
        List<Place> found = state.places.search(address);
        return found.isEmpty() ? out : out.put("Latitude", found.get(0).lat).put("Longitude", found.get(0).lng);
    }

    /** Why an estimate or order of the member cannot be taken, null when it can. */
    private String refusal(JSONObject in, String member) throws JSONException {
        if (!state.members.containsKey(member)) return "請先註冊會員";
        if (setting(in.optString("Type")) == null) return "未提供此預約服務";
        Date time = parse(in.optString("DateTime"));
        if (time == null) return "請選擇預約時間";
        // InTime names an order sent now (a delivery's "leave now"): no lead time
        if (in.optString("InTime").isEmpty() && time.getTime() < System.currentTimeMillis() + LEAD_MINUTES * 60000L) return "預約時間須在" + LEAD_MINUTES + "分鐘之後，請重新選擇";
        JSONObject on = in.optJSONObject("OnTaxi");
        JSONObject off = in.optJSONObject("OffTaxi");
        if (on == null || off == null || on.optDouble("Lat", 0) == 0 || off.optDouble("Lat", 0) == 0) return "請輸入上下車地點";
        return null;
    }

    /** The car type's price, with 20 per km (or 600 per hour of a tour) and the chosen extra fees. */
    private int price(JSONObject in, JSONObject car) throws JSONException {
        int price = car.optInt("Price") + (in.optInt("Hours") > 0 ? 600 * in.optInt("Hours") : (int) Math.round(distance(in) * 20));
        JSONArray fees = setting(in.optString("Type")).getJSONArray("OtherFee");
        JSONArray chosen = in.optJSONArray("OtherFeeList");
        for (int i = 0; chosen != null && i < chosen.length(); i++) {
            for (int j = 0; j < fees.length(); j++) {
                if (fees.getJSONObject(j).optInt("Id") == chosen.optInt(i)) price += fees.getJSONObject(j).optInt("AddPrice");
            }
        }
        return price;
    }

    /** Straight-line km from OnTaxi to OffTaxi. */
    private static double distance(JSONObject in) {
        JSONObject a = in.optJSONObject("OnTaxi");
        JSONObject b = in.optJSONObject("OffTaxi");
        double dLat = Math.toRadians(b.optDouble("Lat") - a.optDouble("Lat"));
        double dLng = Math.toRadians(b.optDouble("Lng") - a.optDouble("Lng")) * Math.cos(Math.toRadians(a.optDouble("Lat")));
        return 6371 * Math.sqrt(dLat * dLat + dLng * dLng);
    }

    private JSONObject setting(String type) throws JSONException {
        for (int i = 0; i < settings.length(); i++) {
            if (settings.getJSONObject(i).optString("Type").equals(type)) return settings.getJSONObject(i);
        }
        return null;
    }

    /** The order's car type, the type's first when CarTypeId names none. */
    private JSONObject carType(JSONObject order) throws JSONException {
        JSONArray cars = setting(order.optString("Type")).getJSONArray("CarType");
        for (int i = 0; i < cars.length(); i++) {
            if (cars.getJSONObject(i).optInt("Id") == order.optInt("CarTypeId")) return cars.getJSONObject(i);
        }
        return cars.getJSONObject(0);
    }

    /** Neither cancelled nor past; an order sent now stays under way for an hour. */
    private static boolean active(Booking b) {
        long running = b.order.optString("InTime").isEmpty() ? 0 : 60 * 60000L;
        return !b.cancelled && useTime(b).getTime() + running > System.currentTimeMillis();
    }

    private static String stateText(Booking b) {
        return b.cancelled ? "已取消" : active(b) ? "預約成功，派車中" : "已結束";
    }

    private static Date useTime(Booking b) {
        return parse(b.order.optString("DateTime"));
    }

    private static JSONObject row(String title, String content) throws JSONException {
        return new JSONObject().put("Title", title).put("Content", content).put("TitleColor", "#757575").put("Color", "#212121");
    }

    /** The app's "yyyy/MM/dd HH:mm" (spaces around it allowed), null when it is not one. */
    private static Date parse(String text) {
        try {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static String apiTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.TAIWAN).format(date);
    }
}
