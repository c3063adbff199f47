/*
 * Loads the banner entries for the in-dispatch view pager from the server and stores them in the
 * app's shared tmpPageBean. The request carries the app type and a drive flag. The response's
 * banner field is parsed as a JSON array, and each entry that passes the filter becomes a
 * ViewPagerBean. There is no listener or result, so callers read mCtx.tmpPageBean after the task
 * finishes; any exception simply stops processing.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.ViewPagerBean;
import com.obtetec.gettaxi.net.HttpsURLConnection_POST;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class InDispatchVP extends AsyncTask<Void, Void, Void> {
    private TaxiApp mCtx;

    public InDispatchVP(TaxiApp ctx) {
        mCtx = ctx;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.i("AsyncTask", this.getClass().getSimpleName() + " start.");

        try {
            JSONStringer jsonStringer = new JSONStringer();
            jsonStringer.object()
                        .key("appType").value(mCtx.getString(R.string.appType))
                        .key("drive").value("1")
                        .endObject();

            // The request JSON is URL-encoded into the query string, appended to the base address
            // held at index 3 of TaxiApp.mViewPager.
            String url = TaxiApp.mViewPager[3] + "/queryadhorizontalnew?" +
                         "json=" + URLEncoder.encode(jsonStringer.toString(), "UTF-8");
            String reStr = new HttpsURLConnection_POST(mCtx, url, null)
                    .sendHttpURLConnectionPOST();

            JSONObject reStrJson = new JSONObject(reStr);

            // linkAndroid 只在 type 2 時更新, 其餘沿用前一筆的值
            String linkAndroid = "";

            String banner = reStrJson.getString("banner");

            JSONArray json = new JSONArray(banner);

            // The list is replaced only after the response and the banner array have parsed, so a
            // failed request keeps the previous list. A failure inside the loop leaves only the
            // entries added so far.
            mCtx.tmpPageBean.setmInDispatchVpList(new ArrayList<ViewPagerBean>());

            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObj = json.getJSONObject(i);

                String id = jsonObj.getString("id");
                String type = jsonObj.getString("type");
                String img = jsonObj.getString("img");
                String link = jsonObj.getString("link");
                String alink = jsonObj.getString("alink");
                String astore = jsonObj.getString("astore");

                if (type.equals("2")) {
                    linkAndroid = "file:///android_asset/" + link;
                }

                // Every field is read with getString, which throws when a key is missing. One
                // incomplete entry therefore ends the loop, dropping that entry and all later
                // ones.
                String paymentOnly = jsonObj.getString("paymentOnly");
                String paymentType = jsonObj.getString("paymentType");
                String encrypt = jsonObj.getString("encrypt");
                String storeId = jsonObj.getString("storeId");
                String phone = jsonObj.getString("phone");
                String gps = jsonObj.getString("gps");
                String webMode = jsonObj.getString("webMode");

                // A type 4 entry is kept only when its alink is non-empty; entries of every other
                // type are always added.
                if ("4".equals(type) && 0 == alink.length()) {
                    // type 4 且 alink 空時不加入清單
                } else {
                    ViewPagerBean vpB = new ViewPagerBean();

                    vpB.setId(id);
                    vpB.setType(type);
                    vpB.setImg(img);
                    vpB.setLink(link);
                    vpB.setLinkAndroid(linkAndroid);
                    vpB.setAlink(alink);
                    vpB.setAstore(astore);
                    vpB.setPaymentOnly(paymentOnly);
                    vpB.setPaymentType(paymentType);
                    vpB.setEncrypt(encrypt);
                    vpB.setStoreId(storeId);
                    vpB.setPhone(phone);
                    vpB.setGps(gps);
                    vpB.setWebMode(webMode);

                    // Entries keep the server's order, so the pager shows them in that order.
                    mCtx.tmpPageBean.getmInDispatchVpList().add(vpB);
                }
            }
        } catch (Exception e) {}

        return null;
    }
}
