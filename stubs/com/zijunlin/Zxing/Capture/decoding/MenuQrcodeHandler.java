// Stand-in for the ZXing capture code's handler of the menu's QR code scanner: decodes with ZXing
// (see CaptureHandler) and hands a found code to MenuQrcode.handleDecode.
package com.zijunlin.Zxing.Capture.decoding;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obtetec.gettaxi.menu.MenuQrcode;

import java.util.Vector;

public final class MenuQrcodeHandler extends CaptureHandler {

    private final MenuQrcode activity;

    public MenuQrcodeHandler(MenuQrcode activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(decodeFormats, characterSet);
        this.activity = activity;
    }

    @Override
    void handleDecode(Result result, Bitmap barcode) {
        activity.handleDecode(result, barcode);
    }
}
