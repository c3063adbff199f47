/*
 * Sends string key/value pairs by POST to a configured URL and returns the reply as text. The
 * constructor parses the URL and keeps the map and app context. setTimeout can change the 15000 ms
 * default before sendHttpURLConnectionPOST passes the URL, timeout and map to HttpConnection and
 * returns its response data. changeInputStream separately drains a stream into a UTF-8 string.
 */
package com.obtetec.gettaxi.net;

import android.util.Log;

import com.obtetec.gettaxi.TaxiApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpURLConnection_POST{
    private URL url;
    private String encode = "utf-8";
    private int responseCode;
    private int timeout = 15000;
    private Map<String,String> map;
    public HttpURLConnection_POST(TaxiApp ctx, String url, Map<String,String> map) {
        try{
            this.mCtx = ctx;
            // A malformed URL is only printed, so url stays null and a later send throws
            // NullPointerException at url.toString().
            this.url = new URL(url);
        }
        catch(MalformedURLException e){
            e.printStackTrace();
        }
        this.map = map;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }


    private TaxiApp mCtx;
    public String sendHttpURLConnectionPOST()throws Exception {
        HttpConnection conn = new HttpConnection();
        conn.setUrl(url.toString());
        conn.setTimeOut(timeout);
        // The cast needs the map to be a HashMap; any other Map implementation throws
        // ClassCastException here.
        conn.send((HashMap) map);
        return conn.getResponseData();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String changeInputStream(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        if (is != null) {
            try {
                int len = 0;
                while ((len = is.read(buffer)) != -1)
                    baos.write(buffer, 0, len);
                // Decoding the whole buffer once keeps a UTF-8 character intact even when it is
                // split across two 2048-byte reads.
                return new String(baos.toByteArray(),encode);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("text", "Http_Client.changeInputStream.IOException=" + e.toString());
            }
        }
        return "";
    }
}
