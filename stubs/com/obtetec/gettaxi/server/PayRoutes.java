// Stand-in backend routes (part of the plain backend stand-in, see BackendServer): cards bound
// through TapPay, wallet bindings and the fare payments in a taxi, from State's cards, taxis,
// payments, checks and walletBindings.
package com.obtetec.gettaxi.server;

import com.obtetec.gettaxi.server.BackendServer.Request;
import com.obtetec.gettaxi.server.State.Card;
import com.obtetec.gettaxi.server.State.Check;
import com.obtetec.gettaxi.server.State.Payment;
import com.obtetec.gettaxi.server.State.Ride;
import com.obtetec.gettaxi.server.State.Taxi;
import com.obtetec.gettaxi.server.State.WalletBinding;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.cherri.tpdirect.api.TPDSetup;

/**
 * Cards: binding with a TapPay prime (BindCard3D, a prime counts only when the TapPay stand-in
 * handed it out, i.e. when paid), its 3-D Secure page, removal, bank lookup. Fare payments: the
 * prompt to the driver (FCC07), the fare the driver keyed in (get_amt), the ec id, the card charge
 * (paytoken3dV2, through the same 3-D page), M-Points (payPointCap), Google Pay, the wallets (EZPay,
 * PX Pay, icash pay, LINE Pay, JKO Pay, Plus Pay) and the 178 result; a paid one goes to the member's payment log
 * (State.payLogs, listed by credit_log). A charge is refused unless the payment
 * service pays: TPDSetup.paid for cards and Google Pay, State.walletsPay for the wallets.
 */
final class PayRoutes {

    static final String MSG_UNPAID = "付款服務未付款，交易未完成";

    private final State state;

    PayRoutes(State state) {
        this.state = state;
    }

    void register(BackendServer server) {
        server.on("/DirectPay/BindCard3D.php", this::bindCard);
        server.on("/DirectPay.test/BindCard3D.php", this::bindCard);
        server.on("/DirectPay/check3d.php", this::check3d);
        server.on("/DirectPay/removecard.php", this::removeCard);
        server.on("/paygw.20141020/act.do/iin_extra_info", this::bank);
        server.on("/DirectPay/paytoken3dV2.php", this::payCard);
        server.on("/DirectPay.test/paytoken3dV2.php", this::payCard);
        server.on("/DirectPay/payprime_apgp.php", this::payGoogle);
        server.on("/DirectPay/cardrecord.php", this::cardRecord);
        server.on("/payXepApi/cgi/get.do/payPointCap", this::payPoints);
        server.redir("FCC07", this::promptDriver);
        server.redir("FCC07-3", this::cancelPrompt);
        server.redir("get_amt", this::amount);
        server.redir("sp_pay_get_ecid_s", this::ecId);
        server.redir("sp_mem_app_get_qrid2pin12_s_mirror", this::driverCode);
        server.redir("sp_pay_get_charge_dtl_s", this::rideFare);
        server.redir("PAY_GATEWAY_TOKEN", this::payGateway);
        server.on("/wallet/authorize.php", this::authorize);
        server.on("/wallet/pay.php", this::walletPage);
        server.on("/ezpay/getLinkUrl.php", r -> bindingUrl(r, "ezpay", "linkUrl", "intentId"));
        server.on("/ezpay/confirmBinding.php", this::ezConfirm);
        server.on("/ezpay/getBindingInfo.php", this::ezInfo);
        server.on("/ezpay/cancelBinding.php", this::ezCancel);
        server.on("/ezpay/doPay.php", r -> walletPay(r, "ezpay", r.json().optString("paymentToken")));
        server.on("/PxPay/getBindingUrl.php", r -> bindingUrl(r, "pxpay2", "authBindingUrl", "bindingToken"));
        server.on("/PxPay/getBindingInfo.php", this::pxInfo);
        server.on("/PxPay/getBindingStatus.php", this::pxStatus);
        server.on("/PxPay/doPay.php", r -> walletPay(r, "pxpay2", paymentToken(r.json().optString("bindingToken"))));
        server.on("/icashpay/getBindingUrl.php", r -> bindingUrl(r, "icashpay", "bindingUrl", "bindingToken"));
        server.on("/icashpay/getBindingResult.php", this::icashResult);
        server.on("/icashpay/getBindingInfo.php", this::icashInfo);
        server.on("/icashpay/doPay.php", r -> walletPay(r, "icashpay", r.json().optString("paymentToken")));
        server.on("/LinePay2/reserve.php", r -> reserve(r, "linepay"));
        server.on("/JkoPay/reserve.php", r -> reserve(r, "jkos"));
        server.on("/PlusPay/reserve.php", r -> reserve(r, "pluspay"));
    }

