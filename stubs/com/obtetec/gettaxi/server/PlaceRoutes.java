// Stand-in backend routes (part of the plain backend stand-in, see BackendServer): the fleet's map
// services (geocoder, place search, nearby places) and the cars near a point, from State.places.
package com.obtetec.gettaxi.server;

import com.obtetec.gettaxi.server.BackendServer.Request;
import com.obtetec.gettaxi.server.Places.Car;
import com.obtetec.gettaxi.server.Places.Place;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reverse geocoding (data/ReverseGeocoding), geocoding (Geocoding), the autocomplete search
 * (util/AddressAutoCompleteGet), the place detail its results point to (GetAddressFromPlaceIdUrl),
 * nearby places (GetNearby), nearby cars (GetCarList, DoCarList) and whether the fleets are busy there
 * (ChkLatLngBusy). A look-up that finds nothing answers an empty body, which the app takes as no answer.
 */
final class PlaceRoutes {

    /** Where a place's details are read, as the search and nearby answers' DetailNext. */
    static final String DETAIL_URL = "https://maps.ridehub.example/api/place/v3.0/detail";
    /** How far from a point the reverse geocoder looks for an address, in metres. */
    static final double REVERSE_RADIUS = 500;
    /** How far from a point cars are listed, in metres. */
    static final double CAR_RADIUS = 3000;

    private final State state;

    PlaceRoutes(State state) {
        this.state = state;
    }

    void register(BackendServer server) {
        server.on("/api/geocoder/v3.0/reverse", this::reverse);
        server.on("/api/geocoder/v3.0/geocode", this::geocode);
        server.on("/api/place/v3.0/search", this::search);
        server.on("/api/place/v3.0/detail", this::detail);
        server.on("/api/place/v3.0/nearby", this::nearby);
        server.redir("sp_dist_get_carlist_s", this::cars);
        server.on("/track/get.do/carlist", this::carList);
        server.on("/bzyApi/cgi/get.do/blkBzyGet", this::busy);
    }

    /** Location "lat,lng": the nearest known address within REVERSE_RADIUS, with the other places near it. */
    private Object reverse(Request request) throws Exception {
        double[] at = latLng(request.param("Location"));
        if (at == null) return "";
        List<Place> near = state.places.near(at[0], at[1], REVERSE_RADIUS);
        if (near.isEmpty()) return "";
        JSONArray nearby = new JSONArray();
        for (Place p : near.subList(1, near.size())) {
            nearby.put(new JSONObject().put("Location", location(p)).put("PlaceId", p.id)
                    .put("Property", "landmark").put("DetailNext", detailUrl(p)));
        }
        return address(near.get(0)).put("Nearby", nearby);
    }

    /** Address: the first place the text names. */
    private Object geocode(Request request) throws Exception {
        List<Place> found = state.places.search(request.param("Address"));
        return found.isEmpty() ? "" : address(found.get(0));
    }

    /**
     * Keyword, optional Location "lat,lng": the places the keyword names, nearest first. When it
     * names none, one entry with the keyword and no place id whose DetailNext looks it up by text.
     */
    private Object search(Request request) throws Exception {
        String keyword = request.param("Keyword");
        List<Place> found = state.places.search(keyword);
        double[] at = latLng(request.param("Location"));
        if (at != null) {
            found.sort((a, b) -> Double.compare(Places.distance(at[0], at[1], a.lat, a.lng),
                    Places.distance(at[0], at[1], b.lat, b.lng)));
        }
        JSONArray results = new JSONArray();
        for (Place p : found) {
            results.put(new JSONObject()
                    .put("Display", new JSONObject().put("Major", p.name).put("Minor", p.address()))
                    .put("PlaceInfo", new JSONObject().put("PlaceId", p.id).put("DetailNext", detailUrl(p))
                            .put("Location", location(p))));
        }
        if (found.isEmpty() && !keyword.trim().isEmpty()) {
            results.put(new JSONObject()
                    .put("Display", new JSONObject().put("Major", keyword).put("Minor", ""))
                    .put("PlaceInfo", new JSONObject().put("PlaceId", "")
                            .put("DetailNext", DETAIL_URL + "?Keyword=" + URLEncoder.encode(keyword, "UTF-8"))));
        }
        return new JSONObject().put("Results", results);
    }

    /**
     * PlaceId: that place's address. Keyword: the place whose address comes closest, marked as not
     * in the database with a hint naming the keyword.
     */
    private Object detail(Request request) throws Exception {
        if (!request.param("PlaceId").isEmpty()) {
            Place p = state.places.byId(request.param("PlaceId"));
            return p == null ? "" : address(p);
        }
        String keyword = request.param("Keyword");
        Place p = state.places.closest(keyword);
        if (p == null) return "";
        return address(p).put("DbNoData", true).put("DbNoDataHintText", "查無「" + keyword + "」，已找到最接近的地址");
    }

