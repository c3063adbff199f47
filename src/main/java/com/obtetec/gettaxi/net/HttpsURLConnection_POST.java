/*
 * Runs the same POST flow as the plain HTTP class: the constructor stores the context, the parsed
 * URL and the pair map, setTimeout overrides the 15000 ms default, and sendHttpURLConnectionPOST
 * hands them to HttpConnection and returns its response text. The class also holds static TLS
 * pieces. These are a trust manager whose checks accept any certificate chain, a hostname verifier
 * that returns true for every host, and trustAllHosts, which puts a TLS socket factory built from
 * that trust manager on a given HttpsURLConnection.
 */
package com.obtetec.gettaxi.net;

import android.util.Log;

import com.obtetec.gettaxi.TaxiApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpsURLConnection_POST {
    private URL url;
    private int responseCode;
    private Map<String, String> map = new HashMap<String, String>();
    private String encode = "utf-8";
    private int timeout = 15000;

    public HttpsURLConnection_POST(TaxiApp ctx, String url, Map<String, String> _map) {
        try {
            mCtx = ctx;
            this.url = new URL(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.map = _map;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    private static final TrustManager[] trustAllCerts = new TrustManager[]{
            new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    // The empty array names no issuers as acceptable.
                    return new java.security.cert.X509Certificate[]{};
                }

                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                // An X509TrustManager accepts a chain by returning without throwing, so this empty
                // body lets every server chain pass.
                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }
            }
    };

    private static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private static SSLSocketFactory trustAllHosts(HttpsURLConnection connection) {
        // The previous factory is captured before replacement and returned so a caller can restore
        // it. It is returned even if building the new context fails, and the connection is then
        // left unchanged.
        SSLSocketFactory origin = connection.getSSLSocketFactory();
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Passing null key managers means no client certificate is offered during the
            // handshake.
            sc.init(null, trustAllCerts, new SecureRandom());// 信任所有證書
            connection.setSSLSocketFactory(sc.getSocketFactory());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return origin;
    }

    private TaxiApp mCtx;

    public String sendHttpURLConnectionPOST() throws Exception {
        HttpConnection conn = new HttpConnection();
        conn.setUrl(url.toString());
        conn.setTimeOut(timeout);
        // The map must be a HashMap for this cast, or a ClassCastException is thrown before
        // anything is sent.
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
                // Each read copies at most 2048 bytes. For example, a 5000-byte body takes at
                // least three reads before read returns -1 at end of stream.
                while ((len = is.read(buffer)) != -1)
                    baos.write(buffer, 0, len);
                return new String(baos.toByteArray(), encode);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("text", "Http_Client.changeInputStream.IOException=" + e.toString());
            }
        }
        // Reached on null input or after an IOException, so callers get an empty string rather
        // than null.
        return "";
    }
}
