// Stand-in backend's map data (part of the plain backend stand-in, see BackendServer): a small
// list of known places and the cars on the road, which PlaceRoutes searches.
package com.obtetec.gettaxi.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Known places (a few in Taipei to start with) and cars, with the distance and look-up helpers
 * the place and car routes need. Kept in State.places.
 */
public final class Places {

    /** A place: its parts make its address, e.g. 台北市 中正區 北平西路 3號. */
    public static final class Place {
        public final String id;
        public final String name;
        public final String city;
        public final String district;
        public final String street;
        public final String number;
        public final double lat;
        public final double lng;

        Place(String id, String name, String city, String district, String street, String number, double lat, double lng) {
            this.id = id;
            this.name = name;
            this.city = city;
            this.district = district;
            this.street = street;
            this.number = number;
            this.lat = lat;
            this.lng = lng;
        }

        public String address() {
            return city + district + street + number;
        }
    }

    /** A car on the road: position and state ("1" free, "2" busy, "a" out of service ...). */
    public static final class Car {
        public final String carId;
        public final double lat;
        public final double lng;
        public final String state;

        Car(String carId, double lat, double lng, String state) {
            this.carId = carId;
            this.lat = lat;
            this.lng = lng;
            this.state = state;
        }
    }

    public final List<Place> places = new ArrayList<>();
    public final List<Car> cars = new ArrayList<>();

    public Places() {
        add("台北車站", "台北市", "中正區", "北平西路", "3號", 25.047800, 121.517000);
        add("國家圖書館", "台北市", "中正區", "中山南路", "20號", 25.037300, 121.518600);
        add("台北101", "台北市", "信義區", "信義路五段", "7號", 25.033900, 121.564500);
        add("松山機場", "台北市", "松山區", "敦化北路", "340之9號", 25.069400, 121.552500);
        add("國立臺灣大學", "台北市", "大安區", "羅斯福路四段", "1號", 25.017300, 121.539700);
        add("西門紅樓", "台北市", "萬華區", "成都路", "10號", 25.042200, 121.506900);
    }

    /** Adds a place with the next id (P1, P2 ...). */
    public synchronized Place add(String name, String city, String district, String street, String number, double lat, double lng) {
        Place place = new Place("P" + (places.size() + 1), name, city, district, street, number, lat, lng);
        places.add(place);
        return place;
    }

    public synchronized Car addCar(String carId, double lat, double lng, String state) {
        Car car = new Car(carId, lat, lng, state);
        cars.add(car);
        return car;
    }

    public synchronized Place byId(String id) {
        for (Place p : places) {
            if (p.id.equals(id)) return p;
        }
        return null;
    }

    /** The places within radius metres of the point, nearest first. */
    public synchronized List<Place> near(double lat, double lng, double radius) {
        List<Place> out = new ArrayList<>();
        for (Place p : places) {
            if (distance(lat, lng, p.lat, p.lng) <= radius) out.add(p);
        }
        out.sort(Comparator.comparingDouble(p -> distance(lat, lng, p.lat, p.lng)));
        return out;
    }

    /** The places whose name or address holds the text (or that the text names in full). */
    public synchronized List<Place> search(String text) {
        List<Place> out = new ArrayList<>();
        String t = text.trim();
        if (t.isEmpty()) return out;
        for (Place p : places) {
            if (p.name.contains(t) || p.address().contains(t) || t.contains(p.address()) || t.equals(p.name)) out.add(p);
        }
        return out;
    }

    /**
     * The place whose address shares the longest beginning with the text, at least its city and
     * district (e.g. an unknown number on a known street gives a place on that street); null for none.
     */
    public synchronized Place closest(String text) {
        Place best = null;
        int bestLength = 0;
        for (Place p : places) {
            String a = p.address();
            int n = 0;
            while (n < a.length() && n < text.length() && a.charAt(n) == text.charAt(n)) n++;
            if (n >= (p.city + p.district).length() && n > bestLength) {
                best = p;
                bestLength = n;
            }
        }
        return best;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }
}
