/*
 * Saves or updates a favorite place through the placeGps_spUpdFreqAddr stored procedure with a
 * sequence of "0". It maps the favorite's name to a type, serializes the member, address and
 * coordinates into a nested JSON query parameter and sends it. The reply is not read, and any
 * exception is only logged.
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

public class FavoriteUpdate extends AsyncTask<FavoriteBean, Void, Void> {
    private TaxiApp app;

    public FavoriteUpdate(TaxiApp app) {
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
            // Only the two exact literal names map to "home" and "company", and all other names
            // become "self". A null name throws NullPointerException, which is caught and logged,
            // so nothing is sent.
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
            // The %.6f format fixes six decimal places, so a latitude of 25.03 is sent as
            // "25.030000".
            reqJson.put("lng", String.format(Locale.TAIWAN, "%.6f", favoriteBean.getAddress().getLocation().longitude));
            reqJson.put("lat", String.format(Locale.TAIWAN, "%.6f", favoriteBean.getAddress().getLocation().latitude));
            // "0" is what separates this from FavoriteDelete, which calls the same procedure with
            // "-1".
            reqJson.put("sequence", "0");
            req.put("sp_name", "placeGps_spUpdFreqAddr");
            req.put("json", reqJson.toString());

            // reqJson is embedded as a string inside req, and req is URL-encoded whole into the
            // "json" query parameter.
            connection.setUrl("https://ap.fleet.example:40068/placeGpsAPI/api/project/doact?json=" + URLEncoder.encode(req.toString(), "UTF-8"));
            connection.send();
        } catch (Exception e) {
            CrashUtil.logException(e);
        }

        return null;
    }
}
