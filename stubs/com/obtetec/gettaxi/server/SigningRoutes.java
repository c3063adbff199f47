// Stand-in backend routes (part of the plain backend stand-in, see BackendServer): corporate
// signing (e-bill) accounts, the rides signed to them, and the member's payment log.
package com.obtetec.gettaxi.server;

import com.obtetec.gettaxi.server.BackendServer.Request;
import com.obtetec.gettaxi.server.State.SigningCompany;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Company look-up by tax id (GetSigningTaxCinfo), opening an account (OpenSigning), the accounts'
 * state (GetSigningAuthState), the member's accounts (GetSigningListV2, SigningListGet), the rides
 * signed (QryUsedSigning, UpdateUsedSigning), the payment log (GetPayLog), paper slips (UploadPaperSigningBill)
 * e-bill QR codes redeemed (DoEBillRedeem, GetQRSigningList), a task's quota (SigningCheckLmtTask) and the
 * fare paid by signing (Signing178Pay, Signing178PayState) and a signing's co-riders (SigningCarpoolAdd, Get,
 * Delete) and the QR a co-rider shows (SigningCarpoolQrcodeGet), the account a ride is signed to (SigningGet)
 * and its route changed on board (SigningCusEditAddr), all from the State.
 */
final class SigningRoutes {

    private final State state;

    SigningRoutes(State state) {
        this.state = state;
    }

    void register(BackendServer server) {
        server.on("/ebill/ppe_get_tax_cinfo.php", this::companies);
        server.on("/ppe/authupload.ashx", this::open);
        server.on("/ppe/authstatus.ashx", this::authState);
        server.on("/ebill/ppe_get_uinfo2.php", r -> accounts(r.json().optString("tel"), r.json().optString("ppe_comid"), r.json().optString("bill_type")));
        server.redir("ppe_get_uinfo2", r -> accounts(r.json().optString("mid"), "", ""));
        server.redir("ppe_qry_detail", this::usedBills);
        server.redir("ppe_upd_ppe2", this::editBill);
        server.on("/paygw.20141020/act.do/credit_log", this::payLog);
        server.on("/mtaxiapi/api/mtaxi/uploadpic", this::paperSlip);
        server.on("/ebill/ebqr_redeem.php", this::redeem);
        server.on("/ebill/ppe_get_uinfo3.php", r -> accounts(r.json().optString("tel"), r.json().optString("ppe_comid"), r.json().optString("bill_type")));
        server.redir("ppe_chk_lmt", this::checkQuota);
        server.redir("ppe_recall_rideui", this::rideAccount);
        server.on("/ccapp/cgi/get.do/signingCusEditAddr", this::editRoute);
        server.on("/ccapp/cgi/get.do/pay2HostGw", this::signedPay);
        server.on("/ccapp/cgi/get.do/payWidStateGet", this::signedPayState);
        server.on("/ebill/RiderInfo.php", this::riders);
        server.on("/ebill/GenCorideQr.php", this::coRiderQr);
        server.on("/ebill/ebqr_list.php", r -> new JSONObject().put("pkt_json", state.qrSignings.getOrDefault(r.json().optString("tel"), new JSONArray())));
    }

    /** json ppe_comid (what the member typed, a tax id): the companies with that tax id. */
    private Object companies(Request request) throws Exception {
        String taxId = request.json().optString("ppe_comid");
        JSONArray found = new JSONArray();
        for (SigningCompany company : state.signingCompanies.values()) {
            if (company.taxId.equals(taxId)) {
                found.put(new JSONObject().put("ppe_comid", company.companyId).put("cname", company.name)
                        .put("memIdNotTel", company.memIdNotTel ? "Y" : "N"));
            }
        }
        return new JSONObject().put("pkt_json", found);
    }

