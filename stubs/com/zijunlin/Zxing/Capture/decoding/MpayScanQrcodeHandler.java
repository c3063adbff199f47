// Stand-in for the ZXing capture code's handler of the Mpay QR code scanner: decodes with ZXing
// (see CaptureHandler) and hands a found code to PayMpayScanQrcode.handleDecode.
package com.zijunlin.Zxing.Capture.decoding;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obtetec.gettaxi.pay.PayMpayScanQrcode;

import java.util.Vector;

public final class MpayScanQrcodeHandler extends CaptureHandler {

    private final PayMpayScanQrcode activity;

    public MpayScanQrcodeHandler(PayMpayScanQrcode activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(decodeFormats, characterSet);
        this.activity = activity;
    }

    @Override
    void handleDecode(Result result, Bitmap barcode) {
        activity.handleDecode(result, barcode);
    }
}
