// Stand-in backend routes (part of the plain backend stand-in, see BackendServer): login,
// registration (SMS, caller id, password, guest) and the member's own data.
package com.obtetec.gettaxi.server;

import com.obtetec.gdt.GdtCoder;
import com.obtetec.gettaxi.server.BackendServer.Request;
import com.obtetec.gettaxi.server.State.Member;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Login (asynctask/DoLogin), the member's profile, e-mail, first-registration and brand-ambassador
 * calls made after it, and the call-car flavour's password SMS and binding.
 */
final class LoginRoutes {

    /** DoLogin.CODE_PASSWORD_WRONG: a known phone on an unbound device needs its password. */
    static final String CODE_PASSWORD = "198";
    /** DoLogin.CODE_ERROR: an unknown phone must have its caller id checked by a call. */
    static final String CODE_CALL = "199";
    /** A login without phone from a device bound to no member. */
    static final String CODE_UNKNOWN_DEVICE = "197";

    private final State state;

    LoginRoutes(State state) {
        this.state = state;
    }

    void register(BackendServer server) {
        server.on("/ccapp/cgi/get.do/packLoginV2", this::login);
        server.on("/ccapp/cgi/get.do/memInfoV2", this::profile);
        server.on("GET", "/api/v1.0/user", this::email);
        server.on("/ReferDef/Registered.ashx", this::firstRegister);
        server.on("/ads/advweb/getpid", r -> new JSONObject().put("pid", member(r.param("phone")) == null ? "" : member(r.param("phone")).pid));
        server.on("/openApi/cgi/get.do/ccappSmsPasswd", this::smsPassword);
        server.on("/openApi/cgi/get.do/ccappPhoneBindByPasswd", this::bindByPassword);
    }

    /**
     * json: encode_phone (TaxiApp.getEncodePhone), password, uuid. No phone: the member the device
     * is bound to. The guest phone without password: the guest. Else the phone's member when the
     * password matches, or without password when the device is bound to it or the phone just
     * called in (which registers a new phone). A successful login binds the device.
     */
    private Object login(Request request) throws Exception {
        JSONObject in = request.json();
        String phone = decodePhone(in.optString("encode_phone"));
        String password = in.optString("password");
        String uuid = in.optString("uuid");
        Member member;
        if (phone.isEmpty()) {
            member = state.members.get(state.devices.get(uuid));
            if (member == null) return failure(CODE_UNKNOWN_DEVICE, "此裝置尚未註冊");
        } else if (State.GUEST_PHONE.equals(phone) && password.isEmpty()) {
            return success(state.guest());
        } else {
            member = state.members.get(phone);
            boolean trusted = !uuid.isEmpty() && phone.equals(state.devices.get(uuid));
            if (state.calledIn.remove(phone)) {
                if (member == null) member = state.register(phone);
                trusted = true;
            }
            if (member == null) return failure(CODE_CALL, "門號尚未認證");
            if (password.isEmpty() ? !trusted : !password.equals(member.password)) {
                return failure(CODE_PASSWORD, "密碼錯誤");
            }
        }
        if (!uuid.isEmpty()) state.devices.put(uuid, member.phone);
        return success(member);
    }

    private JSONObject success(Member member) throws Exception {
        return new JSONObject(state.loginConfig.toString()).put("status", "OK").put("phone", member.phone).put("short_phone", member.phone)
                .put("password", member.password).put("role", member.role).put("group", member.group)
                .put("enterprise_id", "").put("cust_id", member.memberId)
                .put("login_version", state.loginVersion).put("version_info", new JSONObject());
    }

    private JSONObject failure(String code, String msg) throws Exception {
        return new JSONObject(state.loginSettings.toString()).put("status", "ERR").put("code", code).put("msg", msg);
    }

    /** memInfoV2, json encode_short_phone: the profile MemberProfile.setMemberProfile reads. */
    private Object profile(Request request) throws Exception {
        Member m = member(decodePhone(request.json().optString("encode_short_phone")));
        if (m == null) return new JSONObject().put("status", "ERR").put("msg", "查無會員");
        return new JSONObject().put("status", "OK").put("fm_name", m.familyName).put("name", m.name)
                .put("sex", m.sex).put("year_of_birth", m.birthYear).put("month_of_birth", m.birthMonth)
                .put("group_hunting", "1").put("addrs", m.addrs);
    }

    /** GET user?Phone=: the e-mail and whether it is confirmed. */
    private Object email(Request request) throws Exception {
        Member m = member(request.param("Phone"));
        if (m == null) return new JSONObject().put("status", "ERR");
        return new JSONObject().put("Email", m.mail).put("EmailConfirmed", m.mailConfirmed ? "1" : "0");
    }

    /** Registered.ashx, json memid: marks the member's first login as recorded. */
    private Object firstRegister(Request request) throws Exception {
        Member m = member(request.json().optString("memid"));
        if (m == null) return new JSONObject().put("status", "ERR");
        m.firstRegistered = true;
        return new JSONObject().put("status", "OK");
    }

    /**
     * ccappSmsPasswd, form phone: a new call-car password for the member, sent to the phone by SMS
     * as "tmcCC*" + its GdtCoder text keyed with the phone.
     */
    private Object smsPassword(Request request) throws Exception {
        Member m = member(request.param("phone"));
        if (m == null) return new JSONObject().put("status", "ERR").put("msg", "您不是合作會員。");
        m.callcarPassword = state.randomCode(6);
        byte[] coded = GdtCoder.Decode(m.callcarPassword.getBytes(StandardCharsets.UTF_8), m.phone);
        state.sentSms.add(new String[]{m.phone, "tmcCC*" + GdtCoder.ByteToString(coded)});
        return new JSONObject().put("status", "OK");
    }

    /** ccappPhoneBindByPasswd, form phone, passwd, uuid: binds the device when the password holds. */
    private Object bindByPassword(Request request) throws Exception {
        Member m = member(request.param("phone"));
        if (m == null || m.callcarPassword.isEmpty() || !m.callcarPassword.equals(request.param("passwd"))) {
            return new JSONObject().put("status", "ERR").put("msg", "密碼錯誤，請重新取得密碼簡訊。");
        }
        state.devices.put(request.param("uuid"), m.phone);
        return new JSONObject().put("status", "OK");
    }

    /** The member of phone; the guest for the guest phone; null for an unknown one. */
    private Member member(String phone) {
        return State.GUEST_PHONE.equals(phone) ? state.guest() : state.members.get(phone);
    }

    /** Inverse of TaxiApp.getEncodePhone (each digit d sent as 'A' + d). */
    static String decodePhone(String encoded) {
        StringBuilder sb = new StringBuilder();
        for (char c : encoded.toCharArray()) sb.append((char) (c - 'A' + '0'));
        return sb.toString();
    }
}
