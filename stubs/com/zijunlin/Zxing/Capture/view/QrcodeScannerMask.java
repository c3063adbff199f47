// Stand-in for the ZXing capture code's QrcodeScannerMask: the view laid over the camera preview;
// with no camera there is nothing to frame, so it draws nothing.
package com.zijunlin.Zxing.Capture.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class QrcodeScannerMask extends View {

    public QrcodeScannerMask(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
