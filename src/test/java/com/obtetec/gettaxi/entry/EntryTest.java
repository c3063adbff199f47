/*
 * Robolectric tests, run by AppRunner, that enter the app from outside: a push message, a
 * deep-link URI, a push naming a web page, and the QR scanner. Each test first calls member() to
 * build an AppHost with a logged-in member. It then starts PickTeam with the entry intent and
 * steps through the activities it opens with follow(n). Last, it checks the screen reached, the
 * URL loaded or started, or what the fake server recorded. stop() runs after every test and uses
 * host, which only member() sets, so each test must call member() before anything else.
 */
package com.obtetec.gettaxi.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.Controller;
import com.obtetec.gettaxi.FCMMessagingService;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.WebViewFragment;
import com.obtetec.gettaxi.bean.TmpMpayBean;
import com.obtetec.gettaxi.bean.TmpPayBean;
import com.obtetec.gettaxi.callcar.MainActivity;
import com.obtetec.gettaxi.callcar.WebCallCarActivity;
import com.obtetec.gettaxi.favorite.FavoritePlace;
import com.obtetec.gettaxi.menu.MenuMember;
import com.obtetec.gettaxi.menu.MenuQrcode;
import com.obtetec.gettaxi.login.PickTeam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The ways into the app from outside (a push, a deep link) reach the page
 * they name through PickTeam and Controller; web pages; the QR scanner.
 */
@RunWith(AppRunner.class)
public class EntryTest {
    /**
     * The member's phone; the web call page is expected to carry it as its phone query parameter.
     */
    private static final String PHONE = "0912345678";
    /**
     * Set only by member(); stop() relies on it, so it is null in any test that skips member().
     */
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** A member with the login stored, as on a phone that has logged in before. */
    private AppHost member() throws Exception {
        host = new AppHost();
        // Gives every media source an empty MediaInfo, so any sound the app plays has media info
        // for the shadow player to load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        host.member(PHONE, "王小明");
        return host;
    }

    @Test
    public void pushWithAPageShowsANotificationWhoseTapOpensThatPage() throws Exception {
        member();
        // setupService creates the service and runs its creation lifecycle before the message is
        // handed to it.
        FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
        // The message names the page favoriteaddress; pushSn and pushId both carry P77, the id the
        // receive and open reports show.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("pushSn", "P77")
                .addData("pushId", "P77").addData("title", "常用地址").addData("msg", "記得設定您的住家地址")
                .addData("page", "favoriteaddress").build());
        // Lets the work started by the message run before the notification manager is read.
        host.run(600);

        // The first notification the app posted is the one this message produced.
        Notification shown = shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("常用地址", shadowOf(shown).getContentTitle().toString());
        assertEquals("記得設定您的住家地址", shadowOf(shown).getContentText().toString());

