/*
 * Shows the launch layout, then passes a URI string from the starting intent to whichever app
 * handles ACTION_VIEW for it.
 */
package com.obtetec.gettaxi.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obtetec.gettaxi.R;

// opens the URI passed in the "uri" extra
public class ActivityLaunch extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        init();
    }

    private void init() {
        String uri = getIntent().getStringExtra("uri");
        // A missing or empty extra starts nothing, so only the layout stays shown.
        if (uri != null && uri.length() > 0) {
            Uri uriUri = Uri.parse(uri);
            Uri.Builder builder = uriUri.buildUpon();
            // With no app able to view this URI, startActivity throws ActivityNotFoundException.
            startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
        }
    }
}
