package com.obtetec.net;

import com.obtetec.gettaxi.net.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * One HTTP POST to a web service, reported step by step to an {@link IWebService}.
 * With JSON data set, the JSON is the body (application/json) and the name/values go in the query
 * string; without it, the name/values are the form body. Each step that succeeds is reported by
 * iwsEvent (INIT_URL, SET_DATA, POST_DATA, STATUS_LINE, RETURN_DATA, then DONE); the response code
 * goes to iwsStatusLine and the body text to iwsReader. The first failure goes to iwsError with the
 * step it happened in (an unreachable server fails in SET_DATA, where the connection is made), and
 * nothing follows it. Call run() directly to work on the calling thread, or start() it as a thread.
 */
public class WebServiceThread extends Thread {

    public enum State { INIT_URL, SET_DATA, POST_DATA, STATUS_LINE, RETURN_DATA, DONE }

    public interface IWebService {
        void iwsEvent(WebServiceThread ws, State ev);
        void iwsError(WebServiceThread ws, State ev, Exception ex);
        void iwsStatusLine(WebServiceThread ws, int status);
        void iwsReader(WebServiceThread ws, String str);
    }

    private final IWebService mCallback;
    private final String mUrl;
    private final ArrayList<String[]> mNameValues = new ArrayList<>();
    private String mJsonData;
    private int mConnectTimeout = 15 * 1000;
    private int mReadTimeout = 15 * 1000;
    private volatile boolean mAborted;
    private volatile HttpURLConnection mConn;

    /**
     * @param group thread group of this thread, null for the caller's
     * @param callback receives the steps and the result
     * @param url full address of the service
     */
    public WebServiceThread(ThreadGroup group, IWebService callback, String url) {
        super(group, "WebServiceThread");
        mCallback = callback;
        mUrl = url;
    }

    public void setConnectionTimeout(int ms) { mConnectTimeout = ms; }

    public void setReadTimeout(int ms) { mReadTimeout = ms; }

    public void addNameValue(String name, String value) {
        mNameValues.add(new String[]{name, value});
    }

    public void setJsonData(String json) { mJsonData = json; }

    /**
     * Stops the request: an open connection is dropped and the step in progress ends in iwsError.
     */
    public void abort() {
        mAborted = true;
        HttpURLConnection conn = mConn;
        if (conn != null) conn.disconnect();
    }

    @Override
    public void run() {
        State step = State.INIT_URL;
        HttpURLConnection conn = null;
        try {
            boolean json = mJsonData != null;
            String form = formData();
            String address = mUrl;
            if (json && form.length() > 0) address += (address.indexOf('?') < 0 ? "?" : "&") + form;
            conn = HttpConnection.open(address);
            mConn = conn;
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(mReadTimeout);
            report(State.INIT_URL);

            step = State.SET_DATA;
            byte[] body = (json ? mJsonData : form).getBytes(StandardCharsets.UTF_8);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", json ? "application/json; charset=utf-8"
                    : "application/x-www-form-urlencoded; charset=utf-8");
            // connecting here makes an unreachable server a SET_DATA failure
            conn.connect();
            report(State.SET_DATA);

            step = State.POST_DATA;
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            report(State.POST_DATA);

            step = State.STATUS_LINE;
            int status = conn.getResponseCode();
            mCallback.iwsStatusLine(this, status);
            report(State.STATUS_LINE);

            step = State.RETURN_DATA;
            // an error status brings its document on the error stream
            InputStream in = conn.getErrorStream();
            if (in == null) in = conn.getInputStream();
            mCallback.iwsReader(this, readAll(in));
            report(State.RETURN_DATA);
        } catch (Exception ex) {
            mCallback.iwsError(this, step, ex);
            return;
        } finally {
            if (conn != null) conn.disconnect();
            mConn = null;
        }
        mCallback.iwsEvent(this, State.DONE);
    }

    private void report(State step) throws IOException {
        if (mAborted) throw new InterruptedIOException("aborted");
        mCallback.iwsEvent(this, step);
    }

    private String formData() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] nv : mNameValues) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(nv[0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(nv[1] == null ? "" : nv[1], "UTF-8"));
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        try {
            while ((n = in.read(b)) != -1) buf.write(b, 0, n);
        } finally {
            in.close();
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
