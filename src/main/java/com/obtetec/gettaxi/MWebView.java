package com.obtetec.gettaxi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Opens a web page. A page opened without a request code is handed to the browser. One opened
 * for a result (the 3-D Secure check pages of card binding and card payment) shows in this screen's
 * web view; the page ends by calling window.param.card3dCheckReturn or mpay3dCheckReturn with its
 * result JSON, which comes back as the extras svc, apiRet, status, errCode, msg and ecId.
 */
public class MWebView extends Activity {

    public static void open(Activity activity, String title, String url) {
        open(activity, null, title, url, true);
    }

    /**
     * With a request code the page is opened in this screen for a result. The title and the last
     * flag are not used.
     */
    public static void open(Activity activity, Integer requestCode, String title, String url, boolean flag) {
        if (url == null || url.length() == 0) {
            return;
        }
        try {
            if (requestCode == null) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                activity.startActivityForResult(new Intent(activity, MWebView.class).putExtra("url", url), requestCode);
            }
        } catch (ActivityNotFoundException e) {
            CrashUtil.logException(e, "url", url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "param");
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(HttpConnection.serverUrl(url), HttpConnection.serverHeaders(url));
    }

    @JavascriptInterface
    public void card3dCheckReturn(String result) {
        checkReturn(result);
    }

    @JavascriptInterface
    public void mpay3dCheckReturn(String result) {
        checkReturn(result);
    }

    /** Hands the page's result JSON back to the caller; text that is no JSON counts as a failed check. */
    private void checkReturn(String result) {
        Intent data = new Intent();
        try {
            JSONObject json = new JSONObject(result);
            data.putExtra("svc", json.optString("Svc")).putExtra("apiRet", json.optString("Api_ret"))
                    .putExtra("status", json.optString("Status")).putExtra("errCode", json.optString("Err_code"))
                    .putExtra("msg", json.optString("Msg")).putExtra("ecId", json.optString("Ec_id"));
        } catch (Exception e) {
            data.putExtra("svc", "0").putExtra("apiRet", "0").putExtra("msg", result);
        }
        runOnUiThread(() -> {
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
