/*
 * Describes a driver's car for display to a rider, filled from server JSON and storable through
 * Java serialization. An instance starts either empty, with every string "", or fully given by the
 * long constructor. setFromDetailCar then overlays the detail fields, setFromCar updates only mid
 * and position, and setChatFunc and setWidPay set two flags from separate objects. The position is
 * a LatLng kept transient and written by hand as two doubles. Latitude 0 or longitude 0 stands for
 * "no position" both when parsing and when deserializing.
 */
package com.obtetec.gettaxi.data;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

public class CarInfo implements Serializable {
    /** The meter value of a car that has no taximeter. */
    public static final String METER_NONE = "none";
    /**
     * Transient because writeObject and readObject store it as two raw doubles instead of
     * serializing the LatLng.
     */
    private transient LatLng location;

    private String mid;
    private String carId;
    private String carBrand;
    private String carSubbrand;
    private String carNo5;
    private String carColor;
    private String applicant;
    private String x1Notify;
    private String rating;
    private String driverImage;
    private String licenseImage;
    private String carImage;
    private String drvDisplay;
    private String door;
    private String carYear;
    private String afltidName; // 所屬車隊
    private String oldTerminal;
    private String newMidFlag;
    private boolean isChatFuncEnabled;
    private boolean isWidPay;
    /**
     * meter and groupId keep these "" initial values in both constructors, since neither
     * constructor assigns them.
     */
    private String meter = "";                  // 計費表類型
    private String groupId = "";                // 所屬車行代號
    private boolean isNotNormalYellowTaxi;      // 非一般小黃 (多元計程車)

    /**
     * Gives "Y" for newMidFlag, the same default setFromDetailCar uses when "new_mid_flag" is
     * absent.
     */
    public CarInfo() {
        location = null;

        mid = "";
        carId = "";
        carBrand = "";
        carSubbrand = "";
        carNo5 = "";
        carColor = "";
        applicant = "";
        x1Notify = "";
        rating = "";
        driverImage = "";
        licenseImage = "";
        carImage = "";
        drvDisplay = "";
        door = "";
        carYear = "";
        afltidName = "";
        oldTerminal = "";
        newMidFlag = "Y";

        isChatFuncEnabled = false;
        isWidPay=false;
    }

    /**
     * Leaves meter and groupId at "", and isNotNormalYellowTaxi, isChatFuncEnabled and isWidPay at
     * false.
     */
    public CarInfo(LatLng location, String mid, String carid, String carno5, String car_brand, String car_subband, String car_color,
                   String applicant, String x1_notify, String rating, String driver_image,
                   String license_image, String car_image, String drv_display, String door, String car_year, String afltidName, String oldTerminal,
                   String newMidFlag) {
        this.location = location;
        this.mid = mid;
        this.carId = carid;
        this.carNo5 = carno5;
        this.carBrand = car_brand;
        this.carSubbrand = car_subband;
        this.carColor = car_color;
        this.applicant = applicant;
        this.x1Notify = x1_notify;
        this.rating = rating;
        this.driverImage = driver_image;
        this.licenseImage = license_image;
        this.carImage = car_image;
        this.drvDisplay = drv_display;
        this.door = door;
        this.carYear = car_year;
        this.afltidName = afltidName;
        this.oldTerminal = oldTerminal;
        this.newMidFlag = newMidFlag;
    }

