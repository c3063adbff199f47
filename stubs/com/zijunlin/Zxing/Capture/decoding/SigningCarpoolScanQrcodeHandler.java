// Stand-in for the ZXing capture code's handler of the carpool rider QR code scanner: decodes with
// ZXing (see CaptureHandler) and hands a found code to SigningCarpoolScanQrcode.handleDecode.
package com.zijunlin.Zxing.Capture.decoding;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obtetec.gettaxi.Signing.SigningCarpoolScanQrcode;

import java.util.Vector;

public final class SigningCarpoolScanQrcodeHandler extends CaptureHandler {

    private final SigningCarpoolScanQrcode activity;

    public SigningCarpoolScanQrcodeHandler(SigningCarpoolScanQrcode activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(decodeFormats, characterSet);
        this.activity = activity;
    }

    @Override
    void handleDecode(Result result, Bitmap barcode) {
        activity.handleDecode(result, barcode);
    }
}