    // ---- cards

    /**
     * json Memid, Prime, CardType, ClientData: a new card of the member, waiting for its 3-D
     * check, when TapPay takes the prime; Api_ret 1 with CardKey, CardToken, Ec_id, PaymentUrl.
     */
    private Object bindCard(Request r) throws Exception {
        JSONObject in = r.json();
        if (!state.members.containsKey(in.optString("Memid"))) return apiRet(0, "查無會員");
        if (!TPDSetup.usePrime(in.optString("Prime"))) return apiRet(0, "卡片驗證失敗，請重新輸入");
        Card card = new Card(in.optString("Memid"), "CK" + state.randomCode(12), "CT" + state.randomCode(12),
                in.optString("CardType"));
        state.cards.put(card.cardToken, card);
        Check check = newCheck(r, in, card, null);
        return apiRet(1, "").put("CardKey", card.cardKey).put("CardToken", card.cardToken)
                .put("Ec_id", check.ecId).put("PaymentUrl", pageUrl(r, "/DirectPay/check3d.php", check.ecId));
    }

    /**
     * The 3-D Secure page, ec_id: a confirm link; with confirm=1 the check passes (the card is
     * bound, or the payment paid) and the page hands the result to the caller's ClientData script.
     */
    private Object check3d(Request r) throws Exception {
        Check check = state.checks.get(r.param("ec_id"));
        if (check == null) return "<html><body>查無此交易</body></html>";
        if (!"1".equals(r.param("confirm"))) {
            String what = check.card != null ? "綁定信用卡" : "付款 NT$" + check.payment.amount;
            return "<html><body><h3>信用卡 3D 驗證</h3><p>" + what + "</p><a id=\"confirm\" href=\"/DirectPay/check3d.php?ec_id="
                    + check.ecId + "&confirm=1\">確認</a></body></html>";
        }
        state.checks.remove(check.ecId);
        String msg;
        if (check.card != null) {
            check.card.checked = true;
            msg = "驗證成功";
        } else {
            msg = paid(check.payment);
        }
        JSONObject result = new JSONObject().put("Svc", "1").put("Api_ret", "1").put("Status", "0")
                .put("Err_code", "").put("Msg", msg).put("Ec_id", check.ecId);
        return "<html><body><script>location.href='" + check.clientData.replace("[#$1]", result.toString())
                + "';</script></body></html>";
    }

    /** json CardKey, CardToken: forgets the card. */
    private Object removeCard(Request r) throws Exception {
        Card card = state.cards.get(r.json().optString("CardToken"));
        if (card == null || !card.cardKey.equals(r.json().optString("CardKey"))) return apiRet(0, "查無此卡");
        state.cards.remove(card.cardToken);
        return apiRet(1, "");
    }

    /** json card_no_6: the bank of that number (State.banks); no bonus program is offered. */
    private Object bank(Request r) throws Exception {
        String bank = state.banks.get(r.json().optString("card_no_6"));
        return new JSONObject().put("bonus_valid_flag", "N").put("bank_name", bank == null ? "" : bank);
    }

    // ---- fare payments

    /**
     * Token FCC07, json qrid, memid, pay_method: a new payment at that taxi of the fare keyed in
     * so far (else the driver is prompted for it); status OK with akey and the driver's rt_mid.
     */
    private Object promptDriver(Request r) throws Exception {
        JSONObject in = r.json();
        Taxi taxi = state.taxis.get(in.optString("qrid"));
        if (taxi == null) return new JSONObject().put("status", "ERR").put("desc", "查無此司機代碼，請確認後再試。");
        Payment payment = new Payment("AK" + state.randomCode(10), in.optString("memid"), taxi);
        payment.method = in.optString("pay_method");
        payment.comid = in.optString("ppe_prepaid_comid");
        payment.points = in.optString("points");
        payment.amount = taxi.fare;
        state.payments.put(payment.akey, payment);
        return new JSONObject().put("status", "OK").put("akey", payment.akey).put("rt_mid", taxi.mid);
    }

