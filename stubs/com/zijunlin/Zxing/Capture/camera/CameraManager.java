// Stand-in for the ZXing capture code's CameraManager: the camera is a device these machines lack,
// so opening and closing do nothing, and no preview frame is ever delivered.
package com.zijunlin.Zxing.Capture.camera;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The one camera of the app, made by {@link #init(Context)}.
 */
public final class CameraManager {

    private static CameraManager cameraManager;

    private CameraManager() {
    }

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /** Would open the camera onto the given surface; there is no camera, so it succeeds doing nothing. */
    public void openDriver(SurfaceHolder holder) throws IOException {
    }

    public void closeDriver() {
    }

    /** Asks for the next preview frame to be sent to handler as message; with no camera none comes. */
    public void requestPreviewFrame(Handler handler, int message) {
    }

    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        return new PlanarYUVLuminanceSource(data, width, height);
    }
}