        // Starts PickTeam with the intent the notification's PendingIntent holds, as a tap on the
        // notification would.
        host.start(PickTeam.class, shadowOf(shown.contentIntent).getSavedIntent());
        // PickTeam hands on to Controller, and one more step lands on the page the push named.
        host.follow(1);
        assertEquals(Controller.class, host.activity.getClass());
        host.follow(1);
        assertEquals(FavoritePlace.class, host.activity.getClass());
        // both reports go out before the login, while the app does not know the member's phone yet
        assertEquals("[ P77 receive,  P77 open]", host.server.state.pushReports.toString());
    }

    @Test
    public void deepLinkOpensTheAppAtItsPageAndAnUnknownPageAtTheHome() throws Exception {
        member();
        // The injson parameter holds URI-encoded JSON with type UP and the page "profile" inside
        // parajson.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mtaxi://open?injson="
                + Uri.encode("{\"type\":\"UP\",\"parajson\":{\"page\":\"profile\"}}")));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        // With the BROWSABLE category, the package manager resolves the link to PickTeam, so a
        // browser can open the app with it.
        assertEquals(PickTeam.class.getName(), host.app.getPackageManager().queryIntentActivities(link, 0).get(0).activityInfo.name);

        host.start(PickTeam.class, link);
        // Two steps: PickTeam, then Controller, which opens MenuMember for the page "profile".
        host.follow(2);
        assertEquals(MenuMember.class, host.activity.getClass());

        // A plain page parameter naming no known page.
        host.start(PickTeam.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mtaxi://open?page=nosuchpage")));
        host.follow(2);
        // The unknown page falls back to the text home, MainActivity.
        assertEquals(MainActivity.class, host.activity.getClass());
    }

    @Test
    public void webPagesLoadFromTheServerOrTheBrowser() throws Exception {
        member();
        // The page "webcallcar" opens the web call screen after the same two steps.
        host.start(PickTeam.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mtaxi://open?page=webcallcar")));
        host.follow(2);
        assertEquals(WebCallCarActivity.class, host.activity.getClass());
        // The web page lives in a fragment found by the tag "webViewFragment".
        WebViewFragment page = (WebViewFragment) ((FragmentActivity) host.activity).getSupportFragmentManager().findFragmentByTag("webViewFragment");
        // The loaded URL is the server's URL plus /webcallcar, with the member's phone appended.
        assertEquals(host.server.url() + "/webcallcar?phone=" + PHONE, shadowOf(page.webView).getLastLoadedUrl());

        // a push naming a web page hands it to the browser
        Intent push = new Intent(host.app, PickTeam.class).putExtra("page", "web")
                .putExtra("para", "{\"url\":\"https://news.example/taxi-day\",\"title\":\"計程車節\"}");
        // An explicit intent with the page and para extras, as a push tap delivers them; para's
        // JSON carries the URL and title.
        host.start(PickTeam.class, push);
        // One step is enough here: instead of a screen, the browser intent is started.
        host.follow(1);
        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example/taxi-day", browser.getDataString());
    }

    /** The scanner as the airport booking's check-in button opens it, the member logged in. */
    private MenuQrcode scanner() throws Exception {
        // Logs in through PickTeam only on the first call; later calls reuse the logged-in app.
        if (!((TaxiApp) host.app).isLoginSuccess()) {
            host.start(PickTeam.class, null);
            host.follow(2);
        }
        // Drains the record of started activities, so the test's next read sees only what the
        // scanner starts.
        while (shadowOf(host.app).getNextStartedActivity() != null) {
            // the screens opened so far are not the scanner's
        }
        ((TaxiApp) host.app).mTmpMpayBean = new TmpMpayBean();
        // The terminal T2 and pin 4321 extras are what the check-in test expects the scanner to
        // add to a scanned link.
        return host.start(MenuQrcode.class, new Intent(host.app, MenuQrcode.class).putExtra("terminal", "T2").putExtra("pin", "4321"));
    }

    @Test
    public void scannedCheckInLinkOpensTheBrowserWithThePin() throws Exception {
        member();
        MenuQrcode scanner = scanner();
        // Calls the decode handler directly with a QR Result whose text is a URL, so no camera is
        // involved.
        scanner.handleDecode(new Result("https://airport.example/check-in?flight=BR12", null, null, BarcodeFormat.QR_CODE), null);

        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The scanned URL gets &pin=4321 from the intent extra, then pid=178.
        assertEquals("https://airport.example/check-in?flight=BR12&pin=4321&pid=178", browser.getDataString());
        // The scanner closes itself once it has handled a code.
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void scannedStoreCodeIsReadAndOtherTextOpensNothing() throws Exception {
        member();
        // The bean is fetched once and read after each scan, so the asserts hold only while the
        // scanner writes into this same TmpPayBean.
        TmpPayBean pay = ((TaxiApp) host.app).mTmpPayBean;
        MenuQrcode scanner = scanner();
        // Text that is neither a link nor an order code starts no activity and sets no shop.
        scanner.handleDecode(new Result("hello", null, null, BarcodeFormat.QR_CODE), null);
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertNull(pay.shopId);
        assertTrue(scanner.isFinishing());

        scanner = scanner();
        // Traced through the next assert, parameter t becomes target, s becomes shopId, p becomes
        // productId and a becomes salesId.
        scanner.handleDecode(new Result("ORDER?t=menu&s=S12&p=P3&a=A9", null, null, BarcodeFormat.QR_CODE), null);
        assertEquals("menu S12 P3 A9", pay.target + " " + pay.shopId + " " + pay.productId + " " + pay.salesId);
        assertTrue(scanner.isFinishing());

        // a later code keeps nothing of this one: not its product, nor anything when it can't be read
        scanner = scanner();
        // This code has only t and s, and productId and salesId come back null rather than P3 and
        // A9.
        scanner.handleDecode(new Result("ORDER?t=menu&s=S13", null, null, BarcodeFormat.QR_CODE), null);
        assertEquals("menu S13 null null", pay.target + " " + pay.shopId + " " + pay.productId + " " + pay.salesId);
        scanner = scanner();
        // An unreadable code sets shopId back from S13 to null.
        scanner.handleDecode(new Result("hello", null, null, BarcodeFormat.QR_CODE), null);
        assertNull(pay.shopId);
    }
}