    /** Token FCC07-3, json qrid, memid: the member's open payments at that taxi are cancelled. */
    private Object cancelPrompt(Request r) throws Exception {
        JSONObject in = r.json();
        for (Payment p : state.payments.values()) {
            if (p.result.isEmpty() && p.phone.equals(in.optString("memid")) && p.taxi.code.equals(in.optString("qrid"))) {
                p.result = "540";
                p.msg = "已取消付款";
            }
        }
        return new JSONObject().put("status", "OK");
    }

    /** Token get_amt, json akey: the fare once the driver keyed it in, else no amount yet. */
    private Object amount(Request r) throws Exception {
        Payment payment = state.payments.get(r.json().optString("akey"));
        if (payment == null || payment.taxi.fare.isEmpty()) return new JSONObject().put("status", "ERR").put("amt", "");
        payment.amount = payment.taxi.fare;
        return new JSONObject().put("status", "OK").put("amt", payment.amount);
    }

    /** Redir sp_pay_get_ecid_s, json paywid (akey): a new ec id for that payment. */
    private Object ecId(Request r) throws Exception {
        Payment payment = state.payments.get(r.json().optString("paywid"));
        JSONObject row = new JSONObject().put("rt_ecid", "").put("rtusermsg", "查無此交易");
        if (payment != null && payment.result.isEmpty()) {
            payment.ecId = "EC" + state.randomCode(10);
            row.put("rt_ecid", payment.ecId).put("rtusermsg", "");
        }
        return new JSONObject().put("pkt_json", new JSONArray().put(row));
    }

    /** Redir sp_mem_app_get_qrid2pin12_s_mirror, json qrid: the taxi's driver code. */
    private Object driverCode(Request r) throws Exception {
        Taxi taxi = state.taxis.get(r.json().optString("qrid"));
        if (taxi == null) return new JSONObject().put("pkt_json", new JSONArray());
        return new JSONObject().put("pkt_json", new JSONArray().put(new JSONObject().put("rt_mvpn", taxi.code)));
    }

    /** Redir sp_pay_get_charge_dtl_s, json dphwid: the fare the driver of that ride keyed in. */
    private Object rideFare(Request r) throws Exception {
        Ride ride = state.rides.get(r.json().optString("dphwid"));
        JSONArray rows = new JSONArray();
        for (Taxi taxi : state.taxis.values()) {
            if (ride != null && ride.car != null && taxi.mid.equals(ride.car.optString("mid"))) {
                rows.put(new JSONObject().put("rt_charge_amt", taxi.fare).put("rt_mid", taxi.mid).put("rt_charge_memo", "")
                        .put("rt_mvpn", taxi.code).put("rt_grpname", "").put("rt_carno", ride.car.optString("carno5")));
            }
        }
        return new JSONObject().put("pkt_json", rows);
    }

    /**
     * json akey, Ec_id, CardKey, CardToken, PurchAmt, ClientData: a charge of a bound, 3-D checked
     * card of the member; when TapPay pays, the card holder confirms it on the 3-D page.
     */
    private Object payCard(Request r) throws Exception {
        JSONObject in = r.json();
        Payment payment = openPayment(in.optString("Pay_id"), in.optString("Ec_id"), in.optString("Memid"));
        Card card = state.cards.get(in.optString("CardToken"));
        if (payment == null) return svc(0, "查無此交易");
        if (card == null || !card.checked || !card.phone.equals(payment.phone) || !card.cardKey.equals(in.optString("CardKey"))) {
            return svc(0, refuse(payment, "此卡未綁定，請重新新增信用卡"));
        }
        // a purse has no driver keying in a fare: the member's amount is topped up
        if (state.isPurse(payment.taxi.code)) payment.amount = String.valueOf(in.optInt("PurchAmt"));
        if (!payment.amount.equals(String.valueOf(in.optInt("PurchAmt")))) return svc(0, refuse(payment, "金額不符"));
        if (!TPDSetup.paid) return svc(0, refuse(payment, MSG_UNPAID));
        payment.method = "card";
        Check check = newCheck(r, in, null, payment);
        return svc(1, "").put("PaymentUrl", pageUrl(r, "/DirectPay/check3d.php", check.ecId));
    }

