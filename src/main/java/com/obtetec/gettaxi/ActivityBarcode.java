/*
 * Shows a single barcode full screen: it reads a message, the barcode content and a ZXing
 * BarcodeFormat from the launching Intent, renders the content to a bitmap and hands it to Glide
 * for the image view. The close button and any encoding failure both end the activity. findView
 * must run before setListener and init, because both use the views it assigns.
 */
package com.obtetec.gettaxi;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;

public class ActivityBarcode extends ModuleActivity {

    private MtaxiButton btnClose;
    private ImageView imgBarcode;
    private TextView textMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);

        findView();
        setListener();
        init();
    }

    private void findView() {
        btnClose = findViewById(R.id.btn_close);
        imgBarcode = findViewById(R.id.img_barcode);
        textMsg = findViewById(R.id.text_barcode_msg);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void init() {
        String msg = getIntent().getStringExtra("msg");
        String barcode = getIntent().getStringExtra("barcode");
        BarcodeFormat format = (BarcodeFormat) getIntent().getSerializableExtra("format");

        // Without content or a format there is nothing to encode, so the screen closes at once; a
        // missing message alone is not checked.
        if (barcode == null || format == null) {
            finish();
            return;
        }

        textMsg.setText(msg);
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();

        try {
            // Encodes to a 250 by 250 pixel bitmap; content that the chosen format cannot hold
            // makes the encoder throw, which lands in the catch below.
            Bitmap bitmap = barcodeEncoder.encodeBitmap(barcode, format, 250, 250);
            Glide.with(this)
                    .load(bitmap)
                    .into(imgBarcode);
        } catch (Exception e) {
            // Any failure is logged and then reported in a dialog whose single OK button closes
            // the screen, so the user is not left on an empty image.
            CrashUtil.logException(e);
            JDialog.showDialog(ActivityBarcode.this,
                    null,
                    getString(R.string.data_error),
                    -1,
                    new Object[]{getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }});
        }
    }
}
