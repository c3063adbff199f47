/*
 * Checks ride sharing from both ends. The owner of a ride whose car is on its way (state 2) gets
 * the ride's link both as a QR image and as text handed to the system chooser. A second member who
 * opens the app from a share deep link is added to the ride and can follow it but not cancel it.
 */
package com.obtetec.gettaxi.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.CarComing;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.callcar.ActivityShareWid;
import com.obtetec.gettaxi.callcar.GmapMainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Share a ride (link as text and QR) and follow a ride shared with you. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    private RideHost r;

    @After
    public void stop() {
        r.host.stop();
    }

    @Test
    public void sharingShowsTheLinkAsQrAndText() throws Exception {
        r = new RideHost(2);
        r.startUntil(CarComing.class);
        r.host.click("電話");
        r.click(R.id.btn_share);
        ActivityShareWid screen = r.until(ActivityShareWid.class);
        r.host.run(1000);
        // The expected link ends in the ride's work id, and both the QR and the shared text must
        // carry exactly this string.
        String link = "https://www.ridehub.example/trip/share?id=" + r.ride.workId;

        // Native graphics mode gives the bitmap real pixels, so the QR can be read back with the
        // ZXing reader rather than only checked for being set.
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.img_share_wid_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        assertTrue(r.host.texts(), r.host.texts().contains("分享行程"));
        r.click(R.id.layout_link);
        // step drains the intents that were started; the chooser goes to another app, so it lands
        // in outside instead of being opened.
        r.step();
        Intent chooser = r.outside.get(r.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theSharedLinkLetsAnotherMemberFollowTheRide() throws Exception {
        // The ride belongs to PHONE, but this phone is logged in as another member, so the app has
        // no copy of the ride yet.
        r = new RideHost(2, "0922333444");
        JSONObject in = new JSONObject().put("type", "share").put("parajson", new JSONObject().put("wid", r.ride.workId));
        // The share payload travels as JSON in the link's injson query parameter and names the
        // ride by its wid.
        Uri link = Uri.parse("https://www.ridehub.example/app").buildUpon().appendQueryParameter("injson", in.toString()).build();
        // the ride is joined while the app logs in; it shows when the member comes back to the app
        r.startUntil(GmapMainActivity.class, link);
        r.host.run(2000);
        // Leaving the app and coming back resumes the screen on top, and that is when the joined
        // ride shows.
        r.leaveAndReturn();
        CarComing screen = r.until(CarComing.class);
        assertTrue(r.ride.sharedWith.contains("0922333444"));
        assertTrue(r.host.texts(), r.host.texts().contains("車號 ABC-1234 (白)"));
        // following only: the joiner cannot cancel another member's ride
        assertEquals(View.GONE, screen.findViewById(R.id.btn_cancel).getVisibility());
    }
}
