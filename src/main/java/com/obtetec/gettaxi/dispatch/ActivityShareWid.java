/*
 * Builds a share link for the wid passed in the starting Intent, shows that link as a QR code, and
 * lets the user send it through the system share chooser. init forms the link from the share_wid
 * string resource and then encodes it into a 250 by 250 QR bitmap, which Glide loads into the
 * image view. shareWidUrl is set once in init and read later by the tap handler on the link
 * layout.
 */
package com.obtetec.gettaxi.dispatch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;

public class ActivityShareWid extends AppCompatActivity {

    private MtaxiButton btnBack;
    private ConstraintLayout layoutLink;

    private ImageView imgShareWidQR;

    private String wid;
    private String shareWidUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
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
                shareTo(getString(R.string.share_wid_title), shareWidUrl, getString(R.string.share_wid_link));
            }
        });
    }

    private void init() {
        Intent intent = getIntent();
        wid = intent.getStringExtra("wid");

        shareWidUrl = getString(R.string.share_wid);
        // String.replace substitutes every occurrence of the literal text "wid" in the template,
        // so that text must appear only where the value belongs. The "wid" extra must be present,
        // because replace rejects a null replacement.
        shareWidUrl = shareWidUrl.replace("wid", wid);

        encoderShareWidQ();
    }

    /**
     * Sends plain text through ACTION_SEND inside a chooser titled intentTitle, so the user picks
     * the target app each time. The subject goes in EXTRA_SUBJECT and the link in EXTRA_TEXT.
     */
    private void shareTo(String subject, String textMessage, String intentTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, textMessage);
        startActivity(Intent.createChooser(intent, intentTitle));
    }

    private void encoderShareWidQ() {
        BarcodeEncoder encoder = new BarcodeEncoder();
        try {
            // The view is made visible before encoding, so if encodeBitmap throws, it stays
            // visible with nothing loaded into it.
            imgShareWidQR.setVisibility(View.VISIBLE);
            Bitmap bitmap = encoder.encodeBitmap(shareWidUrl, BarcodeFormat.QR_CODE, 250, 250);
            Glide.with(this).load(bitmap).into(imgShareWidQR);

        } catch (Exception e) {
        }
    }
}
