/*
 * Deletes a saved favorite place by calling the same placeGps stored procedure that FavoriteUpdate
 * uses. It sends the place with a sequence of "-1". The request is fire-and-forget: the reply is
 * not read, nothing is returned, and errors are only logged.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class FavoriteDelete extends AsyncTask<FavoriteBean, Void, Void> {
    private TaxiApp app;

    public FavoriteDelete(TaxiApp app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(FavoriteBean... params) {
        HttpConnection connection = new HttpConnection();
        FavoriteBean favoriteBean = params[0];
        JSONObject req = new JSONObject();
        JSONObject reqJson = new JSONObject();
        try {
            String type;
            String name = favoriteBean.getName();
            // Only the two exact literal names map to "home" and "company", and every other name
            // is sent as "self". A null name makes the String switch throw NullPointerException,
            // which the catch logs, so no request is sent.
            switch (name) {
                case "住家":
                    type = "home";
                    break;
                case "公司":
                    type = "company";
                    break;
                default:
                    type = "self";
                    break;
            }

            reqJson.put("memid", app.getPhone());
            reqJson.put("classId", app.getString(R.string.appTypeNew));
            reqJson.put("type", type);
            reqJson.put("name", favoriteBean.getName());
            reqJson.put("addr", favoriteBean.getAddress().getAddress());
            // Coordinates are sent as text with six decimal places, so a longitude of 121.5
            // becomes "121.500000".
            reqJson.put("lng", String.format(Locale.TAIWAN, "%.6f", favoriteBean.getAddress().getLocation().longitude));
            reqJson.put("lat", String.format(Locale.TAIWAN, "%.6f", favoriteBean.getAddress().getLocation().latitude));
            // This value is the only field that differs from the FavoriteUpdate request, which
            // sends "0".
            reqJson.put("sequence", "-1");
            req.put("sp_name", "placeGps_spUpdFreqAddr");
            req.put("json", reqJson.toString());

            // The parameters are nested twice: reqJson is serialized into the "json" field of req,
            // and req is serialized and URL-encoded as the single "json" query parameter.
            connection.setUrl("https://ap.fleet.example:40068/placeGpsAPI/api/project/doact?json=" + URLEncoder.encode(req.toString(), "UTF-8"));
            connection.send();
        } catch (Exception e) {
            CrashUtil.logException(e);
        }

        return null;
    }
}
