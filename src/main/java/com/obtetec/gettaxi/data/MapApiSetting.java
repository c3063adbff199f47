/*
 * Selects which map service the app uses and holds its keys and its reverse-geocoding timeout. The
 * no-argument constructor fills defaults from string resources through TaxiApp's application
 * context, so that context must be ready. The JSON constructor starts from those defaults and lets
 * each server key override one field.
 */
package com.obtetec.gettaxi.data;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.util.MapApiType;

import org.json.JSONObject;

/**
 * <pre>
 * 地圖 api 設定
 * 本類別用於伺服器指定選用地圖服務,
 * mtaxiMapApiTimeout 做為反查地址的 timeout 使用
 * </pre>
 */

public class MapApiSetting  {
    private MapApiType type; // 伺服器目前提供的地圖 API 服務(目前僅考量 google 和 here)
    private String googleApiKey;
    private String hearApiAppId;
    private String hearApiAppCode;
    private int mtaxiMapApiTimeout;
    private boolean isGoogleMapEnable;

    public MapApiSetting() {
        this.type = MapApiType.here;
        // These resource values are replaced only when the server JSON supplies the matching key.
        this.googleApiKey = TaxiApp.getAppContext().getString(R.string.google_map_v2_key);
        this.hearApiAppId = TaxiApp.getAppContext().getString(R.string.here_app_id);
        this.hearApiAppCode = TaxiApp.getAppContext().getString(R.string.here_app_code);
        // Default timeout value, kept when "tmcReverseGeoTimeout" is absent.
        this.mtaxiMapApiTimeout = 1000;
        this.isGoogleMapEnable = true;
    }

    public MapApiSetting(JSONObject mapApiSetting) {
        this();
        String type = mapApiSetting.optString("mapApi", "here");
        // Any value other than "google", including an unknown one or an absent key, falls back to
        // MapApiType.here.
        switch(type) {
            case "google":
                this.type = MapApiType.google;
                break;
            case "here":
                this.type = MapApiType.here;
                break;
            default:
                this.type = MapApiType.here;
        }
        // Passing the current field as the fallback keeps the resource default when the key is
        // missing, e.g. no "gmapKey" keeps the key from R.string.google_map_v2_key.
        this.googleApiKey = mapApiSetting.optString("gmapKey", this.googleApiKey);
        this.hearApiAppId = mapApiSetting.optString("hereAppId", this.hearApiAppId);
        this.hearApiAppCode = mapApiSetting.optString("hereCodeId", this.hearApiAppCode);
        this.mtaxiMapApiTimeout = mapApiSetting.optInt("tmcReverseGeoTimeout", this.mtaxiMapApiTimeout);
        this.isGoogleMapEnable = mapApiSetting.optBoolean("isGoogleMapEnable",this.isGoogleMapEnable);
    }

    public MapApiType getType() {
        return type;
    }

    public String getGoogleApiKey() {
        return googleApiKey;
    }

    public String getHearApiAppId() {
        return hearApiAppId;
    }

    public String getHearApiAppCode() {
        return hearApiAppCode;
    }

    public int getMtaxiMapApiTimeout() {
        return mtaxiMapApiTimeout;
    }

    public void setGoogleMapEnable(boolean googleMapEnable) {
        isGoogleMapEnable = googleMapEnable;
    }

    public boolean isGoogleMapEnable() {
        return isGoogleMapEnable;
    }
}
