/*
 * Seeds the fake server's e-bill QR table, launches the app through an intent whose extras name
 * the ebqr_redeem page and a QR id, and follows the screens the app opens. A known id must end on
 * the signing list and leave one redeemed signing on the server for the member's phone. An unknown
 * id, tried on a fresh host, must show the refusal note instead.
 */
package com.obtetec.gettaxi.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.Signing.SigningListActivity;
import com.obtetec.gettaxi.login.PickTeam;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** E-bill QR redeem: the link (page ebqr_redeem, id) redeems the QR on the home and lists the signing it gives. */
@RunWith(AppRunner.class)
public class EBillRedeemTest {
    /**
     * Reassigned midway through the test, so stop() always stops the host that is current.
     */
    private PaySteps steps;

    @After
    public void stop() {
        steps.host.stop();
    }

    /**
     * Opens the next screen the app asked for three times in a row, so each hop the link starts is
     * brought up, then runs 2500 ms of pending work.
     */
    private void openLink(String qrid) throws Exception {
        // The id goes into the para as JSON text: Q100 gives {"id":"Q100"}.
        steps.host.start(PickTeam.class, new Intent(steps.host.app, PickTeam.class)
                .putExtra("page", "ebqr_redeem").putExtra("para", "{\"id\":\"" + qrid + "\"}"));
        for (int i = 0; i < 3; i++) {
            steps.host.open();
        }
        steps.host.run(2500);
    }

    @Test
    public void aQrIsRedeemedIntoTheMembersSigningListAndAnUnknownOneIsRefused() throws Exception {
        steps = new PaySteps();
        // Seeds the record the server returns for Q100; its company name and e-bill id are what
        // the list must show.
        steps.host.server.state.eBillQrs.put("Q100", new JSONObject().put("ppe_id", "EB0001").put("ppe_comid", "C0001")
                .put("ppe_name", "大同科技").put("taskId", 1).put("task_name", "公務洽公"));
        openLink("Q100");
        // One more open() after the link's hops: the redeem leads to the signing list.
        assertEquals(SigningListActivity.class, steps.host.open().getClass());
        steps.host.run(1500);
        String shown = steps.host.texts();
        assertTrue(shown, shown.contains("大同科技"));
        assertTrue(shown, shown.contains("EB0001"));
        assertEquals(1, steps.host.server.state.qrSignings.get(PaySteps.PHONE).length());

        // A fresh PaySteps gives a new server with no QR seeded, so Q999 is unknown there.
        steps.host.stop();
        steps = new PaySteps();
        openLink("Q999");
        shown = steps.host.texts();
        assertTrue(shown, shown.contains("查無此電子簽單，請確認QR碼。"));
    }
}
