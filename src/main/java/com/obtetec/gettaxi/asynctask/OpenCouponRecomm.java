/*
 * Opens a coupon through the payment gateway. The input is a promo code, optionally followed by
 * "@" and a memo. The code and memo are split apart and packed with the app type and phone into a
 * pipe-separated payload. That payload is wrapped in JSON and sent in the URL's json parameter.
 * The raw reply, or an empty string when any step fails, goes to the listener on the UI thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.obtetec.gettaxi.OnTaskCompletedOld;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpsURLConnection_POST;

import java.net.URLEncoder;

import org.json.JSONStringer;

public class OpenCouponRecomm extends AsyncTask<String, Void, String> {

    private FragmentActivity activity;
    private TaxiApp mCtx;
    private OnTaskCompletedOld listener;

    public OpenCouponRecomm(FragmentActivity act, OnTaskCompletedOld listener) {
        this.activity = act;
        this.listener = listener;
        this.mCtx = (TaxiApp)activity.getApplicationContext();
    }

    @Override
    protected String doInBackground(String... params) {
        String str="";

        Log.i("AsyncTask", getClass().getSimpleName() + " start.");
        // create json directly
        JSONStringer json= new JSONStringer();

        try {
            String promocode = "";
            String promocode_memo ="";

            // Example: "ABC123@friend" gives promocode "ABC123" and memo "friend", and "ABC123"
            // gives an empty memo. Only the first two pieces are kept, so "A@B@C" drops "C". "A@"
            // splits into a single piece, so reading index 1 throws and the reply becomes "".
            if(params[0].indexOf("@") == -1){
                promocode = params[0];
            }
            else{
                promocode = params[0].split("@")[0];
                promocode_memo =  params[0].split("@")[1];
            }

            // The fields are joined with "|" in a fixed order, e.g. open_couponV2|appTypeNew
            // value|phone|ABC123|friend.
            String payload = "open_couponV2|" + activity.getString(R.string.appTypeNew) + "|" + mCtx.getPhone()
                + "|" + promocode + "|" + promocode_memo;

            // 優惠券序號+備註(@符號)
            json.object(). //start json data
                    key("mid").
                    value(mCtx.getPhone()).
                    key("target").
                    value("pay_sgw").
                    key("payload").
                    value(payload).
                    key("token").
                    value("open_couponV2").
                    endObject();

            String tmc_api = "https://paygw.fleet.example/redir/get.do/redir?json=" + URLEncoder.encode(json.toString(),"UTF-8");
            HttpsURLConnection_POST tmp = new HttpsURLConnection_POST(mCtx, tmc_api, null);
            // Uses the same 30000 timeout as MpayQueryMvpn.
            tmp.setTimeout(30000);
            str = tmp.sendHttpURLConnectionPOST();

        }
        catch (Exception ex) {
        }

        // str stays "" when any step above throws, so the listener sees a failure the same way as
        // an empty reply.
        return str;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        try {
            listener.onTaskCompleted(s);
        }
        catch (Exception e){
            listener.onTaskCompleted("");
        }
    }
}