    /**
     * Most keys fall back to the current value when absent, so a partial object keeps earlier
     * data. afltid_name, oldTerminal and new_mid_flag instead reset to "", "" and "Y".
     */
    public void setFromDetailCar(JSONObject car) {
        this.mid = car.optString("mid", this.mid);
        // "cary" is used as latitude and "carx" as longitude. The position changes only when both
        // are non-zero, so a missing key or a 0 keeps the previous location.
        double y = car.optDouble("cary", 0);
        double x = car.optDouble("carx", 0);
        if (y != 0 && x != 0) {
            this.location = new LatLng(y, x);
        }
        this.carId = car.optString("carid", this.carId);
        this.carBrand = car.optString("car_brand", this.carBrand);
        this.carSubbrand = car.optString("car_subbrand", this.carSubbrand);
        this.carNo5 = car.optString("carno5", this.carNo5);
        this.carColor = car.optString("car_color", this.carColor);
        this.applicant = car.optString("applicant", this.applicant);
        this.x1Notify = car.optString("x1_notify", this.x1Notify);
        // "%.3s" keeps at most three characters, so score "4.8765" becomes "4.8" and "5" stays
        // "5". With no "score" key, the stored rating is re-cut the same way.
        this.rating = String.format("%.3s", car.optString("score", this.rating));

        {
            // Each picture URL sits under "picUrl" inside its own nested object. A missing nested
            // object or key keeps the old URL.
            JSONObject drv_pic = car.optJSONObject("drv_pic");
            if (drv_pic != null) {
                this.driverImage = drv_pic.optString("picUrl", this.driverImage);
            }
        }

        {
            JSONObject license = car.optJSONObject("license");
            if (license != null) {
                this.licenseImage = license.optString("picUrl", this.licenseImage);
            }
        }

        {
            JSONObject car_pic = car.optJSONObject("car_pic");
            if (car_pic != null) {
                this.carImage = car_pic.optString("picUrl", this.carImage);
            }
        }

        this.drvDisplay = car.optString("drvDisplay", this.drvDisplay);
        this.door = car.optString("door", this.door);
        this.carYear = car.optString("car_year", this.carYear);

        this.afltidName = car.optString("afltid_name", ""); // 所屬車隊
        this.oldTerminal = car.optString("oldTerminal", "");
        this.newMidFlag = car.optString("new_mid_flag", "Y");
        this.meter = car.optString("meter", this.meter);
        this.groupId = car.optString("group_id", this.groupId);
        this.isNotNormalYellowTaxi = car.optBoolean("not_normal_yellow_taxi", this.isNotNormalYellowTaxi);
    }

    public void setChatFunc(JSONObject jobj) {
        // Only the exact string "1" enables chat. A missing key reads as "0", so each call can
        // also turn the flag off.
        isChatFuncEnabled = "1".equals(jobj.optString("chat_fun", "0"));
    }

    public void setWidPay(JSONObject jobj){
        // Same rule as setChatFunc: only "1" under "widpay" sets the flag; anything else clears
        // it.
        isWidPay="1".equals(jobj.optString("widpay","0"));
    }

    /**
     * Lighter update for frequent position reports, using the same zero-means-absent rule as
     * setFromDetailCar.
     */
    public void setFromCar(JSONObject car) {
        this.mid = car.optString("mid", this.mid);
        double y = car.optDouble("cary", 0);
        double x = car.optDouble("carx", 0);
        if (y != 0 && x != 0) {
            this.location = new LatLng(y, x);
        }
    }

    public LatLng getLocation() {
        return location;
    }

    public String getMid() {
        return mid;
    }

    public String getCarId() {
        return carId;
    }

    public String getCarBrand() {
        return carBrand;
    }

    public String getCarSubbrand() {
        return carSubbrand;
    }


    public String getCarNo5() {
        return carNo5;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getApplicant() {
        return applicant;
    }

    public String getX1Notify() {
        return x1Notify;
    }

    public String getRating() {
        return rating;
    }

    public String getDriverImage() {
        return driverImage;
    }

    public String getLicenseImage() {
        return licenseImage;
    }

    public String getCarImage() {
        return carImage;
    }

    public String getDrvDisplay() {
        return drvDisplay;
    }

    /**
     * True only when drvDisplay is exactly "plate".
     */
    public boolean isDiversified() {
        return "plate".equals(drvDisplay);
    }

    public String getDoor() {
        return door;
    }

    public String getCarYear() {
        return carYear;
    }

    public String getAfltidName() {
        return afltidName;
    }

    public String getOldTerminal() {
        return oldTerminal;
    }

    public String getNewMidFlag() {
        return newMidFlag;
    }

    public boolean isChatFuncEnabled() {
        return isChatFuncEnabled;
    }

    public boolean isWidPay() {
        return isWidPay;
    }

    public String getMeter() {
        return meter;
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isNotNormalYellowTaxi() {
        return isNotNormalYellowTaxi;
    }

    /**
     * Writes the normal fields first, then latitude and longitude. A null location is written as
     * 0, 0, so the stream always carries two doubles.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
        if (this.location != null) {
            stream.writeDouble(this.location.latitude);
            stream.writeDouble(this.location.longitude);
        } else {
            stream.writeDouble(0);
            stream.writeDouble(0);
        }
    }

    /**
     * Must read the two doubles in the order writeObject wrote them. If either is 0, location
     * stays null, the default for a transient field after deserialization.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        double y = stream.readDouble();
        double x = stream.readDouble();
        if (y != 0 && x != 0) {
            this.location = new LatLng(y, x);
        }
    }
}
