// Stand-in backend routes (part of the plain backend stand-in, see BackendServer): the main menu,
// profile and e-mail, favourite places, past rides, trip help and blocked drivers.
package com.obtetec.gettaxi.server;

import com.obtetec.gettaxi.server.BackendServer.Request;
import com.obtetec.gettaxi.server.State.Member;
import com.obtetec.gettaxi.server.State.Ride;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Personal page buttons (GetPersonalPageButton), profile update (Update), e-mail (PutEmail),
 * favourite places (FavoriteGet, FavoriteUpdate, FavoriteDelete), a past ride's times and driver
 * score (WidDetailTimeGet, GetRating), the driver's number for a lost item (WorkIdBookCall),
 * comments, complaints and their records (DoComment2, NewComplaint, NewComplaintContent,
 * GetNewComplaintContent) and blocked drivers (GetBlackListDriver, SetBlackListDriver). The help
 * centre's side bar goes out with the login.
 */
final class MenuRoutes {

    private final State state;

    MenuRoutes(State state) {
        this.state = state;
    }

    void register(BackendServer server) {
        try {
            // The menu's server-defined buttons (GetPersonalPageButton) and the help centre's side
            // bar, sent with the login; a test may replace them.
            if (!state.content.has("personal_page")) {
                state.content.put("personal_page", new JSONArray("["
                        + "{'Name':'黑名單司機','Icon':'https://taxiapi.fleetco.example/icon/blacklist.png',"
                        + "'Action':'2','Target':'blacklist_drv'},"
                        + "{'Name':'客服中心','Icon':'https://taxiapi.fleetco.example/icon/help.png',"
                        + "'Action':'2','Target':'csr_entry'}]"));
            }
            if (!state.loginConfig.has("sidebar")) {
                state.loginConfig.put("sidebar", new JSONArray("["
                        + "{'title':'行程問題','typeSetting':4,'url':'https://help.example/trip','csid':'12'},"
                        + "{'title':'客服電話','typeSetting':2,'pageId':'csphone'},"
                        + "{'title':'設定電子郵件','typeSetting':2,'pageId':'setemail'}]"));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.on("GET", "/api/v1/getpersonalpage",
                r -> new JSONObject().put("PersonalPageData", state.content.getJSONArray("personal_page")));
        server.on("/api.20160107/index.py/up", this::updateProfile);
        server.on("PUT", "/api/v1.0/user", this::putEmail);
        server.on("/placeGpsAPI/api/project/doact", this::place);
        server.on("/ccapp/cgi/get.do/widDetailTimeGet", this::workTimes);
        server.redir("sp_sco_get_score_s", this::driverScore);
        server.on("/ccapp/cgi/get.do/widBookCall", this::driverPhone);
        server.on("/ccapp/cgi/get.do/comment2", r -> complaint(r, "comment2"));
        server.on("/ccapp/cgi/get.do/newComplaint", r -> complaint(r, "newComplaint"));
        server.on("/ccapp/cgi/get.do/newComplaintContent", r -> complaint(r, "newComplaintContent"));
        server.on("/ccapp/cgi/get.do/getNewComplaintContent", this::complaints);
        server.on("/ccapp/cgi/get.do/getBlackListDriver", this::blackList);
        server.on("/ccapp/cgi/get.do/setBlackListDriver", this::setBlackList);
    }

    /** up, json phone, password and the profile fields: stores name, title and birth month. */
    private Object updateProfile(Request request) throws Exception {
        JSONObject in = request.json();
        Member m = state.members.get(in.optString("phone"));
        if (m == null || !m.password.equals(in.optString("password"))) {
            return new JSONObject().put("status", "ERR").put("msg", "查無會員");
        }
        m.familyName = in.optString("fm_name");
        m.name = in.optString("name");
        m.sex = in.optString("sex", "M");
        m.birthYear = in.optString("year_of_birth");
        m.birthMonth = in.optString("month_of_birth");
        return new JSONObject().put("status", "OK");
    }

    /**
     * PUT user, form Phone and Email: the confirmed e-mail unchanged answers 204; another one is
     * kept unconfirmed and a confirmation mail goes out (200).
     */
    private Object putEmail(Request request) throws Exception {
        Member m = state.members.get(request.param("Phone"));
        if (m == null) return new JSONObject().put("status", "ERR");
        String mail = request.param("Email");
        if (m.mailConfirmed && mail.equals(m.mail)) return BackendServer.NO_CONTENT;
        m.mail = mail;
        m.mailConfirmed = false;
        return new JSONObject().put("status", "OK").put("Email", mail);
    }

    /**
     * doact?json={sp_name, json}: placeGps_spGetFreqAddr lists the member's favourites of a type
     * (rt_id "0" for none); placeGps_spUpdFreqAddr saves one by type and name, or deletes it when
     * sequence is "-1".
     */
    private Object place(Request request) throws Exception {
        JSONObject outer = request.json();
        JSONObject in = new JSONObject(outer.optString("json", "{}"));
        Member m = state.members.get(in.optString("memid"));
        if (m == null) return new JSONObject().put("status", "ERR").put("rt_id", "0");
        String type = in.optString("type");
        if ("placeGps_spGetFreqAddr".equals(outer.optString("sp_name"))) {
            JSONArray list = new JSONArray();
            for (JSONObject f : m.favorites) {
                if (f.optString("type").equals(type)) list.put(f);
            }
            return new JSONObject().put("status", "OK").put("rt_id", list.length() > 0 ? "1" : "0").put("rt_json", list);
        }
        for (Iterator<JSONObject> it = m.favorites.iterator(); it.hasNext(); ) {
            JSONObject f = it.next();
            if (f.optString("type").equals(type) && f.optString("name").equals(in.optString("name"))) it.remove();
        }
        if (!"-1".equals(in.optString("sequence"))) {
            m.favorites.add(new JSONObject().put("type", type).put("name", in.optString("name"))
                    .put("addr", in.optString("addr")).put("lat", in.optString("lat")).put("lng", in.optString("lng")));
        }
        return new JSONObject().put("status", "OK").put("rt_id", "1");
    }

    /** widDetailTimeGet, json work_id and phone: the times the backend kept of the ride. */
    private Object workTimes(Request request) throws Exception {
        JSONObject in = request.json();
        Ride ride = state.rides.get(in.optString("work_id"));
        if (ride == null || !ride.phone.equals(in.optString("phone"))) {
            return new JSONObject().put("status", "ERR").put("msg", "查無此趟");
        }
        return new JSONObject().put("status", "OK").put("create_time", State.time(ride.requestTime));
    }

    /** Redir token sp_sco_get_score_s, payload "...|driver mid": the driver's score, "" if unknown. */
    private Object driverScore(Request request) throws Exception {
        String[] payload = request.json().optString("payload").split("\\|");
        String mid = payload.length > 4 ? payload[4] : "";
        String score = "";
        for (Ride ride : state.rides.values()) {
            if (ride.car != null && !mid.isEmpty() && mid.equals(ride.car.optString("mid"))) {
                score = ride.car.optString("score");
            }
        }
        return new JSONObject().put("status", "OK").put("pkt_json", new JSONArray().put(new JSONObject().put("rt_avgscore", score)));
    }

    /** widBookCall, json work_id and phone: the number of the ride's driver (car "phone"). */
    private Object driverPhone(Request request) throws Exception {
        JSONObject in = request.json();
        Ride ride = state.rides.get(in.optString("work_id"));
        if (ride == null || !ride.phone.equals(in.optString("phone"))) {
            return new JSONObject().put("status", "ERR").put("msg", "查無此趟");
        }
        return new JSONObject().put("status", "OK").put("call_phone", ride.car == null ? "" : ride.car.optString("phone"));
    }

    /**
     * comment2, newComplaint or newComplaintContent, json encode_phone, work_id, comment ...: kept
     * in State.complaints with the api and the time.
     */
    private Object complaint(Request request, String api) throws Exception {
        JSONObject in = request.json();
        if (!state.members.containsKey(LoginRoutes.decodePhone(in.optString("encode_phone")))) {
            return new JSONObject().put("status", "ERR").put("msg", "查無會員");
        }
        state.complaints.add(in.put("api", api).put("time", State.time(System.currentTimeMillis())));
        return new JSONObject().put("status", "OK");
    }

    /**
     * getNewComplaintContent, json encode_phone and work_id: the member's records of the ride,
     * newest first, as type (cmplt_type or type_id), recall, title (the time) and content.
     */
    private Object complaints(Request request) throws Exception {
        JSONObject in = request.json();
        JSONArray contents = new JSONArray();
        for (int i = state.complaints.size() - 1; i >= 0; i--) {
            JSONObject c = state.complaints.get(i);
            if (c.optString("encode_phone").equals(in.optString("encode_phone")) && c.optString("work_id").equals(in.optString("work_id"))) {
                contents.put(new JSONObject().put("type", c.has("type_id") ? c.optString("type_id") : c.optString("cmplt_type"))
                        .put("recall", c.optString("recall_id")).put("title", c.optString("time")).put("content", c.optString("comment")));
            }
        }
        return new JSONObject().put("status", "OK").put("contents", contents);
    }

    /** getBlackListDriver, json phone: the drivers the member blocked. */
    private Object blackList(Request request) throws Exception {
        Member m = state.members.get(request.json().optString("phone"));
        if (m == null) return new JSONObject().put("status", "ERR");
        return new JSONObject().put("status", "OK").put("drivers", new JSONArray(m.blackList));
    }

    /**
     * setBlackListDriver, json phone, work_id, driver, mode ("1" block, "0" unblock) and the
     * ride's points: blocks the driver with the ride's date and first and last stop, or unblocks.
     */
    private Object setBlackList(Request request) throws Exception {
        JSONObject in = request.json();
        Member m = state.members.get(in.optString("phone"));
        String driver = in.optString("driver");
        if (m == null || driver.isEmpty()) return new JSONObject().put("status", "ERR");
        m.blackList.removeIf(d -> d.optString("driver").equals(driver));
        if ("1".equals(in.optString("mode"))) {
            JSONArray points = in.optJSONArray("points");
            int n = points == null ? 0 : points.length();
            Ride ride = state.rides.get(in.optString("work_id"));
            m.blackList.add(new JSONObject().put("work_id", in.optString("work_id"))
                    .put("date", State.time(ride != null ? ride.requestTime : System.currentTimeMillis()))
                    .put("orig", n > 0 ? points.getJSONObject(0).optString("display") : "")
                    .put("dest", n > 1 ? points.getJSONObject(n - 1).optString("display") : "")
                    .put("driver", driver).put("call_by_was", "0"));
        }
        return new JSONObject().put("status", "OK");
    }
}
