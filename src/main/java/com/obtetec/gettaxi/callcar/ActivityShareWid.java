/*
 * Presents a link built from a "wid" extra as a QR code and lets the user share it as plain text.
 * init reads the id, takes the share URL template from the app's dispatch settings and substitutes
 * the id, then renders the QR image. Tapping the link area opens the system share chooser with the
 * same URL. Without dispatch settings, the activity finishes.
 */
package com.obtetec.gettaxi.callcar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;

public class ActivityShareWid extends BaseActivity {

    public MtaxiButton btnBack;
    public ConstraintLayout layoutLink;
    public ImageView imgShareWidQR;

    public String wid;
    public String shareWidUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_wid);

        findView();
        setListener();
        init();
    }


    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        layoutLink = findViewById(R.id.layout_link);
        imgShareWidQR = findViewById(R.id.img_share_wid_qr);
    }


    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layoutLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(app.getString(R.string.share_wid_title), shareWidUrl, app.getString(R.string.share_wid_link));
            }
        });
    }

    private void init() {

        Intent intent = getIntent();
        wid = intent.getStringExtra("wid");

        if(app.getDispatchSettings() != null) {
            shareWidUrl = app.getDispatchSettings().getShareUrl();
            // Every occurrence of the literal text "wid" in the template is replaced by the id.
            // For example, a template ending in "?id=wid" with the id "A1" becomes "?id=A1".
            shareWidUrl = shareWidUrl.replace("wid", wid);
        }else {
            finish();
        }


        encoderShareWidQ();
    }


    /**
     * Builds an ACTION_SEND intent with a subject and a body, then wraps it in a chooser so the
     * user picks the receiving app. chooserTitle is the chooser's heading.
     */
    public final void shareTo(String sub, String text, String chooserTitle) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, sub);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(sharingIntent, chooserTitle));
    }

    public final void encoderShareWidQ() {
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
        try {
            // The view is made visible before encoding, so if encoding throws it is shown but
            // stays empty.
            imgShareWidQR.setVisibility(View.VISIBLE);

            // ZXing's BarcodeEncoder turns the URL into a 250 by 250 pixel QR bitmap, and Glide
            // places that bitmap in the image view.
            Bitmap bitmap = barcodeEncoder.encodeBitmap(shareWidUrl, BarcodeFormat.QR_CODE, 250, 250);
            Glide.with(this).load(bitmap).into(imgShareWidQR);
        } catch (Exception e) {
            // the QR code stays empty if encoding fails
        }
    }
}
