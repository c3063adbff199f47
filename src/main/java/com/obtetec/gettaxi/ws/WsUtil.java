/*
 * Defines the API status codes 0 to 6, with STATUS_ERROR_MAX naming the highest, and turns either
 * a caught exception or such a code into a user-facing message.
 */
package com.obtetec.gettaxi.ws;

import com.obtetec.net.L;

import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONException;

public class WsUtil {
    public static final int STATUS_OK=0;
    public static final int STATUS_NET_ERROR=1;
    public static final int STATUS_WEB_ERROR=2;
    public static final int STATUS_WEB_ERROR2=3;
    public static final int STATUS_JSON_ERROR=4;
    public static final int STATUS_SVC_ERROR=5;
    public static final int STATUS_ENCODING_ERROR=6;
    public static final int STATUS_ERROR_MAX=STATUS_ENCODING_ERROR;

    /**
     * Error Code and String mapping
     * @param ex Exception
     * @return String
     */
    public static final String ErrorString(Exception ex) {

        final String SockExNetError = "請檢查WiFi或行動網路是否正常,\n或移動到收訊正常的地方再試";
        final String UnknownHostEx = SockExNetError;
        final String JsonEx="系統忙碌, 請稍後再試";
        final String OtherEx="目前無法取得資料，請檢查您的行動網路連線";
        String retS;
        String thisEx =ex.getMessage();

        L.msg("ERR " + ex);

        try {
            // Rethrowing lets the catch clauses below choose the message by exception type, most
            // specific first.
            throw ex;
        }
        catch(SocketException e) {
            // Network Error
            retS = ("Network unreachable".equals(thisEx))?  SockExNetError:"無法與服務器建立連線";

        } catch(UnknownHostException e) {
            retS = UnknownHostEx;
        } catch(JSONException e) {
            retS = JsonEx;
        } catch(Exception e) {
            retS = OtherEx;
        }
        return retS;
    }

    /**
     * Appends the code in parentheses, so 4 gives the JSON-error message ending "(4)".
     * STATUS_NET_ERROR and STATUS_WEB_ERROR2 share one text, and any other value, including 0, 5
     * and 6, gets the last message.
     */
    public static final String ErrorString(int code) {
        String retS;
        if( code==STATUS_NET_ERROR) {
            retS ="請檢查WiFi或行動網路是否正常,\n或移動到收訊正常的地方再試("+code+")";
        } else if (code==STATUS_JSON_ERROR) {
            retS ="系統忙碌, 請稍後再試, 或撥打叫車電話("+code+")";
        } else if (code==STATUS_WEB_ERROR) {
            retS ="現在系統忙碌, 請稍後再試, 或撥打叫車電話("+code+")";
        } else if (code==STATUS_WEB_ERROR2) {
            retS ="請檢查WiFi或行動網路是否正常,\n或移動到收訊正常的地方再試("+code+")";
        } else {
            retS ="目前系統忙碌, 請稍後再試, 或撥打叫車電話("+code+")";
        }
        return retS;
    }
}
