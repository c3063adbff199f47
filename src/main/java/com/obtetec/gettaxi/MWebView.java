package com.obtetec.gettaxi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.obtetec.util.CrashUtil;

/**
 * Opens a web page. The app has no general web-view screen, so the page is handed to the
 * browser; one opened for a result comes back without result data.
 */
public class MWebView {

    public static void open(Activity activity, String title, String url) {
        open(activity, null, title, url, true);
    }

    /**
     * With a request code the page is opened for a result. The title and the last flag are not
     * used by the browser.
     */
    public static void open(Activity activity, Integer requestCode, String title, String url, boolean flag) {
        if (url == null || url.length() == 0) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            if (requestCode == null) {
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {
            CrashUtil.logException(e, "url", url);
        }
    }
}
