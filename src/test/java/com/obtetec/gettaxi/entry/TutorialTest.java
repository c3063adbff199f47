/*
 * One Robolectric test that follows a carpool signing account from the home to its help pictures.
 * The fake server is seeded with company C0001, which has the member, carpool on, coride_flag Y on
 * its first task, a help message and two help pictures, plus title-bar pictures. After login it
 * checks that the app holds and fetched those pictures and that both homes' title bars show
 * bitmaps. It then walks through payment, scan-to-pay, the payment method, enterprise e-signing
 * and the signing choice, to the carpool help and the tutorial gallery. The local click() taps a
 * text, follows one activity and waits 1000 ms.
 */
package com.obtetec.gettaxi.entry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obtetec.gettaxi.ActivityTutorialGallery;
import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.login.PickTeam;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tutorials and title-bar skin: the carpool help of a carpool signing account shows its
 * pictures in the tutorial gallery; the title bars show the pictures the backend holds for them.
 */
@RunWith(AppRunner.class)
public class TutorialTest {
    private static final String PHONE = "0912345678";
    /**
     * Built in the constructor, so each test instance has its own host.
     */
    private final AppHost host;

    public TutorialTest() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void carpoolHelpOfTheSigningEditOpensTheTutorialPictures() throws Exception {
        host.member(PHONE, "王小明");
        // seedSigningCompany returns the company; adding the phone to its members makes the
        // logged-in member one of its signers.
        host.server.state.seedSigningCompany("C0001", "12345678", "大同科技", 5000).members.add(PHONE);
        host.server.state.signingCompanies.get("C0001").carpool = true;
        // Marks the company's first task as allowing a shared ride.
        host.server.state.signingCompanies.get("C0001").tasks.getJSONObject(0).put("coride_flag", "Y");
        host.server.state.signingCompanies.get("C0001").carpoolHelpMsg = "同車的同事可掃描您的 QR Code 共乘。";
        // Two help pictures; only the second has a link and webMode 2, and tapping it later opens
        // the browser.
        host.server.state.content.put("carpool_help", new JSONArray()
                .put(new JSONObject().put("name", "步驟一").put("iconUrl", host.server.url() + "/help/1.png"))
                .put(new JSONObject().put("name", "步驟二").put("iconUrl", host.server.url() + "/help/2.png")
                        .put("toUrl", "https://help.example/carpool").put("webMode", "2")));
        String pictures = host.server.url() + "/picad/pic/";
        // Only the 375X68 pictures are set, and the two 375X88 ones are empty; the assert below
        // expects just the map picture, then the other picture.
        host.server.state.content.getJSONArray("title_bars").put(new JSONObject().put("img375X88", "").put("img375X68", pictures + "map.png")
                .put("imgOther375X88", "").put("imgOther375X68", pictures + "other.png"));
        host.start(PickTeam.class, null);
        // follow(2) returns the text home, kept to check its title bar; one more step reaches the
        // map home.
        Activity textHome = host.follow(2);
        host.follow(1);
        host.run(1500);
        // the app holds the title bars' pictures (the map screens', the others'); the text home's bar and the map home's show theirs
        assertArrayEquals(new String[]{pictures + "map.png", pictures + "other.png"},
                ((TaxiApp) host.app).getAdSettings().getTitleBarBackground());
        assertTrue(host.server.state.log.toString(), host.server.state.log.contains("GET /picad/pic/other.png"));
        assertTrue(host.server.state.log.toString(), host.server.state.log.contains("GET /picad/pic/map.png"));
        // host.activity is the map home here, so both homes are checked.
        assertTrue(host.activity.findViewById(R.id.title_bar).getBackground() instanceof BitmapDrawable);
        assertTrue(textHome.findViewById(R.id.title_bar).getBackground() instanceof BitmapDrawable);
        click("付款");
        host.click("掃碼付款");
        host.open();
        // Taps the payment-method view directly, not by text.
        AppHost.tap(host.activity.findViewById(R.id.view_paymethod));
        host.run(300);
        host.open();
        // Picks the enterprise e-signing row of list_other.
        host.clickRow(R.id.list_other, "企業電子簽單");
        host.back();
        click("選擇簽單");

        click("共乘說明");
        String shown = host.texts();
        assertTrue(shown, shown.contains("同車的同事可掃描您的 QR Code 共乘。"));
        // The gallery button is looked up by its string resource in the latest dialog, the carpool
        // help one.
        AppHost.tap(AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.app.getString(R.string.esigning_bill_carpool_help_gallery)));
        host.run(1000);
        host.follow(1);
        assertEquals(ActivityTutorialGallery.class, host.activity.getClass());
        TextView indicator = host.activity.findViewById(R.id.text_indicator);
        // The indicator counts from 1 over the two help pictures.
        assertEquals("1 / 2", indicator.getText().toString());

        // the second picture, in mode 2, opens its link in the browser when tapped
        ViewPager pager = host.activity.findViewById(R.id.view_pager_help);
        // Moves to the second picture; the 300 ms let the indicator update.
        pager.setCurrentItem(1);
        host.run(300);
        assertEquals("2 / 2", indicator.getText().toString());
        AppHost.tap(pager.getChildAt(1));
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://help.example/carpool", view.getDataString());
    }

    /**
     * Each text tap here may open a screen, so the helper follows one activity and waits for it to
     * settle.
     */
    private void click(String text) throws Exception {
        host.click(text);
        host.follow(1);
        host.run(1000);
    }
}