    /** json Pay_id, Ec_id, Prime, PurchAmt: a Google Pay charge with a prime TapPay handed out. */
    private Object payGoogle(Request r) throws Exception {
        JSONObject in = r.json();
        Payment payment = openPayment(in.optString("Pay_id"), in.optString("Ec_id"), in.optString("Memid"));
        if (payment == null) return svc(0, "查無此交易");
        payment.method = "googlepay";
        if (!TPDSetup.paid || !TPDSetup.usePrime(in.optString("Prime"))) return svc(0, refuse(payment, MSG_UNPAID));
        return svc(1, paid(payment));
    }

    /**
     * json Memid, OrderDesc, PurchAmt, Pay_id, Ec_id: the fare paid from the member's M-Points;
     * status 100 with the result in dmsg, else the refusal.
     */
    private Object payPoints(Request r) throws Exception {
        JSONObject in = r.json();
        synchronized (state) {
            Payment payment = openPayment(in.optString("Pay_id"), in.optString("Ec_id"), in.optString("Memid"));
            if (payment == null) return new JSONObject().put("status", 200).put("dmsg", "查無此交易");
            payment.method = "point";
            if (!payment.amount.equals(String.valueOf(in.optInt("PurchAmt")))) {
                return new JSONObject().put("status", 200).put("dmsg", refuse(payment, "金額不符"));
            }
            String refused = state.spendPoints(payment.phone, in.optInt("PurchAmt"), in.optString("OrderDesc"));
            if (refused != null) return new JSONObject().put("status", 200).put("dmsg", refuse(payment, refused));
            return new JSONObject().put("status", 100).put("dmsg", paid(payment));
        }
    }

    /** json Ec_id, Pay_id: Record_status 0 with the card's last digits when that charge was paid. */
    private Object cardRecord(Request r) throws Exception {
        Payment payment = state.payments.get(r.json().optString("Pay_id"));
        if (payment == null || !"541".equals(payment.result)) {
            return new JSONObject().put("Record_status", 1).put("Msg", payment == null ? "查無交易紀錄" : payment.msg);
        }
        return new JSONObject().put("Record_status", 0).put("Last_four", "").put("Msg", payment.msg);
    }

    /**
     * Redir PAY_GATEWAY_TOKEN, payload "PAY_GATEWAY_TOKEN|procedure|id": sp_get_178_pay_result_s
     * answers the payment of akey id as res "akey|qrid|amount|ecid|method|msg|result|time|msg"
     * (result 541 paid, 540 refused, "" open); sp_get_wid_pay_dtl_s the ride's pay section.
     */
    private Object payGateway(Request r) throws Exception {
        String[] payload = r.json().optString("payload").split("\\|");
        String id = payload.length > 2 ? payload[2] : "";
        if (payload.length > 1 && "sp_get_wid_pay_dtl_s".equals(payload[1])) {
            Ride ride = state.rides.get(id);
            return new JSONObject().put("status", ride == null ? "ERR" : "OK")
                    .put("pay", ride == null ? new JSONObject() : ride.detail.optJSONObject("pay"));
        }
        Payment p = state.payments.get(id);
        if (p == null) return new JSONObject().put("status", "ERR").put("res", "");
        String res = String.join("|", p.akey, p.taxi.code, p.amount, p.ecId, p.method, p.msg, p.result,
                State.time(System.currentTimeMillis()), p.msg);
        return new JSONObject().put("status", "OK").put("res", res);
    }

    // ---- wallets

    /** json memberId: a binding waiting on the wallet's page; Svc/Api_ret 1 with its url and token. */
    private Object bindingUrl(Request r, String wallet, String urlKey, String tokenKey) throws Exception {
        String phone = r.json().optString("memberId");
        if (!state.members.containsKey(phone)) return svc(0, "查無會員");
        WalletBinding binding = new WalletBinding(wallet, phone, "BT" + state.randomCode(12));
        state.walletBindings.put(binding.bindingToken, binding);
        return svc(1, "").put(urlKey, pageUrl(r, "/wallet/authorize.php", binding.bindingToken))
                .put(tokenKey, binding.bindingToken);
    }

    /** The wallet's binding page, ec_id = binding token; confirm=1 is the member authorising it. */
    private Object authorize(Request r) throws Exception {
        WalletBinding binding = state.walletBindings.get(r.param("ec_id"));
        if (binding == null) return "<html><body>查無此綁定</body></html>";
        if (!"1".equals(r.param("confirm"))) {
            return "<html><body><h3>" + binding.wallet + " 帳戶綁定</h3><a id=\"confirm\" href=\"/wallet/authorize.php?ec_id="
                    + binding.bindingToken + "&confirm=1\">同意綁定</a></body></html>";
        }
        binding.paymentToken = "PT" + state.randomCode(12);
        binding.boundTime = System.currentTimeMillis();
        return "<html><body>綁定完成，請回到 App</body></html>";
    }

