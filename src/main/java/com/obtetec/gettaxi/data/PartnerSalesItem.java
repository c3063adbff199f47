/*
 * Turns a partner's sales offer, given as a JSON object, into a serializable holder with a title,
 * an optional list of sale items and an optional list of allowed banks. Inner classes build each
 * list entry from one array element. The two-argument constructor sets only the state code and
 * title, leaving the partner id and both lists null. A list stays null rather than empty when its
 * JSON array is missing or empty, so callers of getSaleItems and getBankAllowedList must
 * null-check.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PartnerSalesItem implements Serializable {
    private int stateCode;
    private String title;
    private String partnerId;
    private ArrayList<SaleItems> saleItemList;
    private ArrayList<BankAllowed> bankAllowedList;


    public PartnerSalesItem(int stateCode, String title){
        this.stateCode = stateCode;
        this.title = title;
    }

    /**
     * Each element of Items and BankAllowed must be a JSON object. For any other element,
     * optJSONObject gives null, and the inner constructor then dereferences it.
     */
    public PartnerSalesItem(int stateCode, JSONObject data, String partnerId){
        this.stateCode = stateCode;
        title = data.optString("Title");
        this.partnerId = partnerId;
        JSONArray items = data.optJSONArray("Items");
        // The length check means an empty array leaves saleItemList null, just like a missing key
        // does.
        if(items != null && items.length() > 0){
            saleItemList = new ArrayList<>();
            for(int i = 0; i < items.length(); i++){
                JSONObject obj = items.optJSONObject(i);
                saleItemList.add(new SaleItems(obj));
            }
        }
        JSONArray bankAllowed = data.optJSONArray("BankAllowed");
        if(bankAllowed != null && bankAllowed.length() > 0){
            bankAllowedList = new ArrayList<>();
            for(int i = 0; i < bankAllowed.length(); i++){
                JSONObject obj = bankAllowed.optJSONObject(i);
                bankAllowedList.add(new BankAllowed(obj));
            }
        }
    }

    public int getStateCode(){
        return stateCode;
    }

    public String getTitle(){
        return title;
    }

    public ArrayList<SaleItems> getSaleItems(){
        return saleItemList;
    }

    public ArrayList<BankAllowed> getBankAllowedList(){
        return bankAllowedList;
    }

    public String getPartnerId(){
        return partnerId;
    }

    /**
     * As a non-static inner class, each instance keeps a reference to its enclosing
     * PartnerSalesItem, so serializing one entry also serializes that outer object.
     */
    public class BankAllowed implements Serializable{
        private String type;
        private ArrayList<Integer> cardPin;
        private String bankName;

        public BankAllowed(JSONObject bankAllowed){
            type = bankAllowed.optString("Type");
            JSONArray pins = bankAllowed.optJSONArray("CardPin");
            // cardPin stays null when CardPin is absent or empty. optInt stores 0 for any entry
            // that is not numeric.
            if(pins != null && pins.length() > 0){
                cardPin = new ArrayList<>();
                for(int i = 0; i < pins.length(); i++){
                    cardPin.add(pins.optInt(i));
                }
            }
            bankName = bankAllowed.optString("Name");
        }

        public String getType(){
            return type;
        }

        public String getBankName(){
            return bankName;
        }

        public ArrayList<Integer> getCardPin(){
            return cardPin;
        }
    }

    public class SaleItems implements Serializable{
        /**
         * These defaults only survive through the no-argument constructor. The JSON constructor
         * overwrites every field, and optString gives an empty string for a missing key, while
         * optInt and optBoolean give 0 and false.
         */
        private String desc = "";
        private String memo = "";
        private int points = 0;
        private int amount = 0;
        private boolean checkBankAllow = false;
        private String expireDate = "";
        private String mktTag = "";
        private String mktActionId = "";

        public SaleItems(){}

        public SaleItems(JSONObject saleItem){
            desc = saleItem.optString("Desc");
            memo = saleItem.optString("Memo");
            points = saleItem.optInt("Points");
            amount = saleItem.optInt("Amount");
            checkBankAllow = saleItem.optBoolean("CheckBankAllow");
            expireDate = saleItem.optString("ExpireDay");
            mktTag = saleItem.optString("MktTag");
            mktActionId = saleItem.optString("ActionId");
        }

        public String getDesc(){ return desc; }

        public String getMemo(){ return memo; }

        public int getPoints(){ return points; }

        public int getAmount(){ return amount; }

        public boolean isCheckBankAllow(){ return checkBankAllow; }

        public String getExpireDate(){ return expireDate; }

        public String getMktTag(){
            return mktTag;
        }

        public String getMktActionId(){
            return mktActionId;
        }
    }
}
