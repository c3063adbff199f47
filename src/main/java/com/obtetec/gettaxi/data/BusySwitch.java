/*
 * Reads one busy-switch rule from JSON: its type, a pay method, a condition and a business to
 * switch to, and the message and failure message to show.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BusySwitch   implements Serializable {


    //        cash = 現金
//        credit = 信用卡
//        easycard = 悠遊卡
//        bill = 車號嘜頭
//        ebill = 電子車號嘜頭
    private String type;
    private String message;
    private String failMessage;
    private int switchPaymethod;
    private String switchCondition; //切換條件
    private String switchBusiness; //切換業務
    /**
     * Every key is required; getString throws JSONException when any key is missing.
     */
    public BusySwitch(JSONObject object) throws JSONException {
        type=object.getString("type");
        try{
            // "pay" may be a number such as "2", which is taken as is, or one of the names below,
            // which are mapped to 0 through 4. An unknown name matches no case and leaves the
            // field at 0, the same as "cash".
            switchPaymethod = Integer.parseInt(object.getString("pay"));
        }catch (Exception error){
            switch (object.getString("pay")){
                case "cash":
                    switchPaymethod = 0;
                    break;
                case "credit":
                    switchPaymethod = 1;
                    break;
                case "easycard":
                    switchPaymethod = 2;
                    break;
                case "bill":
                    switchPaymethod = 3;
                    break;
                case "ebill":
                    switchPaymethod = 4;
                    break;
            }
        }

        switchCondition=object.getString("cond");
        switchBusiness=object.getString("fid");
        // The two-character sequence backslash-n in the text becomes a real line break, so "a\\nb"
        // shows on two lines.
        message=object.getString("msg").replace("\\n","\n");
        failMessage=object.getString("failmsg").replace("\\n","\n");

    }


    public String getType() {
        return type;
    }


    public String getMessage() {
        return message;
    }


    public String getFailMessage() {
        return failMessage;
    }


    public String getSwitchBusiness() {
        return switchBusiness;
    }


    public int getSwitchPaymethod() {
        return switchPaymethod;
    }


    public String getSwitchCondition(){
        return switchCondition;
    }



}
