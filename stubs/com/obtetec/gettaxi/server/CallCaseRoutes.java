// Stand-in backend routes (part of the plain backend stand-in, see BackendServer): the courier
// (call-case) service of company accounts, from State.courierAccounts and State.courierOrders.
package com.obtetec.gettaxi.server;

import com.obtetec.gettaxi.server.BackendServer.Request;
import com.obtetec.gettaxi.server.State.CourierAccount;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Courier login (CallCaseLogin), sending an order (DoCallCaseSave), the package kinds
 * (GetCallCasePackageKind) and payment types (GetCallCasePaymethod), the account's pickup, delivery
 * and order history (GetCallCaseOrder) and the bills by bill number (GetCallCaseSearchBill). Each
 * order's bill number is its work number.
 */
final class CallCaseRoutes {

    private static final String SERVICE = "/api/v1/customerservice/";

    private final State state;

    CallCaseRoutes(State state) {
        this.state = state;
    }

    void register(BackendServer server) {
        server.on("/signbill/queryaccountchknew", this::login);
        server.on("/signbill/callcasesave", this::save);
        server.on(SERVICE + "querycasecategory", r -> list(r, "casesCategoryList", state.courierPackageKinds));
        server.on(SERVICE + "querypaymenttypes", r -> list(r, "paymentTypeList", state.courierPaymentTypes));
        server.on(SERVICE + "querypickuphistory", r -> history(r, "pickupHistoryList", -1));
        server.on(SERVICE + "querydeliverhistory", r -> history(r, "deliverHistoryList", -1));
        server.on(SERVICE + "queryorderhistory", r -> history(r, "orderHistoryList", r.json().optInt("limit", -1)));
        server.on("/querysignbillbybillno", this::bills);
    }

    /** The account when the password matches, else null. */
    private CourierAccount account(String id, String password) {
        CourierAccount account = state.courierAccounts.get(id);
        return account != null && account.password.equals(password) ? account : null;
    }

    /** Form accountId, accountPw: isCorrect and the company's contact details. */
    private Object login(Request request) throws Exception {
        CourierAccount account = account(request.param("accountId"), request.param("accountPw"));
        if (account == null) return new JSONObject().put("isCorrect", false);
        return new JSONObject().put("isCorrect", true).put("customer", new JSONObject().put("accountId", account.account)
                .put("companyName", account.companyName).put("contact", account.contact)
                .put("invoiceAddress", account.invoiceAddress).put("phone", account.phone).put("cellPhone", account.cellPhone));
    }

    /** Form fields of an order: kept with a new work number; "desc" says why one is refused. */
    private Object save(Request request) throws Exception {
        CourierAccount account = account(request.param("accountPhoneNum"), request.param("accountPassWord"));
        if (account == null) return new JSONObject().put("status", "ERR").put("desc", "帳號或密碼錯誤");
        if (request.param("pickupAddress").isEmpty() || request.param("sendAddress").isEmpty()) {
            return new JSONObject().put("status", "ERR").put("desc", "請填寫取件與收件地址");
        }
        JSONObject order = new JSONObject().put("Account", account.account)
                .put("Id", String.valueOf(state.courierOrders.size() + 1))
                .put("WorkNumber", String.format(Locale.US, "C%07d", state.courierOrders.size() + 1))
                .put("CreateDate", State.time(System.currentTimeMillis())).put("CargoState", "待取件")
                .put("CasesCategoryName", request.param("caseCategoryShow")).put("CaseNumber", request.param("caseNum"))
                .put("PaymentType", request.param("paymenttypeShow")).put("Memo", request.param("notes"));
        String[][] fields = {{"Pickup", "pickup", "pickup"}, {"Deliver", "send", "deliver"}};
        for (String[] side : fields) {
            order.put(side[0] + "Company", request.param(side[1] + "Company"))
                    .put(side[0] + "Contact", request.param(side[1] + "Contact"))
                    .put(side[0] + "Phone", request.param(side[1] + "Tel"))
                    .put(side[0] + "Extension", request.param(side[1] + "Extension"))
                    .put(side[0] + "Cellphone", request.param(side[1] + "PhoneNum"))
                    .put(side[0] + "Address", request.param(side[1] + "Address"))
                    .put(side[0] + "CoordinateLat", request.param(side[2] + "CoordinateLat"))
                    .put(side[0] + "CoordinateLong", request.param(side[2] + "CoordinateLong"));
        }
        state.courierOrders.add(order);
        return new JSONObject().put("status", "OK");
    }

    /** JSON accountID, accountPassWord: the list under key, or ERR for a wrong account. */
    private Object list(Request request, String key, JSONArray list) throws Exception {
        JSONObject json = request.json();
        if (account(json.optString("accountID"), json.optString("accountPassWord")) == null) {
            return new JSONObject().put("status", "ERR").put("desc", "帳號或密碼錯誤");
        }
        return new JSONObject().put("status", "OK").put(key, list);
    }

    /** JSON accountID, accountPassWord: the account's orders, newest first, at most limit (-1: all). */
    private Object history(Request request, String key, int limit) throws Exception {
        JSONObject json = request.json();
        CourierAccount account = account(json.optString("accountID"), json.optString("accountPassWord"));
        if (account == null) return new JSONObject().put("status", "ERR").put("desc", "帳號或密碼錯誤");
        JSONArray orders = new JSONArray();
        for (int i = state.courierOrders.size() - 1; i >= 0 && (limit < 0 || orders.length() < limit); i--) {
            if (state.courierOrders.get(i).optString("Account").equals(account.account)) orders.put(state.courierOrders.get(i));
        }
        return new JSONObject().put("status", "OK").put(key, orders);
    }

    /** Form billNo: the bills whose number holds it; the stand-in keeps no bill pictures. */
    private Object bills(Request request) throws Exception {
        String billNo = request.param("billNo").trim();
        JSONArray bills = new JSONArray();
        for (JSONObject order : state.courierOrders) {
            if (!billNo.isEmpty() && order.optString("WorkNumber").contains(billNo)) {
                bills.put(new JSONObject().put("billNo", order.optString("WorkNumber")).put("location", ""));
            }
        }
        return new JSONObject().put("status", "OK").put("billImageList", bills);
    }
}
