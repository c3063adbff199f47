package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompletedOld;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Submits a 178 QR payment from positional arguments (see KEYS for what each position holds) and
 * hands the raw reply to the listener; on success it carries the new "work_id". The listener gets
 * "" on any failure.
 */
public class _178Pay extends AsyncTask<String, Void, String> {

    /**
     * Request key of each argument position; an argument past the end of this list is ignored.
     */
    private static final String[] KEYS = {
            "coupon_id", "voucher_id", "dynamic_flag", "dynamic_flag_flag", "dispatch_cond_flag",
            "tip", "qrid", "encode", "amount", "bonus", "nodiscount", "getfare", "pay_method",
            "depno", "pp_memo", "nego", "nego_fee", "dispatch_cond", "akey",
            "card_no", "card_no_4", "card_no_6", "card_type", "cc_reward", "cc_key", "cc_token",
            "prj_id", "reason", "bill_type", "ppe_comid"};

    private static final List<String> FREE_TEXT = Arrays.asList("depno", "pp_memo", "prj_id", "reason");

    private TaxiApp app;
    private OnTaskCompletedOld listener;

    public _178Pay(TaxiApp app, OnTaskCompletedOld listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... args) {
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < args.length && i < KEYS.length; i++) {
                String value = args[i] == null ? "" : args[i];
                // The free-text fields get full-width forms of "|", "\" and "/".
                if (FREE_TEXT.contains(KEYS[i])) {
                    value = value.replace("|", "｜").replace("\\", "＼").replace("/", "／");
                }
                json.put(KEYS[i], value);
            }
            json.put("phone", app.getPhone());
            json.put("source", app.getString(R.string.appTypeNew));
            json.put("os_type", "android");
            json.put("test_api", app.getMemberProfile().getTestApi());

            connection.setUrl("https://ccwid.taxi.example/ccapp/cgi/get.do/pay178");
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);
            return connection.getResponseData();
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