    /** EZPay confirmBinding, json memberId, intentId (the binding token): the payment token once authorised. */
    private Object ezConfirm(Request r) throws Exception {
        WalletBinding b = binding(r.json().optString("intentId"), r.json().optString("memberId"));
        if (b == null || b.paymentToken.isEmpty()) return walletInfo(svc(0, "尚未完成綁定"), null).put("paymentToken", "null");
        return walletInfo(svc(1, ""), b).put("paymentToken", b.paymentToken);
    }

    /** EZPay getBindingInfo, json paymentToken: paymentTokenStatus S while bound, N otherwise. */
    private Object ezInfo(Request r) throws Exception {
        WalletBinding b = byPaymentToken(r.json().optString("paymentToken"));
        return walletInfo(svc(1, ""), b).put("memberId", b == null ? "" : b.phone)
                .put("paymentTokenLastUseDate", "").put("paymentTokenStatus", b == null ? "N" : "S");
    }

    /** EZPay cancelBinding, json memberId, paymentToken: the binding is dropped. */
    private Object ezCancel(Request r) throws Exception {
        WalletBinding b = byPaymentToken(r.json().optString("paymentToken"));
        if (b == null || !b.phone.equals(r.json().optString("memberId"))) return svc(0, "查無此綁定");
        state.walletBindings.remove(b.bindingToken);
        return svc(1, "");
    }

    /** PX Pay getBindingInfo, json memberId, bindingToken: the binding token once authorised, else null. */
    private Object pxInfo(Request r) throws Exception {
        WalletBinding b = binding(r.json().optString("bindingToken"), r.json().optString("memberId"));
        return svc(1, "").put("bindingToken", b == null || b.paymentToken.isEmpty() ? JSONObject.NULL : b.bindingToken);
    }

    /** PX Pay getBindingStatus, json memberId, bindingToken: the debit token of a live binding. */
    private Object pxStatus(Request r) throws Exception {
        WalletBinding b = binding(r.json().optString("bindingToken"), r.json().optString("memberId"));
        if (b == null || b.paymentToken.isEmpty()) return svc(0, "尚未完成綁定");
        return svc(1, "").put("authDebitToken", b.paymentToken);
    }

    /** icash pay getBindingResult, json memberId, bindingToken: the payment token, "" until authorised. */
    private Object icashResult(Request r) throws Exception {
        WalletBinding b = binding(r.json().optString("bindingToken"), r.json().optString("memberId"));
        if (b == null) return svc(0, "查無此綁定");
        return svc(1, "").put("paymentToken", b.paymentToken);
    }

    /** icash pay getBindingInfo, json memberId, paymentToken: paymentTokenStatus S while bound. */
    private Object icashInfo(Request r) throws Exception {
        WalletBinding b = byPaymentToken(r.json().optString("paymentToken"));
        if (b == null || !b.phone.equals(r.json().optString("memberId"))) return svc(0, "查無此綁定");
        return svc(1, "").put("paymentTokenStatus", "S");
    }

    /**
     * A wallet charge (EZPay, PX Pay, icash pay), json payId, ecId, amount and the wallet's token:
     * paid at once when the wallets pay and the token is the member's live binding.
     */
    private Object walletPay(Request r, String wallet, String paymentToken) throws Exception {
        JSONObject in = r.json();
        Payment payment = openPayment(in.optString("payId"), in.optString("ecId"), null);
        if (payment == null) return svc(0, "查無此交易");
        payment.method = wallet;
        WalletBinding b = byPaymentToken(paymentToken);
        if (b == null || !b.wallet.equals(wallet) || !b.phone.equals(payment.phone)) {
            return svc(0, refuse(payment, "帳戶未綁定"));
        }
        if (!state.walletsPay) return svc(0, refuse(payment, MSG_UNPAID));
        return svc(1, paid(payment)).put("orderNo", payment.ecId).put("paymentAmount", Integer.parseInt(payment.amount));
    }