    /** memid, comid: the member gets an account of the company; payload.msg says how it went. */
    private Object open(Request request) throws Exception {
        SigningCompany company = state.signingCompanies.get(request.param("comid"));
        String phone = request.param("memid");
        String msg;
        if (company == null) {
            msg = "查無此企業，請確認統一編號。";
        } else if (!state.members.containsKey(phone)) {
            msg = "查無此會員。";
        } else if (company.members.contains(phone)) {
            msg = "您已開通「" + company.name + "」的企業簽單。";
        } else {
            company.members.add(phone);
            msg = "已開通「" + company.name + "」的企業簽單。";
        }
        return new JSONObject().put("payload", new JSONObject().put("msg", msg));
    }

    /** memid: the companies the member has an account with. */
    private Object authState(Request request) throws Exception {
        JSONArray result = new JSONArray();
        for (SigningCompany company : state.signingCompanies.values()) {
            if (company.members.contains(request.param("memid"))) {
                result.put(new JSONObject().put("com_name", company.name).put("auth_status", "已開通").put("bill_type", company.billType));
            }
        }
        return new JSONObject().put("auth_result", result);
    }

    /** The member's accounts, of one company and one bill type when they are given (bill_type 5: the discount account). */
    private Object accounts(String phone, String companyId, String billType) throws Exception {
        JSONArray result = new JSONArray();
        for (SigningCompany company : state.signingCompanies.values()) {
            int index = company.members.indexOf(phone);
            if (index < 0 || !companyId.isEmpty() && !companyId.equals(company.companyId)
                    || !billType.isEmpty() && !billType.equals(company.billType)) {
                continue;
            }
            result.put(new JSONObject().put("ppe_comid", company.companyId).put("cname", company.name).put("ver", "1")
                    .put("ppe_id", String.format(Locale.US, "%s-%03d", company.companyId, index + 1)).put("ppe_tel", phone)
                    .put("depno", "").put("bill_type", company.billType).put("memIdNotTel", company.memIdNotTel ? "Y" : "N")
                    .put("task_coride_flag", company.carpool ? "Y" : "N").put("coride_help_msg2", company.carpoolHelpMsg)
                    .put("task", company.tasks));
        }
        // the member's own discount prepaid account, open once discount coins were topped up for the phone
        if ("5".equals(billType) && state.prepaid.containsKey(phone) && (companyId.isEmpty() || companyId.equals(phone))) {
            result.put(new JSONObject().put("ppe_comid", phone).put("cname", "優惠預付款").put("ver", "1").put("ppe_id", phone + "-001")
                    .put("ppe_tel", phone).put("depno", "").put("bill_type", "5").put("task", new JSONArray()));
        }
        return new JSONObject().put("pkt_json", result);
    }

    /** payload "ppe_recall_rideui|ppe_id": the account a ride is signed to (as in the member's accounts), {} for none. */
    private Object rideAccount(Request request) throws Exception {
        String payload = request.json().optString("payload");
        String id = payload.substring(payload.indexOf('|') + 1);
        for (SigningCompany company : state.signingCompanies.values()) {
            for (String phone : company.members) {
                JSONArray own = ((JSONObject) accounts(phone, company.companyId, "")).getJSONArray("pkt_json");
                if (own.getJSONObject(0).optString("ppe_id").equals(id)) return own.getJSONObject(0);
            }
        }
        return new JSONObject();
    }

    /** json work_id, ppe_id, points: the route a signed ride took after its stops changed on board is kept for its bill. */
    private Object editRoute(Request request) throws Exception {
        JSONObject in = request.json();
        if (!state.rides.containsKey(in.optString("work_id"))) return new JSONObject().put("status", "ERR");
        state.signedRoutes.put(in.optString("work_id"), new JSONObject().put("ppe_id", in.optString("ppe_id")).put("points", in.optJSONArray("points")));
        return new JSONObject().put("status", "OK");
    }

    /** payload "ppe_qry_detailV2|{tel, ...}": the rides the member signed. */
    private Object usedBills(Request request) throws Exception {
        String payload = request.json().optString("payload");
        String phone = new JSONObject(payload.substring(payload.indexOf('|') + 1)).optString("tel");
        return new JSONObject().put("pkt_json", state.signingBills.getOrDefault(phone, new JSONArray()));
    }

