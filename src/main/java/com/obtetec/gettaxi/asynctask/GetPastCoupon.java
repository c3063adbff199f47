/*
 * Collects the member's coupon list from the payment gateway page by page and returns it as one
 * list. Each page request nests a qry_couponV5 payload inside a wrapper JSON sent as the "json"
 * query parameter. The reply gives that page's coupons, the last record number returned and the
 * total. The loop asks again from the next record until the total is reached, and starts over from
 * record 1 if the total changes between pages. A request or parse failure returns null, while a
 * single unreadable coupon is only skipped.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.PayCouponBean;
import com.obtetec.gettaxi.net.HttpConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPastCoupon extends AsyncTask<String, Void, ArrayList<PayCouponBean>> {

    private TaxiApp app;
    private OnTaskCompleted<ArrayList<PayCouponBean>> listener;

    public GetPastCoupon(TaxiApp app, OnTaskCompleted<ArrayList<PayCouponBean>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ArrayList<PayCouponBean> doInBackground(String... args) {

        try {
            HttpConnection http = new HttpConnection();

            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("apptype", app.getString(R.string.appType))
                    .put("subtype", "C")
                    .put("memid", app.getPhone())
                    .put("use", "1")
                    .put("filter", "")
                    .put("recno", 1)
                    .put("select_coupon_type", "");

            JSONObject jsonWrapper = new JSONObject();
            jsonWrapper.put("mid", app.getPhone())
                    .put("target", "pay_sgw_b64")
                    .put("payload", String.format("qry_couponV5/%s", jsonPayload.toString()))
                    .put("token", "")
                    .put("version", "");

            ArrayList<PayCouponBean> results = new ArrayList<PayCouponBean>();

            // start is the next record to request. end is the total seen on earlier pages and
            // stays 0 until the first reply.
            int start = 1, end = 0;

            do {
                // Both the payload and its wrapper are rebuilt on each page because the payload is
                // embedded as a string.
                jsonPayload.put("recno", start);
                jsonWrapper.put("payload", String.format("qry_couponV5/%s", jsonPayload.toString()));

                Uri.Builder builder = Uri.parse("https://paygw.service.example//redir/get.do/redir").buildUpon();
                builder.appendQueryParameter("json", jsonWrapper.toString());

                http.setUrl(builder.toString());
                http.send();

                JSONObject respBody = new JSONObject(http.getResponseData());
                JSONArray coupons = new JSONArray(respBody.getString("coupon_ary"));

                for (int i = 0; i < coupons.length(); i++) {
                    // A coupon that fails to parse is dropped without losing the rest of the page.
                    try {
                        results.add(new PayCouponBean(coupons.getJSONObject(i)));
                    } catch (Exception ignore) {
                    }
                }

                // Example: with a total of 25, a first page ending at recno 10 sets start to 11
                // and end to 25. Pages ending at 20 and 25 follow, start becomes 26 and the loop
                // stops. A recno below 0 makes start 0 or less, which also ends the loop.
                start = Integer.parseInt(respBody.getString("recno")) + 1;
                int total = Integer.parseInt(respBody.getString("total"));

                // check total every time
                if (total != end && end != 0) {
                    // The coupons gathered so far may no longer line up, so they are discarded.
                    // Resetting end to 0 makes the next reply's total the new target.
                    results = new ArrayList<PayCouponBean>();
                    start = 1;
                    end = 0;
                } else
                    end = total;

            } while (start <= end && start > 0);

            return results;

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<PayCouponBean> result) {
        super.onPostExecute(result);

        // The listener must be non-null. If it throws, it is called again with null.
        try {
            listener.onTaskCompleted(result);
        } catch (Exception e) {
            listener.onTaskCompleted(null);
        }
    }
}
