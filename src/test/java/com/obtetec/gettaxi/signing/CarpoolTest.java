/*
 * Covers both sides of adding co-riders to a signing. In the first test the signing's owner
 * reaches the signing editor through the pay hub. There they choose the signing payment method and
 * a signing, add a co-rider from a decoded QR result, and remove that co-rider from the delete
 * list. Each change is checked both in the server state's carpoolRiders and in the editor's text.
 * In the second test a member opens the join screen, and the QR shown there is decoded and
 * compared with the payload that the owner's scan consumes.
 */
package com.obtetec.gettaxi.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.Signing.SigningCarpoolDeleteActivity;
import com.obtetec.gettaxi.Signing.SigningCarpoolScanQrcode;
import com.obtetec.gettaxi.server.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Co-riders of a signing: in the signing's editor the member scans a co-rider's QR code to
 * add them, and removes them again in the co-rider list; a co-rider shows their QR code from 加入共乘.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarpoolTest {
    private PaySteps steps;

    @After
    public void stop() {
        steps.host.stop();
    }

    @Test
    public void aCoRiderIsAddedByTheirQrCodeAndRemoved() throws Exception {
        steps = new PaySteps();
        State state = steps.host.server.state;
        // PHONE counts as a member of the company, the company allows carpooling, and its first
        // task has coride_flag Y; both tests set up these same three things.
        State.SigningCompany company = state.seedSigningCompany("C0001", "12345678", "大同科技", 3000);
        company.members.add(PaySteps.PHONE);
        company.carpool = true;
        company.tasks.getJSONObject(0).put("coride_flag", "Y");
        state.seedMember("0922333444", "1234", "李小華");
        // The camera permission is granted so that the scan button opens the scan screen.
        shadowOf(steps.host.app).grantPermissions(Manifest.permission.CAMERA);
        steps.payHub();
        steps.click("掃碼付款");
        steps.click(R.id.view_paymethod);
        steps.host.clickRow(R.id.list_other, "企業電子簽單");
        steps.host.back();
        steps.click("選擇簽單");
        assertEquals(SigningCarpoolScanQrcode.class, steps.click(R.id.btn_scan).getClass());
        ((SigningCarpoolScanQrcode) steps.host.activity).handleDecode(
                new Result("{\"RiderTel\":\"0922333444\",\"PpeComid\":\"C0001\"}", null, null, BarcodeFormat.QR_CODE), null);
        steps.host.back();
        String shown = steps.host.texts();
        // The editor shows a co-rider by the last four digits of the phone, so 0922333444 appears
        // as 3444.
        assertTrue(shown, shown.contains("共乘：3444"));
        // The scanned phone is stored under the key C0001/C0001-001 and is the only co-rider
        // there.
        assertEquals("[0922333444]", state.carpoolRiders.get("C0001/C0001-001").toString());

        assertEquals(SigningCarpoolDeleteActivity.class, steps.click(R.id.btn_carpool_delete).getClass());
        shown = steps.host.texts();
        assertTrue(shown, shown.contains("3444 | 刪除"));
        RecyclerView list = steps.host.activity.findViewById(R.id.list);
        // Taps the delete button in the first row, which holds the only co-rider; the run that
        // follows gives the removal time to reach the server.
        AppHost.tap(list.getChildAt(0).findViewById(R.id.btn_delete));
        steps.host.run(1000);
        assertTrue(state.carpoolRiders.get("C0001/C0001-001").isEmpty());
        steps.host.click("完成");
        steps.host.back();
        shown = steps.host.texts();
        // Once the co-rider is removed, the editor's co-rider field is left empty.
        assertTrue(shown, shown.contains("共乘： |"));
    }

    @Test
    public void aCoRiderJoinsByShowingTheirQrCode() throws Exception {
        steps = new PaySteps();
        State.SigningCompany company = steps.host.server.state.seedSigningCompany("C0001", "12345678", "大同科技", 3000);
        company.members.add(PaySteps.PHONE);
        company.carpool = true;
        company.tasks.getJSONObject(0).put("coride_flag", "Y");
        steps.payHub();
        steps.click("電子簽單");
        steps.click("加入共乘");
        // Gives the join screen time to build its QR before the text and the image are read.
        steps.host.run(1500);
        String shown = steps.host.texts();
        assertTrue(shown, shown.contains("請同車的「大同科技」簽單乘客掃描此QR碼，將您加入共乘。") && shown.contains("更新QR碼"));
        // the QR names the member and the company, as the signing's owner scans it to add a co-rider
        ImageView image = steps.host.activity.findViewById(R.id.img_qrcode);
        AppHost.reach(image);
        Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The QR carries the same JSON shape the first test passes to handleDecode, filled with
        // this member's phone and the company id.
        assertEquals("{\"RiderTel\":\"" + PaySteps.PHONE + "\",\"PpeComid\":\"C0001\"}", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
    }
}