    /** payload "ppe_upd_ppe2|{tel, ppe_id, costctr, memo, memo2, pakmemo}": the member's signed ride gets them; retid 1 when found. */
    private Object editBill(Request request) throws Exception {
        String payload = request.json().optString("payload");
        JSONObject in = new JSONObject(payload.substring(payload.indexOf('|') + 1));
        JSONArray bills = state.signingBills.getOrDefault(in.optString("tel"), new JSONArray());
        for (int i = 0; i < bills.length(); i++) {
            JSONObject bill = bills.getJSONObject(i);
            if (bill.optString("ppe_id").equals(in.optString("ppe_id"))) {
                for (String key : new String[] {"costctr", "memo", "memo2", "pakmemo"}) bill.put(key, in.optString(key));
                return new JSONObject().put("retid", "1");
            }
        }
        return new JSONObject().put("retid", "0");
    }

    /** json phone: the member's payments; ERR for a phone the backend does not know. */
    private Object payLog(Request request) throws Exception {
        String phone = request.json().optString("phone");
        if (!state.members.containsKey(phone)) return new JSONObject().put("status", "ERR");
        return new JSONObject().put("status", "OK").put("available", "1").put("pkt_o", state.payLogs.getOrDefault(phone, new JSONArray()));
    }

    /** json type voucher, id phone, a multipart "file": the member's paper slip is kept; rt_id 1 when it is. */
    private Object paperSlip(Request request) throws Exception {
        JSONObject in = request.json();
        String phone = in.optString("id");
        if (!"voucher".equals(in.optString("type")) || !state.members.containsKey(phone) || !request.body.contains("name=\"file\"")) {
            return new JSONObject().put("rt_id", "0");
        }
        state.paperSlips.computeIfAbsent(phone, k -> new ArrayList<>()).add(request.body.length());
        return new JSONObject().put("rt_id", "1");
    }

    /** json tel, qrid: the QR's signing item becomes the member's; page_id voucher_usable opens their list. */
    private Object redeem(Request request) throws Exception {
        JSONObject in = request.json();
        String phone = in.optString("tel");
        JSONObject item = state.eBillQrs.get(in.optString("qrid"));
        if (item == null) {
            return new JSONObject().put("status", "ERR").put("msg", "查無此電子簽單，請確認QR碼。").put("page_id", "");
        }
        if (item.has("tel")) {
            return new JSONObject().put("status", "ERR").put("msg", "此電子簽單已兌換。")
                    .put("page_id", phone.equals(item.optString("tel")) ? "voucher_usable" : "");
        }
        item.put("tel", phone);
        state.qrSignings.computeIfAbsent(phone, k -> new JSONArray()).put(item);
        return new JSONObject().put("status", "OK").put("msg", "").put("page_id", "voucher_usable");
    }

    /** payload "ppe_chk_lmt|{ppe_comid, tel, ppe_id, task_id}": retid 1 while the company's rides signed stay under the task's quota. */
    private Object checkQuota(Request request) throws Exception {
        String payload = request.json().optString("payload");
        JSONObject in = new JSONObject(payload.substring(payload.indexOf('|') + 1));
        SigningCompany company = state.signingCompanies.get(in.optString("ppe_comid"));
        if (company == null || !company.members.contains(in.optString("tel"))) {
            return new JSONObject().put("retid", "0").put("msg", "查無此企業簽單帳號。");
        }
        for (int i = 0; i < company.tasks.length(); i++) {
            JSONObject task = company.tasks.getJSONObject(i);
            if (task.optInt("taskId") == in.optInt("task_id")) {
                if (state.signedTotal(company.companyId) < task.optInt("task_quota")) return new JSONObject().put("retid", "1");
                return new JSONObject().put("retid", "0").put("msg", "「" + task.optString("Name") + "」本月額度已用完，無法使用企業簽單。");
            }
        }
        return new JSONObject().put("retid", "0").put("msg", "查無此簽單任務。");
    }

