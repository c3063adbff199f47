/*
 * Persists the user's current call-case address and two address history lists in the private
 * "CallCase" SharedPreferences store, with each value held as a Gson JSON string. Reads
 * deserialize the stored string, and writes serialize it and commit synchronously. Adding a
 * history record reads the whole list through getCallCaseAddressRecordList, appends to it, and
 * rewrites it under the same key.
 */
package com.obtetec.gettaxi.callcase;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.callcase.data.CallCaseAddress;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CallCasePreferences {
    public static final String CallCaseSP = "CallCase";
    public static final String PICKUP_MODE = "Pickup";
    public static final String DELIVERY_MODE = "delivery";
    private static CallCasePreferences sInstance;

    /**
     * Lazily creates one shared instance, which holds no state because every other member is
     * static.
     */
    public static CallCasePreferences getInstance() {

        if (sInstance == null) {
            sInstance = new CallCasePreferences();
        }

        return sInstance;
    }

    private static SharedPreferences getCallCaseSharedPreferences() {
        return TaxiApp.getAppContext().getSharedPreferences(CallCaseSP, Context.MODE_PRIVATE);
    }

    public static CallCaseAddress getUserCallCaseAddress() {
        SharedPreferences sp = getCallCaseSharedPreferences();
        Gson gson = new Gson();

        // An absent key yields "", which Gson turns into null, so the method returns null when no
        // address has been saved.
        String mJson = sp.getString("userCallCaseAddress", "");
        if (mJson != null) {
            CallCaseAddress callCaseAddress = gson.fromJson(mJson, CallCaseAddress.class);
            if (callCaseAddress != null) {
                return callCaseAddress;
            }
        }

        return null;
    }

    public static void updateUserCallCaseAddress(CallCaseAddress callCaseAddress) {
        SharedPreferences sp = getCallCaseSharedPreferences();
        Gson gson = new Gson();

        String user_callcase_address = gson.toJson(callCaseAddress);
        // commit writes synchronously, so a read that follows sees the new value.
        sp.edit().putString("userCallCaseAddress", user_callcase_address).commit();
    }

    public static ArrayList<CallCaseAddress> getCallCaseAddressRecordList(String callCaseTab) {
        SharedPreferences sp = getCallCaseSharedPreferences();
        Gson gson = new Gson();

        String jsonCallCaseRecordList ="";
        // The match is exact and case-sensitive: only "Pickup" reads pickupRecordList, and any
        // other tab, such as "delivery", reads deliveryRecordList.
        if(callCaseTab.equals(CallCasePreferences.PICKUP_MODE)){
             jsonCallCaseRecordList = sp.getString("pickupRecordList", "");
        }else{
             jsonCallCaseRecordList = sp.getString("deliveryRecordList", "");
        }

        if (jsonCallCaseRecordList != null) {
            Type listType = new TypeToken<ArrayList<CallCaseAddress>>() {}.getType();
            ArrayList<CallCaseAddress> callCaseAddressList = gson.fromJson(jsonCallCaseRecordList, listType);
            return callCaseAddressList;
        }

        return null;
    }

    public static void addCallCaseHistoryRecordList(CallCaseAddress callCaseAddress, String historyMode) {
        SharedPreferences sp = getCallCaseSharedPreferences();
        ArrayList<CallCaseAddress> callCaseAddressList = getCallCaseAddressRecordList(historyMode);

        if (callCaseAddressList == null) {
            callCaseAddressList = new ArrayList<>();
        }

        // Duplicates are kept and the list grows without limit, with the newest record placed
        // last.
        callCaseAddressList.add(callCaseAddress);

        Gson gson = new Gson();

        String callCaseAddressJson = gson.toJson(callCaseAddressList);

        // The key choice must mirror getCallCaseAddressRecordList so that the appended list
        // replaces the one just read.
        if(historyMode.equals(CallCasePreferences.PICKUP_MODE)){
            sp.edit().putString("pickupRecordList", callCaseAddressJson).commit();
        }else{
            sp.edit().putString("deliveryRecordList", callCaseAddressJson).commit();
        }
    }
}
