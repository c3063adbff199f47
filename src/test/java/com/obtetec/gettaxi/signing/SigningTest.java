/*
 * Three flows over the fake server's signing data. Typing a company's tax id opens an account on
 * the server and lists the company as opened. A seeded signed ride shows on the records' second
 * tab, and a memo edited there is saved on the server. An empty tax id is refused on the screen,
 * and the server log shows neither request was sent. Each test builds its own PaySteps, so no
 * server state carries from one test to the next.
 */
package com.obtetec.gettaxi.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.menu.MenuEditUsedSigning;
import com.obtetec.gettaxi.menu.MenuPayOpenSigning;
import com.obtetec.gettaxi.menu.MenuPaySigningAuth;
import com.obtetec.gettaxi.menu.MenuSigning;
import com.obtetec.gettaxi.pay.PayMpayMainPage;
import com.obtetec.gettaxi.pay.PayMpaySigning;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Corporate signing accounts: opening an account for a company from the mPay hub, and the
 * lists of usable accounts and used bills, and a used bill's memo edited.
 */
@RunWith(AppRunner.class)
public class SigningTest {
    private PaySteps steps;

    @After
    public void stop() {
        steps.host.stop();
    }

    @Test
    public void aMemberOpensASigningAccountByTheCompanysTaxIdAndSeesItListed() throws Exception {
        steps = new PaySteps();
        // Only the company is seeded, not the membership, so the member is added by the opening
        // flow itself.
        steps.host.server.state.seedSigningCompany("C0001", "12345678", "大同科技", 5000);
        assertEquals(PayMpayMainPage.class, steps.payHub().getClass());
        assertEquals(PayMpaySigning.class, steps.click("電子簽單").getClass());
        assertEquals(MenuPaySigningAuth.class, steps.click(R.id.btn_open_esigning).getClass());
        assertEquals(MenuPayOpenSigning.class, steps.click(R.id.btn_open_signing).getClass());

        ((EditText) steps.host.activity.findViewById(R.id.edit_member_id)).setText("12345678");
        steps.host.click("完成");
        steps.host.run(1500);
        String shown = steps.host.texts();
        assertTrue(shown, shown.contains("已開通「大同科技」的企業簽單。"));
        // The server, not only the screen, must now list the phone among C0001's members.
        assertTrue(steps.host.server.state.signingCompanies.get("C0001").members.contains(PaySteps.PHONE));

        // accepting the note closes the form and the account screen; opening it again lists the company
        steps.host.click(steps.host.app.getString(R.string.ok));
        steps.host.back();
        steps.host.back();
        assertEquals(MenuPaySigningAuth.class, steps.click(R.id.btn_open_esigning).getClass());
        ListView list = steps.host.activity.findViewById(R.id.list_auth);
        // One row, since only one company was seeded.
        assertEquals(1, list.getAdapter().getCount());
        shown = steps.host.texts();
        assertTrue(shown, shown.contains("大同科技 | 已開通"));
    }

    @Test
    public void theSigningRecordsListTheUsableAccountsAndTheRidesSigned() throws Exception {
        steps = new PaySteps();
        // Here the membership is seeded directly, so the account is usable without the opening
        // flow.
        steps.host.server.state.seedSigningCompany("C0001", "12345678", "大同科技", 5000).members.add(PaySteps.PHONE);
        steps.host.server.state.signRide(PaySteps.PHONE, "C0001", 285, "52-1234", "台北市中正區北平西路3號", "台北市信義區市府路1號");
        steps.payHub();
        steps.click("電子簽單");
        assertEquals(MenuSigning.class, steps.click("簽單紀錄").getClass());
        steps.host.run(1000);
        String shown = steps.host.texts();
        assertTrue(shown, shown.contains("大同科技 | 簽單編號：C0001-001"));

        ((ViewPager) steps.host.activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        steps.host.run(1500);
        shown = steps.host.texts();
        assertTrue(shown, shown.contains("$285"));
        assertTrue(shown, shown.contains("車號：52-1234"));
        assertTrue(shown, shown.contains("上車：台北市中正區北平西路3號"));

        // tapping the ride opens its editor, without the signing editor's method, payment, task and project buttons;
        // the memo written there is kept and listed
        ListView used = steps.host.activity.findViewById(R.id.signing_rec_list);
        // The row is found by its plate text rather than by position, so header rows don't shift
        // it.
        AppHost.tapRow(AppHost.find(used, "車號：52-1234"));
        assertEquals(MenuEditUsedSigning.class, steps.host.open().getClass());
        shown = steps.host.texts();
        assertTrue(shown, shown.contains("大同科技（C000100001）"));
        // (?s) lets .* cross line breaks in the joined texts, so any of these words anywhere on
        // the screen fails the test.
        assertFalse(shown, shown.matches("(?s).*(跳錶|議價|選擇信用卡|選擇任務|更新QR碼|專案代號|掃描|共乘說明).*"));
        ((EditText) steps.host.activity.findViewById(R.id.edit_comment)).setText("拜訪客戶");
        steps.host.click("完成");
        steps.host.run(1000);
        // The memo must be stored on the phone's first signing bill, which is the one ride seeded
        // above.
        assertEquals("拜訪客戶", steps.host.server.state.signingBills.get(PaySteps.PHONE).getJSONObject(0).getString("memo"));
        steps.host.back();
        shown = steps.host.texts();
        // Back on the records, the ride's row shows the new memo.
        assertTrue(shown, shown.contains("拜訪客戶"));
    }

    @Test
    public void anEmptyTaxIdIsRefusedWithTheCodesNoteAndNothingIsSent() throws Exception {
        steps = new PaySteps();
        steps.payHub();
        steps.click("電子簽單");
        steps.click(R.id.btn_open_esigning);
        steps.click(R.id.btn_open_signing);
        // 完成 is pressed with the tax id field still empty.
        steps.host.click("完成");
        steps.host.run(800);
        String shown = steps.host.texts();
        assertTrue(shown, shown.contains("請輸入企業統一編號。"));
        // Neither the tax-id lookup nor the upload request name may appear in the server log, so
        // the check stops before any request.
        assertFalse(steps.host.server.state.log.toString().contains("ppe_get_tax_cinfo"));
        assertFalse(steps.host.server.state.log.toString().contains("authupload"));
    }
}
