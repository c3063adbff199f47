/*
 * Turns one LatLng into an Address in the background and hands it to the listener. The primary
 * reverse geocoder is asked first; when its reply has a body, the answer carries the Nearby places
 * and isFromMtaxiApi true. Otherwise the task falls back to HERE or Google by the configured type
 * and prefers the first result whose Address has a non-empty number. That result goes to
 * uploadGeocoding, which records it through GeocodingRecord. Every failure path ends in a Response
 * with a null address, delivered in onPostExecute.
 */
package com.obtetec.gettaxi.data;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.asynctask.GeocodingRecord;
import com.obtetec.gettaxi.bean.NearbyResult;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.MapApiType;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocoding extends BaseAsyncTask<LatLng, Void, ReverseGeocoding.Response> {
    /**
     * Static, so uploads from all task instances queue on one thread and run one at a time in
     * submission order.
     */
    private static final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    private TaxiApp app;
    private OnTaskCompleted<Response> listener;
    private MapApiType type;
    /**
     * Filled from the primary reply's Nearby array and handed to Response as the same list, not a
     * copy.
     */
    private ArrayList<NearbyResult> nearbyResult = new ArrayList<>();

    /**
     * isFromMtaxiApi is true only for the primary geocoder's answer, which is also the only answer
     * carrying a nearbyResult list.
     */
    public class Response {
        private Address address;
        private boolean isFromMtaxiApi;
        private ArrayList<NearbyResult> nearbyResult;

        public Response(Address address, boolean isFromMtaxiApi, ArrayList<NearbyResult> nearbyResult) {
            this.address = address;
            this.isFromMtaxiApi = isFromMtaxiApi;
            this.nearbyResult = nearbyResult;
        }

        public Address getAddress() {
            return address;
        }

        public boolean isFromMtaxiApi() {
            return isFromMtaxiApi;
        }

        public ArrayList<NearbyResult> getNearbyResult() {
            return nearbyResult;
        }

        /**
         * Relies on a non-null address; the failure responses built in doInBackground carry none.
         */
        @Override
        public String toString() {
            return address.getAddress();
        }
    }

    public ReverseGeocoding(TaxiApp app, OnTaskCompleted<Response> listener, MapApiType type) {
        this.app = app;
        this.listener = listener;
        this.type = type;
    }

    @Override
    protected Response doInBackground(LatLng... params) {
        HttpConnection conn;
        try {
            // Only the first point is used; calling with no point throws inside the outer try and
            // yields a null-address Response.
            LatLng location = params[0];
            Uri.Builder uriBuilder = Uri.parse("https://maps.geocoder.example/api/geocoder/v3.0/reverse").buildUpon();
            // The fixed locale keeps the decimal point a dot whatever the device language; for
            // example, 25.0339639, 121.5644722 becomes "25.033964,121.564472".
            uriBuilder.appendQueryParameter("Location", String.format(Locale.TAIWAN, "%.06f,%.06f", location.latitude, location.longitude));
            uriBuilder.appendQueryParameter("AdvancedSearch", "false");
            // Any failure of the primary request or its parsing is logged here and the code goes
            // on to the fallback; an empty or null body also falls through, with no exception.
            try {
                conn = new HttpConnection();
                conn.setUrl(uriBuilder.toString());
                // Only this request gets the timeout from the map api settings; the fallback
                // connection below keeps HttpConnection's own setting.
                conn.setTimeOut(app.getMapApiSetting().getMtaxiMapApiTimeout());
                conn.send();
                if (conn.getResponseData() != null && !conn.getResponseData().isEmpty()) {
                    JSONObject json = new JSONObject(conn.getResponseData());
                    JSONArray nearby = json.optJSONArray("Nearby");

                    if (nearby != null) {
                        for (int i = 0; i < nearby.length(); i++) {
                            JSONObject obj = nearby.getJSONObject(i);
                            // Each Nearby item needs Location.Lat, Location.Lng, PlaceId, Property
                            // and DetailNext. A missing one throws, so the whole primary answer is
                            // dropped in favour of the fallback.
                            double lat = obj.getJSONObject("Location").getDouble("Lat");
                            double lng = obj.getJSONObject("Location").getDouble("Lng");
                            LatLng latLng = new LatLng(lat, lng);
                            nearbyResult.add(new NearbyResult(latLng, obj.getString("PlaceId"), obj.getString("Property"), obj.getString("DetailNext")));
                        }
                    }
                    // The whole reply object feeds Address, and the nearby list is returned even
                    // when Nearby was absent and the list is empty.
                    return new Response(new Address(json), true, nearbyResult);

                }
            } catch (Exception e) {
                CrashUtil.logException(e);
            }
            // fall back to the configured map api
            switch (type) {
                default:
                case here:
                    uriBuilder = Uri.parse("https://reverse.geocoder.api.here.com/6.2/reversegeocode.json").buildUpon();
                    uriBuilder.appendQueryParameter("app_id", app.getMapApiSetting().getHearApiAppId());
                    uriBuilder.appendQueryParameter("app_code", app.getMapApiSetting().getHearApiAppCode());
                    uriBuilder.appendQueryParameter("language", "zh-Hant");
                    uriBuilder.appendQueryParameter("mode", "retrieveAddresses");
                    uriBuilder.appendQueryParameter("prox", String.format(Locale.TAIWAN, "%.06f,%.06f,%d", location.latitude, location.longitude, 50));
                    uriBuilder.appendQueryParameter("locationattributes", "none,ar");
                    uriBuilder.appendQueryParameter("addressattributes", "none,cty,cit,dis,str,hnr,pst");
                    uriBuilder.appendQueryParameter("responseattributes", "none");
                    break;
                case google:
                    uriBuilder = Uri.parse("https://maps.google.com/maps/api/geocode/json").buildUpon();
                    uriBuilder.appendQueryParameter("sensor", "false");
                    uriBuilder.appendQueryParameter("key", app.getMapApiSetting().getGoogleApiKey());
                    uriBuilder.appendQueryParameter("language", "zh-TW");
                    uriBuilder.appendQueryParameter("latlng", String.format(Locale.TAIWAN, "%.06f,%.06f", location.latitude, location.longitude));
                    break;
            }

            // From here on, errors reach the outer catch and end in a null-address Response.
            conn = new HttpConnection();
            conn.setUrl(uriBuilder.toString());
            conn.send();

            if (conn.getResponseData() == null || conn.getResponseData().isEmpty()) {
                return new Response(null, false, null);
            } else {
                JSONObject json = new JSONObject(conn.getResponseData());
                JSONObject targetResult = null;

                switch (type) {
                    default:
                    case here:
                        // Only the first View is read; a missing Response, View or Result throws
                        // to the outer catch.
                        JSONArray results = json.getJSONObject("Response").getJSONArray("View").getJSONObject(0).getJSONArray("Result");

                        for (int i = 0; i < results.length(); i++) {
                            targetResult = results.getJSONObject(i);
                            JSONObject location2 = targetResult.getJSONObject("Location");
                            // Address gets the Location sub-object, while uploadGeocoding gets the
                            // whole result because it also reads MatchLevel. An upload failure is
                            // only logged, so it never blocks the answer.
                            if (new Address(location2, type).getNumber().length() > 0) {
                                try {
                                    uploadGeocoding(targetResult, type);
                                } catch (Exception e) {
                                    CrashUtil.logException(e);
                                }
                                return new Response(new Address(location2, type), false, null);
                            }
                        }
                        // When no result has a number, the first one is returned without an
                        // upload; an empty Result array throws here and ends in a null-address
                        // Response.
                        targetResult = results.getJSONObject(0);
                        targetResult = targetResult.getJSONObject("Location");
                        return new Response(new Address(targetResult, type), false, null);
                    case google:
                        JSONArray results2 = json.getJSONArray("results");

                        for (int i = 0; i < results2.length(); i++) {
                            targetResult = results2.getJSONObject(i);
                            // Same choice as for HERE, but Google's result object goes whole to
                            // both Address and the upload.
                            if (new Address(targetResult, type).getNumber().length() > 0) {
                                try {
                                    uploadGeocoding(targetResult, type);
                                } catch (Exception e) {
                                    CrashUtil.logException(e);
                                }
                                return new Response(new Address(targetResult, type), false, null);
                            }
                        }
                        targetResult = results2.getJSONObject(0);
                        return new Response(new Address(targetResult, type), false, null);

                }
            }
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
        return new Response(null, false, null);
    }

    @Override
    protected void onPostExecute(Response result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * Pulls a label, coordinates, an optional premise name and a comma-joined type string out of
     * one provider result. The switch has no default, so for a type other than here or google
     * every value stays null and nothing is uploaded.
     */
    private void uploadGeocoding(JSONObject json, MapApiType type) throws JSONException {
        StringBuilder typeBuilder = new StringBuilder();
        String address = null, lat = null, lng = null, premise = null;
        switch (type) {
            case here:
                // HERE supplies the Address Label, the DisplayPosition coordinates as strings and
                // MatchLevel as the type; premise stays null for this provider.
                JSONObject location = json.getJSONObject("Location");
                JSONObject displayPosition = location.getJSONObject("DisplayPosition");
                address = location.getJSONObject("Address").getString("Label");
                lat = displayPosition.getString("Latitude");
                lng = displayPosition.getString("Longitude");
                typeBuilder.append(json.getString("MatchLevel"));
                break;
            case google:
                JSONArray addressComponents = null;
                // Keeps the long_name of the first address component typed premise, airport,
                // natural_feature, park or point_of_interest; find ends both loops at that match.
                // Any error in this scan is swallowed and leaves premise null, and the upload
                // still goes ahead.
                try {
                    addressComponents = json.getJSONArray("address_components");
                    boolean find = false;
                    for (int i = 0; i < addressComponents.length() && !find; i++) {
                        JSONObject component = addressComponents.getJSONObject(i);
                        JSONArray types = component.getJSONArray("types");
                        for (int j = 0; j < types.length() && !find; j++) {
                            switch (types.getString(j)) {
                                case "premise":
                                case "airport":
                                case "natural_feature":
                                case "park":
                                case "point_of_interest":
                                    premise = component.getString("long_name");
                                    find = true;
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                address = json.getString("formatted_address");
                lat = json.getJSONObject("geometry").getJSONObject("location").getString("lat");
                lng = json.getJSONObject("geometry").getJSONObject("location").getString("lng");

                typeBuilder = new StringBuilder();
                JSONArray types = json.getJSONArray("types");
                // Joins the result's types with commas; for example, ["street_address","premise"]
                // becomes "street_address,premise".
                for (int i = 0; i < types.length(); i++) {
                    if (i != 0) {
                        typeBuilder.append(",");
                    }
                    typeBuilder.append(types.getString(i));
                }
                break;
        }

        // The upload runs only when the label and both coordinates were found. premise may be null
        // and is passed first, followed by address, lat, lng, the type string and the provider
        // name.
        if (address != null && lat != null && lng != null) {
            //開始上資料
            GeocodingRecord record = new GeocodingRecord(app, null);
            // Uploads run on one shared single-thread executor, apart from the caller's
            // thread.
            record.executeOnExecutor(uploadExecutor, premise, address, lat, lng, typeBuilder.toString(), type.toString());
        }
    }
}