    /**
     * LINE Pay, JKO Pay, Plus Pay reserve, json Pay_id, Ec_id, PurchAmt: the wallet's pay page
     * (PaymentUrlApp) where the member confirms; refused when the wallets do not pay.
     */
    private Object reserve(Request r, String wallet) throws Exception {
        JSONObject in = r.json();
        Payment payment = openPayment(in.optString("Pay_id"), in.optString("Ec_id"), in.optString("Memid"));
        if (payment == null) return svc(0, "查無此交易");
        payment.method = wallet;
        if (!state.walletsPay) return svc(0, refuse(payment, MSG_UNPAID));
        return svc(1, "").put("PaymentUrlApp", pageUrl(r, "/wallet/pay.php", payment.ecId));
    }

    /** The wallet's pay page, ec_id: confirm=1 pays the payment with that ec id. */
    private Object walletPage(Request r) throws Exception {
        for (Payment p : state.payments.values()) {
            if (p.ecId.equals(r.param("ec_id")) && p.result.isEmpty()) {
                if (!"1".equals(r.param("confirm"))) {
                    return "<html><body><h3>" + p.method + " 付款 NT$" + p.amount + "</h3><a id=\"confirm\" href=\"/wallet/pay.php?ec_id="
                            + p.ecId + "&confirm=1\">確認付款</a></body></html>";
                }
                return "<html><body>" + paid(p) + "</body></html>";
            }
        }
        return "<html><body>查無此交易</body></html>";
    }

    // ---- helpers

    /** The open payment of akey whose current ec id is ecId (and of phone, unless null). */
    private Payment openPayment(String akey, String ecId, String phone) {
        Payment p = state.payments.get(akey);
        if (p == null || !p.result.isEmpty() || p.ecId.isEmpty() || !p.ecId.equals(ecId)) return null;
        return phone == null || phone.equals(p.phone) ? p : null;
    }

    /** The payment is paid: a purse is topped up, and the member's payment log gets its row (the driver code and plate). */
    private String paid(Payment p) throws Exception {
        p.result = "541";
        boolean topUp = state.topUp(p);
        p.msg = (topUp ? "儲值成功 NT$" : "付款成功，車資 NT$") + p.amount;
        state.addPayment(p.phone, Integer.parseInt(p.amount), p.taxi.code, p.taxi.plate, topUp ? "儲值成功" : "付款成功");
        p.taxi.fare = "";
        return p.msg;
    }

    private String refuse(Payment p, String msg) {
        p.result = "540";
        p.msg = msg;
        return msg;
    }

    private Check newCheck(Request r, JSONObject in, Card card, Payment payment) {
        String clientData = new String(Base64.getDecoder().decode(in.optString("ClientData")), StandardCharsets.UTF_8);
        Check check = new Check(payment != null ? payment.ecId : "EC" + state.randomCode(10), clientData, card, payment);
        state.checks.put(check.ecId, check);
        return check;
    }

    /** A page of this stand-in on the host the request was written for. */
    private static String pageUrl(Request r, String path, String id) {
        return "https://" + r.host + path + "?ec_id=" + id;
    }

    private WalletBinding binding(String bindingToken, String phone) {
        WalletBinding b = state.walletBindings.get(bindingToken);
        return b != null && b.phone.equals(phone) ? b : null;
    }

    private WalletBinding byPaymentToken(String paymentToken) {
        for (WalletBinding b : state.walletBindings.values()) {
            if (!b.paymentToken.isEmpty() && b.paymentToken.equals(paymentToken)) return b;
        }
        return null;
    }

    private String paymentToken(String bindingToken) {
        WalletBinding b = state.walletBindings.get(bindingToken);
        return b == null ? "" : b.paymentToken;
    }

    private static JSONObject walletInfo(JSONObject out, WalletBinding b) throws Exception {
        return out.put("paymentMethod", b == null ? "" : "CREDIT").put("paymentMethodMaskInfo", "")
                .put("paymentTokenBoundDate", b == null ? "" : State.time(b.boundTime));
    }

    private static JSONObject apiRet(int apiRet, String msg) throws Exception {
        return new JSONObject().put("Api_ret", apiRet).put("Msg", msg);
    }

    /** Svc and Api_ret as the DirectPay and wallet calls read them (as text or number). */
    private static JSONObject svc(int apiRet, String msg) throws Exception {
        return new JSONObject().put("Svc", "1").put("Api_ret", String.valueOf(apiRet)).put("Status", apiRet == 1 ? "0" : "1")
                .put("Msg", msg);
    }
}
