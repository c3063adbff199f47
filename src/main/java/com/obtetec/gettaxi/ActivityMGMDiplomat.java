/*
 * Builds a web address that carries the app type string, the user's phone from app and the "webid"
 * extra as query parameters, then opens it in MWebView under a fixed title.
 */
package com.obtetec.gettaxi;

import android.net.Uri;
import android.os.Bundle;

public class ActivityMGMDiplomat extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mgm_diplomat);

        init();
    }

    private void init() {

        // getExtras() must return a non-null Bundle, so the launching Intent has to carry extras.
        String id = getIntent().getExtras().getString("webid");

        Uri.Builder uriBuilder = Uri.parse("https://ads-mgm.adpartner.example/ads/advweb/record").buildUpon();
        uriBuilder.appendQueryParameter("appid", getString(R.string.appTypeNew));
        uriBuilder.appendQueryParameter("phone", app.getPhone());
        uriBuilder.appendQueryParameter("webid", id);
        MWebView.open(this, getString(R.string.mgm_diplomat_title), uriBuilder.toString());
    }
}
