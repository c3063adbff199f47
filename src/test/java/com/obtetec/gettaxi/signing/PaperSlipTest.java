/*
 * Walks from the mPay hub through customer service to the paper-signing screen, then answers the
 * gallery chooser that the app starts. The answer is a small JPEG written to the cache folder. The
 * test checks the notes shown after the upload and that the fake server keeps exactly one slip for
 * the member's phone.
 */
package com.obtetec.gettaxi.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.pay.PayMpayCustomerService;
import com.obtetec.gettaxi.pay.PayMpayPaperSigning;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The paper signing slip: from the mPay hub's customer service the member picks a photo of
 * the slip (the gallery is the device: the test hands a picture file on) and it is uploaded.
 */
@RunWith(AppRunner.class)
public class PaperSlipTest {
    private PaySteps steps;

    @After
    public void stop() {
        steps.host.stop();
    }

    @Test
    public void aPhotoOfThePaperSlipIsUploaded() throws Exception {
        steps = new PaySteps();
        // The image permission is granted before any screen opens, so picking goes straight to the
        // chooser.
        shadowOf(steps.host.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        steps.payHub();
        assertEquals(PayMpayCustomerService.class, steps.click("付款協助").getClass());
        assertEquals(PayMpayPaperSigning.class, steps.click(R.id.btn_pay_fare_paper_signing_bill).getClass());

        steps.host.click("從相簿選擇");
        // The tap must have started a chooser; this Intent is the request that the result is
        // returned against.
        Intent chooser = shadowOf(steps.host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picture = new File(steps.host.app.getCacheDir(), "slip.jpg");
        // A blank 64x48 RGB JPEG is enough, since only the upload is checked, not the picture.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // Returns RESULT_OK with the file's uri to the screen on top, the way the gallery would.
        shadowOf(steps.host.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        steps.host.run(1500);

        String shown = steps.host.texts();
        assertTrue(shown, shown.contains("簽單上傳成功"));
        assertTrue(shown, shown.contains("簽單照片已上傳"));
        // Exactly one slip must be stored, so a single pick uploads once.
        assertEquals(1, steps.host.server.state.paperSlips.get(PaySteps.PHONE).size());
    }
}
