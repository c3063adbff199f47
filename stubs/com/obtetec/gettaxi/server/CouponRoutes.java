// Stand-in backend routes (part of the plain backend stand-in, see BackendServer): promo codes and
// the coupons they give each member; discount coins; M-Points; referrals.
package com.obtetec.gettaxi.server;

import com.obtetec.gettaxi.server.BackendServer.Request;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Redeeming a promo code (OpenCoupon) and the member's usable and used coupons (GetCouponV6);
 * discount coins and tickets: redeeming a bill (RedeemDiscountBillP2), balances, statements and
 * usable tickets (GetDiscountBalance, GetDiscountTicketBalance, GetDiscountRecordP2,
 * GetDiscountTicketRecord, GetDiscountUsableTicket); M-Points balance, records and how much more
 * may be topped up (GetMPointBalance, GetMPointRecord, GetMPointAddMaximum), and store or driver
 * charges paid with them (GetMPointTransPreview, GetMPointTransResponse); prepaid e-bill balances
 * of companies and members (GetPrepayPpeBalance), partners' packages of them
 * (GetPartnerSalesItem); referrals: the friends the member invited (GetRecomSuccessList,
 * QryInvite, the ambassador's record page), a friend's code entered as a promo code; an invited
 * member's invite mission (StopMissionGet) and the calls it reports (SendInviteData).
 */
final class CouponRoutes {

    /** What the M-Points scan is told of a token that stands for no unpaid charge. */
    private static final String NO_CHARGE = "查無此筆交易，或已付款";

    private final State state;

    CouponRoutes(State state) {
        this.state = state;
    }

    void register(BackendServer server) {
        server.on("/promocode/open", this::openPromoCode);
        server.on("/coupapi/qry_coupon.php", this::coupons);
        server.on("/MPoint/1.0.0t/GetClientBalance.ashx", this::pointBalance);
        server.on("/MPoint/1.0.0t/GetClientTransRecords.ashx", this::pointRecords);
        server.on("/MPoint/1.0.0t/GetClientAddUpper.ashx", r -> new JSONObject().put("err_msg", "null").put("hint_msg", "")
                .put("memid", r.param("memid")).put("add_val", Math.max(0, state.pointLimit - state.points(r.param("memid")))));
        server.on("/MPoint/1.0.0t/GetPpeBalance.ashx", this::prepaidBalance);
        server.on("/MPoint/1.0.0t/GetTransPreview.ashx", r -> {
            JSONObject charge = state.pointCharges.get(r.param("token"));
            if (charge == null) return new JSONObject().put("err_msg", NO_CHARGE);
            return new JSONObject(charge.toString()).put("token", r.param("token")).put("err_msg", "null");
        });
        server.on("/MPoint/1.0.0t/GetTransResponse.ashx", this::payCharge);
        server.on("/api/v1.1/sd-amount/redeem", this::redeemBill);
        server.on("/api/v1.0/getpartnersalesitem", r -> {
            JSONObject sales = state.partnerSales.get(r.param("PartnerId"));
            if (sales == null) throw new BackendServer.Refusal(HttpURLConnection.HTTP_BAD_REQUEST, new JSONObject().put("Title", "此合作方案已結束"));
            return sales;
        });
        for (String purse : new String[] {"sd-amount", "discount-amount"}) {
            server.on("/api/v1.1/" + purse + "/balance", r -> coinBalance(purse, r.json().optString("User")));
            server.on("/api/v1.1/" + purse + "/slip-statement", r -> coinStatements(purse, r.json()));
        }
        server.on("/api/v1.1/sd-amount/tickets",
                r -> new JSONObject().put("Status", "Ok").put("Tickets", new JSONArray(state.coins("sd-amount", r.json().optString("User")))));
        server.on("/ads/advweb/record", this::ambassadorPage);
        server.redir("get_recomm_success_list", r -> invited(r.json().optString("mid")));
        server.redir("spReferal_findChildrenForAppTypeV2", r -> invited(r.json().optString("memid")).put("code", 0));
        server.redir("spReferal_getVipStopJsonV2", r -> inviteMission(r.json().optString("memid")));
        server.on("/ReferDef/CallStat.ashx", r -> {
            state.inviteCalls.add(new JSONObject().put("memid", r.json().optString("memid")).put("dflag", r.json().optString("dflag")));
            return new JSONObject().put("status", "OK");
        });
    }

    /**
     * JSON Phone, PromoCode: a known code gives the member a coupon of its offer (once per member);
     * another member's referral code gives the referral coupon; an unknown or spent one is refused
     * with a message.
     */
    private Object openPromoCode(Request request) throws Exception {
        JSONObject json = request.json();
        String phone = json.optString("Phone");
        String code = json.optString("PromoCode").toUpperCase();
        JSONObject offer = state.promoCodes.get(code);
        JSONObject out = new JSONObject().put("PromoCodeType", "coupon");
        for (State.Member inviter : state.members.values()) {
            if (!code.equals(inviter.recommCode)) continue;
            String refused = refer(phone, inviter.phone);
            if (refused != null) return out.put("IsOk", false).put("Message", refused);
            offer = state.referralOffer;
        }
        if (offer == null) return out.put("IsOk", false).put("Message", "查無此優惠代碼：" + code);
        List<JSONObject> coupons = state.coupons(phone);
        for (JSONObject coupon : coupons) {
            if (code.equals(coupon.optString("actid"))) return out.put("IsOk", false).put("Message", "您已兌換過此優惠代碼");
        }
        long now = System.currentTimeMillis();
        JSONObject coupon = new JSONObject(offer.toString())
                .put("coupon", String.format("C%s%03d", phone.substring(Math.max(0, phone.length() - 4)), coupons.size() + 1))
                .put("actid", code).put("sdate", State.time(now).substring(0, 10))
                .put("edate", State.time(now + offer.optLong("days", 30) * 86400000L).substring(0, 10))
                .put("odate", State.time(now)).put("udate", "").put("uflag", "0");
        coupons.add(coupon);
        return out.put("IsOk", true).put("Message", "已成功兌換「" + offer.optString("comname") + "」優惠券");
    }

    /**
     * A member entering a friend's referral code joins the friend's invited list, once and not
     * their own; the reason when refused, else null.
     */
    private String refer(String phone, String inviter) {
        if (inviter.equals(phone)) return "不可使用自己的推薦碼";
        for (List<String> friends : state.invited.values()) {
            if (friends.contains(phone)) return "您已使用過推薦碼";
        }
        state.invited(inviter).add(phone);
        return null;
    }

    /** Form memid: the member's M-Points balance (status_code 100), or err_msg for an unknown member. */
    private Object pointBalance(Request request) throws Exception {
        String phone = request.param("memid");
        if (!state.members.containsKey(phone)) return new JSONObject().put("status_code", 201).put("err_msg", "查無此會員");
        return new JSONObject().put("status_code", 100).put("err_msg", "null").put("user_memid", phone)
                .put("user_balance", state.points(phone));
    }

    /**
     * Form memid, token: the charge the token stands for is paid, once, with its opts from the
     * member's M-Points; err_msg for an unknown or paid token, or a balance that is too small.
     */
    private Object payCharge(Request request) throws Exception {
        String phone = request.param("memid");
        synchronized (state) {
            JSONObject charge = state.pointCharges.get(request.param("token"));
            if (charge == null) return new JSONObject().put("err_msg", NO_CHARGE);
            int opts = charge.optInt("opts");
            int old = state.points(phone);
            String refused = state.spendPoints(phone, opts, charge.optString("action_desc"));
            if (refused != null) return new JSONObject().put("err_msg", refused);
            state.pointCharges.remove(request.param("token"));
            return new JSONObject().put("err_msg", "null").put("result_msg", "交易成功").put("opts", opts)
                    .put("old_mem_point", old).put("new_mem_point", old - opts);
        }
    }

    /** Form comid (a prepaid company's id, or a member's phone): its prepaid e-bill balance. */
    private Object prepaidBalance(Request request) throws Exception {
        String comid = request.param("comid");
        if (!state.members.containsKey(comid) && !state.signingCompanies.containsKey(comid)) {
            return new JSONObject().put("status_code", 201).put("err_msg", "查無此帳戶");
        }
        return new JSONObject().put("status_code", 100).put("err_msg", "").put("user_balance", state.prepaid.getOrDefault(comid, 0))
                .put("unalidated_opts", 0);
    }

    /**
     * Form memid, query_sn (the record_sn of the page before, "" for the first): the member's
     * point records newest first, all on one page; err_msg says when there are no more.
     */
    private Object pointRecords(Request request) throws Exception {
        List<JSONObject> records = state.pointRecords(request.param("memid"));
        if (!request.param("query_sn").isEmpty() || records.isEmpty()) return new JSONObject().put("err_msg", "查無更多紀錄");
        JSONArray list = new JSONArray();
        for (int i = records.size() - 1; i >= 0; i--) list.put(records.get(i));
        return new JSONObject().put("err_msg", "null").put("trans_records", list).put("record_sn", String.valueOf(records.size()));
    }

    /**
     * JSON User, BillId: a discount bill the backend issued and nobody redeemed yet puts its coins
     * in the member's ticket purse; another is refused with a message.
     */
    private Object redeemBill(Request request) throws Exception {
        JSONObject json = request.json();
        Integer amount = state.discountBills.remove(json.optString("BillId"));
        if (amount == null) return new JSONObject().put("Status", "Error").put("StatusMessage", "此兌換單不存在或已兌換");
        List<JSONObject> coins = state.coins("sd-amount", json.optString("User"));
        int balance = amount + (coins.isEmpty() ? 0 : coins.get(coins.size() - 1).optInt("Balance"));
        coins.add(new JSONObject().put("DealTime", State.time(System.currentTimeMillis())).put("Abstract", "兌換單 " + json.optString("BillId"))
                .put("ActionCode", "redeem").put("Amount", amount).put("Balance", balance).put("Memo", "")
                .put("TicketId", json.optString("BillId")));
        return new JSONObject().put("Status", "Ok").put("StatusMessage", "已兌換 " + amount + " 元折扣券");
    }

    /** The purse's balance: the Balance of its last statement. */
    private Object coinBalance(String purse, String phone) throws Exception {
        List<JSONObject> coins = state.coins(purse, phone);
        return new JSONObject().put("Status", "Ok").put("PendingBalance", 0)
                .put("Balance", coins.isEmpty() ? 0 : coins.get(coins.size() - 1).optInt("Balance"));
    }

    /** JSON Individual.User, StatementType: the purse's statements newest first ("pending": none). */
    private Object coinStatements(String purse, JSONObject json) throws Exception {
        JSONArray list = new JSONArray();
        List<JSONObject> coins = state.coins(purse, json.getJSONObject("Individual").optString("User"));
        if (!"pending".equals(json.optString("StatementType"))) {
            for (int i = coins.size() - 1; i >= 0; i--) list.put(coins.get(i));
        }
        return new JSONObject().put("Status", "Ok").put("Statements", list);
    }

    /** The brand ambassador's record page (phone, webid): the friends who joined through them. */
    private Object ambassadorPage(Request request) {
        State.Member member = state.members.get(request.param("phone"));
        if (member == null || member.pid.isEmpty()) return "<html><body>您尚未成為品牌大使</body></html>";
        StringBuilder page = new StringBuilder("<html><body><h3>品牌大使推薦紀錄</h3><ul>");
        for (String friend : state.invited(member.phone)) page.append("<li>").append(friend).append("</li>");
        return page.append("</ul></body></html>").toString();
    }

    /** The friends the member invited who joined, in "phone". */
    private JSONObject invited(String phone) throws Exception {
        return new JSONObject().put("status", "OK").put("phone", new JSONArray(state.invited(phone)));
    }

    /**
     * JSON memid: a member who joined by a friend's referral code has an invite mission (code 0, with
     * no VIP stop missions), any other has none (code 2).
     */
    private JSONObject inviteMission(String phone) throws Exception {
        boolean invited = false;
        for (List<String> friends : state.invited.values()) invited |= friends.contains(phone);
        return new JSONObject().put("status", "OK").put("code", invited ? 0 : 2).put("data", new JSONArray());
    }

    /** JSON memid, use ("0" usable, "1" used or expired): the member's coupons under keys "0", "1" ... */
    private Object coupons(Request request) throws Exception {
        JSONObject json = request.json();
        boolean used = "1".equals(json.optString("use"));
        String today = State.time(System.currentTimeMillis()).substring(0, 10);
        JSONObject out = new JSONObject().put("status", "OK").put("msg", "");
        List<JSONObject> list = new ArrayList<>(state.coupons(json.optString("memid")));
        int n = 0;
        for (JSONObject coupon : list) {
            boolean past = "1".equals(coupon.optString("uflag")) || coupon.optString("edate").compareTo(today) < 0;
            if (past == used) out.put(String.valueOf(n++), coupon);
        }
        return out;
    }
}
