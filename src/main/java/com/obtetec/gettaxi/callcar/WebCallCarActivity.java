package com.obtetec.gettaxi.callcar;

import android.net.Uri;
import android.os.Bundle;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.WebViewFragment;

/**
 * Web call-car page (deep link "webcallcar"): the call-car web site, told the logged-in member's
 * phone, in a WebViewFragment.
 */
public class WebCallCarActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", Uri.parse(app.getString(R.string.web_call_car_url)).buildUpon()
                .appendQueryParameter("phone", app.getPhone()).build().toString());
        fragment.setArguments(bundle);
        replaceFragment(fragment, "webViewFragment", false);
    }
}
