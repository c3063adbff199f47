/*
 * Shows a web page for the "url" argument, which goes through HttpConnection to build both the
 * address and the request headers. onCreateView inflates the layout and reads the argument, and
 * onViewCreated then configures the WebView and loads the page. The user agent gets the app type
 * string and version name appended, and onResume asks the root view to lay out again.
 */
package com.obtetec.gettaxi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obtetec.gettaxi.net.HttpConnection;

public class WebViewFragment extends BaseFragment {
    public WebView webView;
    public String url;
    public View root;
    public WebViewFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_web_view, container, false);
        init();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        root.requestLayout();
    }

    private void init(){
        Bundle bundle = getArguments();
        url = bundle.getString("url");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(true);
        webSettings.setDatabaseEnabled(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setSupportZoom(false);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);

        String userAgentStr = webSettings.getUserAgentString();
        // The result is the original agent, a space, then appType/version. For example, an agent
        // "UA" with type "T" and version "1.2" becomes "UA T/1.2".
        String userAgent = String.format("%s %s/%s", userAgentStr, app.getString(R.string.appTypeNew), app.getVersionName());
        webSettings.setUserAgentString(userAgent);

        // The address and the headers are both derived from the same argument, so one value drives
        // both.
        webView.loadUrl(HttpConnection.serverUrl(url), HttpConnection.serverHeaders(url));
    }
}
