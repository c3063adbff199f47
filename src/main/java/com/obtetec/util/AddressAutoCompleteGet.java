/*
 * Runs both lookups in doInBackground, off the main thread, and hands the list to the listener in
 * onPostExecute on the main thread. The first request goes to the fleet autocomplete URL with the
 * map API timeout from the app's settings. Any exception there, including a malformed body or a
 * missing array, is recorded with its URL and response and falls through. The second request runs
 * only for the here type and carries the app id and code from the same settings.
 */
package com.obtetec.util;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.AutoCompleteResult;
import com.obtetec.gettaxi.net.HttpConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Address suggestions for typed text. Arguments: the text, and "lat,lng" of the current position
 * or "" for none. It asks the fleet's place search first; when that fails and the map API type is
 * here, it falls back to HERE's suggest service (AutoCompleteResult reads only these two shapes).
 * The result is null when no service answered.
 */
public class AddressAutoCompleteGet extends AsyncTask<String, Void, ArrayList<AutoCompleteResult>> {
    private TaxiApp app;
    private OnTaskCompleted<ArrayList<AutoCompleteResult>> listener;
    private MapApiType type;

    public AddressAutoCompleteGet(OnTaskCompleted<ArrayList<AutoCompleteResult>> listener, TaxiApp app, MapApiType type) {
        this.listener = listener;
        this.app = app;
        this.type = type;
    }

    @Override
    protected ArrayList<AutoCompleteResult> doInBackground(String... params) {
        String text = params[0];
        // A missing or null second argument means no position, so neither request gets a location
        // parameter.
        String location = params.length > 1 && params[1] != null ? params[1] : "";
        HttpConnection connection = new HttpConnection();
        try {
            Uri.Builder uri = Uri.parse(TaxiApp.URL_PLACE_AUTOCOMPLETE).buildUpon();
            uri.appendQueryParameter("Keyword", text);
            if (location.length() > 0) {
                uri.appendQueryParameter("Location", location);
            }
            connection.setUrl(uri.toString());
            // Only this first request sets a timeout; the fallback request sets none.
            connection.setTimeOut(app.getMapApiSetting().getMtaxiMapApiTimeout());
            connection.send();
            // Same shape as the fleet's nearby search: a "Results" array of Display/PlaceInfo.
            JSONArray results = new JSONObject(connection.getResponseData()).getJSONArray("Results");
            return AutoCompleteResult.initByJsonArray(results, MapApiType.tmc);
        } catch (Exception e) {
            // This catch does not return, so control falls through to the type check below.
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }

        // For any other type, a failed first lookup ends with null.
        if (type != MapApiType.here) {
            return null;
        }
        HttpConnection hereConnection = new HttpConnection();
        try {
            Uri.Builder uri = Uri.parse(TaxiApp.URL_HERE_AUTOCOMPLETE).buildUpon();
            uri.appendQueryParameter("app_id", app.getMapApiSetting().getHearApiAppId());
            uri.appendQueryParameter("app_code", app.getMapApiSetting().getHearApiAppCode());
            uri.appendQueryParameter("query", text);
            uri.appendQueryParameter("language", "zh-Hant");
            uri.appendQueryParameter("country", "TWN");
            if (location.length() > 0) {
                // prox takes the same "lat,lng" text that the first request sent as Location.
                uri.appendQueryParameter("prox", location);
            }
            hereConnection.setUrl(uri.toString());
            hereConnection.send();
            JSONArray suggestions = new JSONObject(hereConnection.getResponseData()).getJSONArray("suggestions");
            return AutoCompleteResult.initByJsonArray(suggestions, MapApiType.here);
        } catch (Exception e) {
            CrashUtil.logException(e, "url", hereConnection.getUrl(), "response", hereConnection.getResponseData());
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<AutoCompleteResult> result) {
        super.onPostExecute(result);
        try {
            // If the listener throws, it is called a second time with null; an exception from that
            // second call is not caught.
            listener.onTaskCompleted(result);
        } catch (Exception e) {
            CrashUtil.logException(e);
            listener.onTaskCompleted(null);
        }
    }
}
