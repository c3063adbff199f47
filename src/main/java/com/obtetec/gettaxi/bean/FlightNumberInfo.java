/*
 * Holds one flight's details as strings read from a JSON object with optString, so a missing key
 * gives an empty string instead of an exception. Every field starts as "" and the constructors
 * never set one to null. Three getters turn the literal text "null" into an empty string, while
 * the other getters return their stored text unchanged.
 */
package com.obtetec.gettaxi.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class FlightNumberInfo implements Serializable {
    private String airline = "";
    private String flightNo = "";
    private String flightNumber = "";
    private String departureAirport = "";
    private String departureTime = "";
    private String arrivalAirport = "";
    private String arrivalTime = "";

    private String airlineName = "";
    private String departureAirportCityName = "";
    private String status = "";
    private String arrivalTerminal = "";

    public FlightNumberInfo() {
    }

    public FlightNumberInfo(JSONObject json) {
        // The defaults are field initializers, so this() is not needed for them.
        this();
        airlineName = json.optString("airlineName");
        departureAirportCityName = json.optString("departureAirportCityName");
        status = json.optString("status");
        arrivalTerminal = json.optString("arrivalTerminal");

        airline = json.optString("airline");
        flightNo = json.optString("flightNo");
        flightNumber = json.optString("flightNumber");
        departureAirport = json.optString("departureAirport");
        departureTime = json.optString("departureTime");
        arrivalAirport = json.optString("arrivalAirport");
        arrivalTime = json.optString("arrivalTime");
    }

    public String getAirline() {
        return airline;
    }

    public String getArrivalAirport() {
        return arrivalAirport;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public String getDepartureAirport() {
        return departureAirport;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public String getFlightNo() {
        return flightNo;
    }

    public String getDepartureAirportCityName() {
        // equals is called on the field, which works because every field is non-null from its
        // initializer or optString.
        if (departureAirportCityName.equals("null")) {
            return "";
        } else {
            return departureAirportCityName;
        }
    }

    public String getAirlineName() {
        return airlineName;
    }

    public String getStatus() {
        // Same "null"-to-empty mapping as departureAirportCityName.
        if (status.equals("null")) {
            return "";
        } else {
            return status;
        }
    }

    public String getArrivalTerminal() {
        if (arrivalTerminal.equals("null")) {
            return "";
        } else {
            return arrivalTerminal;
        }
    }
}