    /** json akey, amount, voucher{id, ppe_comid}: the prompted payment is paid by the company and the ride signed; work_id is its akey. */
    private Object signedPay(Request request) throws Exception {
        JSONObject in = request.json();
        JSONObject voucher = in.optJSONObject("voucher");
        State.Payment payment = state.payments.get(in.optString("akey"));
        SigningCompany company = voucher == null ? null : state.signingCompanies.get(voucher.optString("ppe_comid"));
        if (payment == null || company == null || !company.members.contains(payment.phone)) {
            return new JSONObject().put("work_id", "");
        }
        payment.amount = in.optString("amount");
        payment.method = "signing";
        payment.result = "541";
        payment.msg = "簽單付款成功，車資 NT$" + payment.amount;
        payment.taxi.fare = "";
        state.signRide(payment.phone, company.companyId, Integer.parseInt(payment.amount), payment.taxi.code, "", "");
        return new JSONObject().put("work_id", payment.akey);
    }

    /** json work_id (the payment's akey): pay_state OK with code 1 once the fare is signed, else ERR (still open). */
    private Object signedPayState(Request request) throws Exception {
        State.Payment payment = state.payments.get(request.json().optString("work_id"));
        if (payment == null || !"signing".equals(payment.method)) {
            return new JSONObject().put("pay_state", new JSONObject().put("status", "ERR"));
        }
        return new JSONObject().put("pay_state", new JSONObject().put("status", "OK").put("code", "541".equals(payment.result) ? "1" : "0"));
    }

    /**
     * JSON PpeComid, RiderTel, RiderQuota (optional): the QR a member of the company shows to join another member's
     * signing as co-rider (QrData, read by RiderInfo's ADD) and what to do with it (QrHelpMsg).
     */
    private Object coRiderQr(Request request) throws Exception {
        JSONObject in = request.json();
        SigningCompany company = state.signingCompanies.get(in.optString("PpeComid"));
        String rider = in.optString("RiderTel");
        if (company == null || !company.members.contains(rider)) {
            return new JSONObject().put("Svc", 1).put("Api_ret", 0).put("Msg", "查無此企業簽單帳號。");
        }
        JSONObject qr = new JSONObject().put("RiderTel", rider).put("PpeComid", company.companyId).putOpt("RiderQuota", in.opt("RiderQuota"));
        return new JSONObject().put("Svc", 1).put("Api_ret", 1).put("QrData", qr.toString())
                .put("QrHelpMsg", "請同車的「" + company.name + "」簽單乘客掃描此QR碼，將您加入共乘。");
    }

    /**
     * json Cmd ADD (QrData: the co-rider's QR, {"RiderTel"}; none: the member alone), QRY or DEL (RiderTel), PpeComid, MainTel, PpeId:
     * the co-riders of the member's signing after the command; Svc/Api_ret 1 when it was done.
     */
    private Object riders(Request request) throws Exception {
        JSONObject in = request.json();
        SigningCompany company = state.signingCompanies.get(in.optString("PpeComid"));
        if (company == null || !company.members.contains(in.optString("MainTel"))) {
            return new JSONObject().put("Svc", 1).put("Api_ret", 0).put("Msg", "查無此企業簽單帳號。");
        }
        List<String> riders = state.carpoolRiders.computeIfAbsent(company.companyId + "/" + in.optString("PpeId"), k -> new ArrayList<>());
        String cmd = in.optString("Cmd");
        if ("ADD".equals(cmd) && in.has("QrData")) {
            String rider = new JSONObject(in.optString("QrData", "{}")).optString("RiderTel");
            if (!state.members.containsKey(rider) || rider.equals(in.optString("MainTel"))) {
                return new JSONObject().put("Svc", 1).put("Api_ret", 0).put("Msg", "無效的共乘人QR碼。");
            }
            if (!riders.contains(rider)) riders.add(rider);
        } else if ("DEL".equals(cmd)) {
            riders.remove(in.optString("RiderTel"));
        }
        JSONArray list = new JSONArray();
        for (String rider : riders) list.put(new JSONObject().put("RiderTel", rider));
        return new JSONObject().put("Svc", 1).put("Api_ret", 1).put("Msg", "").put("RidersInfo", list);
    }
}