    /** Location "lat,lng", Radius (metres), Size: the places within the radius, nearest first. */
    private Object nearby(Request request) throws Exception {
        double[] at = latLng(request.param("Location"));
        JSONArray results = new JSONArray();
        if (at != null) {
            double radius = request.param("Radius").isEmpty() ? 500 : Double.parseDouble(request.param("Radius"));
            int size = request.param("Size").isEmpty() ? 5 : Integer.parseInt(request.param("Size"));
            for (Place p : state.places.near(at[0], at[1], radius)) {
                if (results.length() == size) break;
                results.put(new JSONObject()
                        .put("Display", new JSONObject().put("Major", p.address()).put("Minor", p.name))
                        .put("PlaceInfo", new JSONObject().put("PlaceId", p.id).put("Property", "landmark")
                                .put("DetailNext", detailUrl(p)).put("Location", location(p))));
            }
        }
        return new JSONObject().put("Results", results);
    }

    /** Redir token sp_dist_get_carlist_s, json gpsx, gpsy: the cars within CAR_RADIUS as [gpsx, gpsy, state]. */
    private Object cars(Request request) throws Exception {
        JSONObject in = request.json();
        double lat = in.optDouble("gpsy"), lng = in.optDouble("gpsx");
        JSONArray list = new JSONArray();
        for (Car car : state.places.cars) {
            if (Places.distance(lat, lng, car.lat, car.lng) <= CAR_RADIUS) {
                list.put(new JSONArray().put(car.lng).put(car.lat).put(car.state));
            }
        }
        return new JSONObject().put("pkt_json", new JSONArray().put(new JSONObject().put("rt_carlist", list)));
    }

    /**
     * json gpsx, gpsy (ChkLatLngBusy): the busy flags of the login's conditions as rt_dphbusy, each busy (val Y)
     * where no free car (state 1) is within CAR_RADIUS.
     */
    private Object busy(Request request) throws Exception {
        JSONObject in = request.json();
        String busy = "Y";
        for (Car car : state.places.cars) {
            if ("1".equals(car.state) && Places.distance(in.optDouble("gpsy"), in.optDouble("gpsx"), car.lat, car.lng) <= CAR_RADIUS) busy = "N";
        }
        JSONArray flags = new JSONArray(), business = state.loginConfig.getJSONArray("business");
        for (int b = 0; b < business.length(); b++) {
            JSONArray conditions = business.getJSONObject(b).getJSONArray("conditions");
            for (int c = 0; c < conditions.length(); c++) {
                flags.put(new JSONObject().put("flag", conditions.getJSONObject(c).optString("busyFlag")).put("val", busy));
            }
        }
        return new JSONObject().put("pkt_json", new JSONArray().put(new JSONObject().put("rt_dphbusy", flags)));
    }

    /**
     * json cmd "lat|lng|bfleet|fleet|test": res "lat|lng|1|count|cars", the cars within CAR_RADIUS
     * as "gpsx,gpsy,state" joined by "^".
     */
    private Object carList(Request request) throws Exception {
        String[] cmd = request.json().optString("cmd").split("\\|");
        double lat = Double.parseDouble(cmd[0]), lng = Double.parseDouble(cmd[1]);
        StringBuilder cars = new StringBuilder();
        int count = 0;
        for (Car car : state.places.cars) {
            if (Places.distance(lat, lng, car.lat, car.lng) <= CAR_RADIUS) {
                cars.append(count++ == 0 ? "" : "^").append(car.lng).append(',').append(car.lat).append(',').append(car.state);
            }
        }
        return new JSONObject().put("res", cmd[0] + "|" + cmd[1] + "|1|" + count + "|" + cars);
    }

    /** A place in the geocoder's answer shape (data/Address(JSONObject)). */
    private static JSONObject address(Place p) throws Exception {
        return new JSONObject().put("Address", p.address()).put("Full", p.address()).put("Name", p.name)
                .put("AddressComponent", new JSONObject().put("City", p.city).put("CityArea", p.district)
                        .put("Street", p.street).put("StreetNumber", p.number).put("PostalCode", ""))
                .put("Location", location(p));
    }

    private static JSONObject location(Place p) throws Exception {
        return new JSONObject().put("Lat", p.lat).put("Lng", p.lng);
    }

    private static String detailUrl(Place p) {
        return DETAIL_URL + "?PlaceId=" + p.id;
    }

    /** "lat,lng" as two numbers, null when it is not that. */
    private static double[] latLng(String text) {
        String[] parts = text.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
