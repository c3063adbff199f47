/*
 * Sends HTTP GET, POST, PUT and DELETE requests and downloads files and images for the app. The
 * status and body of the latest call are kept in the instance fields responseCode and
 * responseData, and the last target in url. Every request URL first goes through serverUrl. When
 * the gettaxi.server system property is set, serverUrl swaps in that server's scheme, host and
 * port, and serverHeaders adds X-Original-Host naming the host the URL was written for. Most
 * requests use HttpURLConnection, while downloadFile uses OkHttp. Concurrent calls on one instance
 * overwrite each other's results.
 */
package com.obtetec.gettaxi.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.util.CrashUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpConnection {

    /**
     * Content type sent by the map-based post and by put(String, HashMap), whose bodies are
     * key=value pairs each followed by an ampersand.
     */
    public final static MediaType MEDIA_TYPE_FORM =
            MediaType.parse("application/x-www-form-urlencoded;charset=utf-8");
    public final static MediaType MEDIA_TYPE_JSON =
            MediaType.parse("application/json");


    public MediaType contentType = MEDIA_TYPE_FORM;
    public String encode = "utf-8";

    public class PostFile {
    }

    public interface DownloadProgress {
    }

    /**
     * Target of the overloads that take no URL (get(), post(Map), delete, put(String, MediaType))
     * and of downloadBitmapDrawableInCache. get, the six-argument post, the three-argument put and
     * downloadFile overwrite it with the URL they were given.
     */
    public String url;
    /**
     * Milliseconds used as both connect and read timeout, and as the OkHttp call timeout in
     * downloadFile; 12000 is 12 seconds.
     */
    public int timeOut = 12000;
    /**
     * Used only by postTimeOutShort, giving that form POST 5 seconds instead of timeOut.
     */
    public int timeOutShorten = 5000;
    /**
     * Stays -1 until an answer arrives. A request that throws before reading the status, or
     * returns early because the thread is interrupted, leaves the previous call's value here.
     */
    public int responseCode = -1;
    /**
     * Body text of the latest answer, including the body of an error status.
     */
    public String responseData = "";

    public HttpConnection() {
    }

    /**
     * System property naming a server (e.g. http://127.0.0.1:8080, the backend stand-in) that
     * takes the scheme, host and port of every server URL; unset, the code's URLs stand.
     */
    public static final String SERVER_PROPERTY = "gettaxi.server";
    /**
     * Header naming the host (and port) a redirected request was written for.
     */
    public static final String ORIGINAL_HOST = "X-Original-Host";
    private static final Pattern HTTP_URL = Pattern.compile("^https?://([^/?#]*)(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * url with its scheme, host and port replaced by the gettaxi.server property when that is set
     * and url is http(s); path and query are kept. Otherwise url itself.
     */
    public static String serverUrl(String url) {
        // The empty default makes an unset property mean the URL is returned unchanged.
        String server = System.getProperty(SERVER_PROPERTY, "");
        // A null url is matched as "", which fails the pattern, so null comes back as null.
        Matcher m = HTTP_URL.matcher(url == null ? "" : url);
        return server.isEmpty() || !m.matches() ? url : server.replaceAll("/+$", "") + escape(m.group(2));
    }

    /**
     * Percent-encodes what a URL may not hold (spaces, quotes, braces, non-ASCII ...), as Android's
     * HTTP stack does with the raw JSON some tasks put in their query; the JDK's sends it as it is.
     */
    private static String escape(String pathAndQuery) {
        // Works on UTF-8 bytes, so one non-ASCII character becomes several escapes, for example é
        // becomes %C3%A9.
        StringBuilder sb = new StringBuilder();
        for (byte b : pathAndQuery.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            // Keeps printable ASCII except the listed characters; space, control bytes, DEL and
            // bytes of 0x80 or above are escaped, for example '{' becomes %7B. The percent sign is
            // kept, so text that is already escaped passes through unchanged.
            if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) sb.append(c);
            else sb.append(String.format("%%%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Headers a request to serverUrl(url) carries: ORIGINAL_HOST when it was redirected, else none.
     */
    public static Map<String, String> serverHeaders(String url) {
        // Returns an empty map when there is no redirect, so callers can iterate it without a null
        // check.
        Map<String, String> headers = new HashMap<>();
        // A redirect is detected by comparing the URL with its serverUrl form. They are equal when
        // the property is unset or the URL is not http(s).
        if (url != null && !url.equals(serverUrl(url))) {
            Matcher m = HTTP_URL.matcher(url);
            // Group 1 keeps the port, so the header reads "h.example:8443" rather than the bare
            // host.
            if (m.matches()) headers.put(ORIGINAL_HOST, m.group(1));
        }
        return headers;
    }

    /**
     * A connection to serverUrl(url) with serverHeaders(url) set.
     */
    public static HttpURLConnection open(String url) throws IOException {
        // The cast holds for http and https URLs. No network traffic happens until the caller asks
        // for the response or the output stream.
        return addServerHeaders((HttpURLConnection) new URL(serverUrl(url)).openConnection(), url);
    }

    /**
     * Sets serverHeaders(url) on a connection opened for serverUrl(url); returns it.
     */
    public static HttpURLConnection addServerHeaders(HttpURLConnection connection, String url) {
        // setRequestProperty replaces any earlier value under the same key.
        for (Map.Entry<String, String> header : serverHeaders(url).entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }

    /**
     * An OkHttp request builder for serverUrl(url) with serverHeaders(url).
     */
    public static Request.Builder request(String url) {
        // Headers.of on an empty map yields no headers. Because headers() replaces every header
        // already set, callers must add other headers after this call, as downloadFile does.
        return new Request.Builder().url(serverUrl(url)).headers(Headers.of(serverHeaders(url)));
    }

    /**
     * GET of the url field, which must have been set first.
     */
    public void get() throws Exception {
        get(url);
    }

    /**
     * http get with url
     *
     * @param url String
     * @throws Exception
     */
    public void get(String url) throws Exception {
        get(url, null);
    }

    /**
     * http get with url and parameters
     *
     * @param url String
     * @param requestParams Map
     * @throws Exception
     */
    public void get(String url, Map<String, String> requestParams) throws Exception {
        get(url, requestParams, false);
    }

    public void get(String url, boolean useHijackSafe) throws Exception {
        get(url, null, useHijackSafe);
    }

    /**
     * Performs a GET. Any query parameters are appended after the redirect, and url keeps the
     * caller's unredirected address.
     */
    public void get(String url, Map<String, String> requestParams, boolean useHijackSafe) throws Exception {
        this.url = url;
        long startTime = 0L;
        long endTime = 0L;

        Uri.Builder builder = Uri.parse(serverUrl(url)).buildUpon();
        if (requestParams != null) {
            for (Map.Entry<String, String> param : requestParams.entrySet()) {
                // appendQueryParameter encodes each key and value and adds them after any query
                // the URL already has.
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        Uri uri = builder.build();
        HttpURLConnection connection;

        // The scheme is checked on the redirected URI. An ftp URL, for example, throws IOException
        // before any connection is opened.
        if ("http".equals(uri.getScheme())) {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        } else if ("https".equals(uri.getScheme())) {
            connection = (HttpsURLConnection) new URL(uri.toString()).openConnection();
        } else {
            throw new IOException("url scheme not http or https");
        }
        // The original url is passed so X-Original-Host names the host from before the redirect.
        addServerHeaders(connection, url);

        connection.setConnectTimeout(timeOut);
        connection.setReadTimeout(timeOut);
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", TaxiApp.getUserAgent());
        // The header value is Basic followed by the Base64 of "user:pass". NO_WRAP keeps it on one
        // line, since a line break would split the header.
        if (useHijackSafe) {
            String user = "api.user@mail.example/token";
            String pass = "YOUR_API_TOKEN";
            String auth = "Basic " + Base64.encodeToString((user + ':' + pass).getBytes(), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", auth);
        }

        try {
            startTime = System.currentTimeMillis();
            // An interrupted thread returns before any exchange, so the previous responseCode and
            // responseData stay; the finally block still disconnects and logs.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Reading the status is what actually sends the request and waits for the answer.
            responseCode = connection.getResponseCode();
            endTime = System.currentTimeMillis();
            // For an error status with a body, getErrorStream is non-null, so a 404 page is read
            // into responseData instead of getInputStream throwing. For a success status it is
            // null and the normal stream is read.
            InputStream in = connection.getErrorStream() == null ? connection.getInputStream() : connection.getErrorStream();
            responseData = readStream(in);
        } finally {
            // Runs even when reading fails, so the connection is always released.
            connection.disconnect();
            log(url, "GET", requestParams, endTime - startTime, connection.getRequestProperty("Accept-Language"));
        }
    }

    /**
     * http post with parameters
     *
     * @param postParams Map
     * @throws Exception
     */
    public void post(Map<String, String> postParams) throws Exception {
        // Form POST to the url field using timeOut.
        post(url, postParams, timeOut);
    }

    /**
     * Same form POST, but bounded by timeOutShorten.
     */
    public void postTimeOutShort(Map<String, String> postParams) throws Exception {
        post(url, postParams, timeOutShorten);
    }

    /**
     * post url, body
     *
     * @param url String
     * @param postParams Map
     * @param timeOut int
     * @throws Exception
     */
    public void post(String url, Map<String, String> postParams, int timeOut) throws Exception {
        // Values are URL-encoded as UTF-8 but keys are not, and every pair ends with an ampersand.
        // {a=1, b=x y} gives "a=1&b=x+y&" in the map's iteration order. A null map gives an empty
        // body, while a null value makes URLEncoder throw.
        StringBuilder postData = new StringBuilder();
        if (postParams != null) {
            for (Map.Entry<String, String> p : postParams.entrySet()) {
                postData.append(String.format("%s=%s&", p.getKey(), URLEncoder.encode(p.getValue(), "UTF-8")));
            }
        }
        post(url, MEDIA_TYPE_FORM, postData.toString(), timeOut, "POST", false);
    }

    /**
     * @param postBodyData String
     * @param mediaType    MediaType
     * @throws Exception
     */
    public void post(String postBodyData, MediaType mediaType) throws Exception {
        // Sends a raw body such as JSON to the url field with MEDIA_TYPE_JSON or another type.
        post(url, mediaType, postBodyData, timeOut, "POST", false);
    }

    /**
     * POST of a body to url with the given timeout, without the Authorization header.
     */
    public void post(String url, MediaType mediaType, String postBodyData, int timeOut) throws Exception {
        post(url, mediaType, postBodyData, timeOut, "POST", false);
    }

    /**
     * Sends a body with the DELETE method through the shared six-argument method.
     */
    public void delete(String postBodyData, MediaType mediaType) throws Exception {
        post(url, mediaType, postBodyData, timeOut, "DELETE", false);
    }

    public void put(String postBodyData, MediaType mediaType) throws Exception {
        post(url, mediaType, postBodyData, timeOut, "PUT", false);
    }

    /**
     * PUT that can add the Basic Authorization header, unlike put(String, MediaType).
     */
    public void put(String postBodyData, MediaType mediaType, boolean useHijackSafe) throws Exception {
        post(url, mediaType, postBodyData, timeOut, "PUT", useHijackSafe);
    }

    /**
     * Shared body-sending request; method names the verb and useHijackSafe adds Basic
     * authorization.
     */
    public void post(String url, MediaType mediaType, String postBodyData, int timeOut, String method, boolean useHijackSafe) throws Exception {
        this.url = url;
        long startTime = 0L;
        long endTime = 0L;

        Uri uri = Uri.parse(serverUrl(url));
        HttpURLConnection connection;

        if ("http".equals(uri.getScheme())) {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        } else if ("https".equals(uri.getScheme())) {
            connection = (HttpsURLConnection) new URL(uri.toString()).openConnection();
        } else {
            throw new IOException("url scheme not http or https");
        }
        addServerHeaders(connection, url);

        connection.setConnectTimeout(timeOut);
        connection.setReadTimeout(timeOut);
        connection.setDoInput(true);
        // Required for getOutputStream to be allowed.
        connection.setDoOutput(true);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", TaxiApp.getUserAgent());
        // toString gives the full media type, including any charset parameter.
        connection.setRequestProperty("Content-Type", mediaType.toString());
        if (useHijackSafe) {
            String user = "api.user@mail.example/token";
            String pass = "YOUR_API_TOKEN";
            String auth = "Basic " + Base64.encodeToString((user + ':' + pass).getBytes(), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", auth);
        }

        try {
            // The body is always encoded as UTF-8, whatever charset the media type declares.
            // Closing the writer completes the body before the status is read.
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "utf-8");
            out.write(postBodyData);
            out.flush();
            out.close();

            // Timing starts after the upload, so the logged time covers only waiting for the
            // answer.
            startTime = System.currentTimeMillis();
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            responseCode = connection.getResponseCode();
            endTime = System.currentTimeMillis();
            InputStream in = connection.getErrorStream() == null ? connection.getInputStream() : connection.getErrorStream();
            responseData = readStream(in);
        } finally {
            connection.disconnect();
            log(url, "POST", postBodyData, endTime - startTime, "");
        }
    }

    /**
     * @param url String
     * @param body HashMap
     * @throws Exception
     */
    public void put(String url, HashMap<String, String> body) throws Exception {
        // Builds the same ampersand-terminated form body as post; a null map throws here.
        StringBuilder postBodyData = new StringBuilder();
        for (Map.Entry<String, String> p : body.entrySet()) {
            postBodyData.append(String.format("%s=%s&", p.getKey(), URLEncoder.encode(p.getValue(), "UTF-8")));
        }
        // Goes to the three-argument put, which uses timeOut and sends no Authorization header.
        put(url, MEDIA_TYPE_FORM, postBodyData.toString());
    }

    /**
     * @param url          String
     * @param postBodyData String
     * @throws Exception
     */
    public void put(String url, MediaType mediaType, String postBodyData) throws Exception {
        // Separate PUT path with no interrupt check. Its writer uses the platform default charset,
        // which on Android is UTF-8.
        this.url = url;
        long startTime = 0L;
        long endTime = 0L;

        Uri uri = Uri.parse(serverUrl(url));
        HttpURLConnection connection;

        if ("http".equals(uri.getScheme())) {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        } else if ("https".equals(uri.getScheme())) {
            connection = (HttpsURLConnection) new URL(uri.toString()).openConnection();
        } else {
            throw new IOException("url scheme not http or https");
        }
        addServerHeaders(connection, url);

        connection.setConnectTimeout(timeOut);
        connection.setReadTimeout(timeOut);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("PUT");
        connection.setRequestProperty("User-Agent", TaxiApp.getUserAgent());
        connection.setRequestProperty("Content-Type", mediaType.toString());

        try {
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            out.write(postBodyData);
            out.flush();
            out.close();

            startTime = System.currentTimeMillis();
            responseCode = connection.getResponseCode();
            endTime = System.currentTimeMillis();
            InputStream in = connection.getErrorStream() == null ? connection.getInputStream() : connection.getErrorStream();
            responseData = readStream(in);
        } finally {
            connection.disconnect();
            log(url, "PUT", postBodyData, endTime - startTime, "");
        }
    }

    /**
     * GET of the url field.
     */
    public void send() throws Exception {
        get();
    }

    /**
     * Form POST of the map to the url field.
     */
    public void send(HashMap<String, String> requestParams) throws Exception {
        post(requestParams);
    }

    /**
     * Fetches url with OkHttp and streams the body into the app-private file fileName. The request
     * is a form POST when requestParams is non-null (even if empty) and a GET otherwise. The
     * status goes to responseCode.
     */
    public void downloadFile(String url, HashMap<String, String> requestParams,
                             Context context,
                             String fileName) throws Exception {
        this.url = url;
        long startTime = 0L;
        long endTime = 0L;

        try {
            // A new client is built per call; callTimeout bounds the whole exchange, including
            // reading the body.
            OkHttpClient.Builder builder = new OkHttpClient.Builder().callTimeout(timeOut, TimeUnit.MILLISECONDS);
            OkHttpClient okHttpClient = builder.build();

            Request.Builder requestBuilder = new Request.Builder();
            // Server headers are set first because headers() replaces everything; the User-Agent
            // is then removed and re-added so only the app's value is sent.
            requestBuilder.url(serverUrl(url)).headers(Headers.of(serverHeaders(url))).removeHeader("User-Agent").addHeader("User-Agent", TaxiApp.getUserAgent())
            ;
            if (requestParams != null) {
                FormBody.Builder formBuilder = new FormBody.Builder();
                for (Map.Entry<String, String> param : requestParams.entrySet()) {
                    formBuilder.add(param.getKey(), param.getValue());
                }
                requestBuilder.post(formBuilder.build());
            } else {
                requestBuilder.get();
            }

            Call call = okHttpClient.newCall(requestBuilder.build());
            startTime = System.currentTimeMillis();

            // Blocks until the answer arrives and throws IOException on network failure or
            // timeout. Error statuses still return a Response, and their body is saved too.
            Response response = call.execute();
            endTime = System.currentTimeMillis();
            InputStream inputStream = null;
            if (response.body() != null) {
                inputStream = response.body().byteStream();
            }
            if (inputStream != null) {
                try {
                    // MODE_PRIVATE replaces any existing file with that name and keeps it readable
                    // only by the app.
                    FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    try {
                        int nRead;
                        byte[] data = new byte[8192];

                        while ((nRead = inputStream.read(data)) != -1) {
                            fileOutputStream.write(data, 0, nRead);
                        }
                    } finally {
                        fileOutputStream.close();
                    }
                } catch (Exception e) {
                    // A failed copy is logged, the partial file is deleted so no truncated file
                    // remains, and the exception is rethrown.
                    CrashUtil.logException(e);
                    context.deleteFile(fileName);
                    throw e;
                }
            }
            responseCode = (response.code());
            responseData = response.body() == null ? "" : response.body().string();
            // Releases the per-call client's dispatcher threads.
            okHttpClient.dispatcher().executorService().shutdown();
        } finally {
            // The type argument is empty here, unlike the GET and POST paths.
            log(url, "", requestParams, endTime - startTime, "");
        }
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Affects every later request except postTimeOutShort.
     */
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public int getTimeOut() {
        return timeOut;
    }

    /**
     * Image at url, kept in the app's cache directory: the first call downloads it (GET, with the
     * requestParams as query, null for none) and stores the bytes, later calls read the stored
     * file. Returns null when the answer is not 200 or is not an image; nothing is kept then.
     */
    public BitmapDrawable downloadBitmapDrawableInCache(Map<String, String> requestParams, Context context) throws Exception {
        // The cache key is built from the unredirected address, so the same file is used whether
        // or not gettaxi.server is set. open() applies the redirect later.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (requestParams != null) {
            for (Map.Entry<String, String> param : requestParams.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        String address = builder.build().toString();
        // The file name is the hex hashCode of the address, so a negative hash of -1 gives
        // "img_ffffffff". Two addresses with equal hash codes share one file.
        File file = new File(context.getCacheDir(), "img_" + Integer.toHexString(address.hashCode()));
        // The file's existence is the whole cache check; nothing expires.
        if (!file.exists()) {
            String scheme = Uri.parse(address).getScheme();
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                throw new IOException("url scheme not http or https");
            }
            // open applies the redirect and X-Original-Host before the timeouts are set.
            HttpURLConnection connection = open(address);
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(timeOut);
            connection.setRequestProperty("User-Agent", TaxiApp.getUserAgent());
            try {
                responseCode = connection.getResponseCode();
                // A non-200 status returns null before anything is written; the finally block
                // still disconnects.
                if (responseCode != HttpURLConnection.HTTP_OK) return null;
                // written aside and renamed when complete, so a broken download is never kept
                File part = new File(file.getPath() + ".part");
                InputStream in = connection.getInputStream();
                FileOutputStream out = new FileOutputStream(part);
                try {
                    byte[] data = new byte[8192];
                    int n;
                    while ((n = in.read(data)) != -1) out.write(data, 0, n);
                } finally {
                    // Both streams are closed even if the copy throws.
                    out.close();
                    in.close();
                }
                // The return value is ignored. If the rename fails, file is absent, decodeFile
                // yields null, and null is returned.
                part.renameTo(file);
            } finally {
                connection.disconnect();
            }
        }
        // Decodes the whole stored file at full size.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // A stored file that is not a decodable image is deleted, so the next call downloads it
        // again.
        if (bitmap == null) {
            file.delete();
            return null;
        }
        // The Resources let the drawable use the device's screen density.
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseData() {
        return responseData;
    }

    /**
     * A null map is logged as "", and otherwise as the map's toString form.
     */
    public final void log(String url, String type, Map<String, String> requestParams, long timeMs, String language) {
        log(url, type, requestParams == null ? "" : requestParams.toString(), timeMs, language);
    }

    public final void log(String url, String type, String requestParams, long timeMs, String language) {
    }

    /**
     * Reads line by line and appends a newline after each line, so CRLF endings become LF, a body
     * without a final newline gains one, and an empty body gives "". The stream is left to the
     * caller, which disconnects the connection.
     */
    public final String readStream(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(inputStream)));
        String line;
        StringBuilder buffer = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            buffer.append(line).append('\n');
        }
        return buffer.toString();
    }
}
