package com.obtetec.gettaxi.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.net.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadows.ShadowActivity;

/**
 * Steps the pay tests share: a member on the home screen, the code's buttons, fields and dialog
 * buttons, and the card holder's part on a 3-D Secure page (what the web view would load and run).
 */
final class PaySteps {
    static final String PHONE = "0912345678";
    static final String CARD = "4111 1111 1111 1111";

    final AppHost host;
    /** The screens below the current one and the intents that opened the ones above them. */
    private final Deque<Activity> callers = new ArrayDeque<>();
    private final Deque<Intent> requests = new ArrayDeque<>();

    /** A member logged in through PickTeam, on the home screen. */
    PaySteps() throws Exception {
        host = new AppHost();
        host.member(PHONE, "王小明");
        host.home();
    }

    /** Opens the screen the app asked for last, if any, keeping the current one below it. */
    void follow() throws Exception {
        Intent next = host.nextScreen();
        if (next == null) return;
        callers.push(host.activity);
        requests.push(next);
        // covered by the new screen, the current one is paused and stopped, as on a device
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(host.activity);
        host.start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Clicks the view, which must be enabled, as the user can only click such. */
    void click(int id) throws Exception {
        View view = host.activity.findViewById(id);
        if (!view.isClickable() || !view.isEnabled()) throw new AssertionError("disabled: " + host.texts());
        AppHost.tap(view);
        host.run(300);
    }

    /** Clicks the view and opens the screen it starts, if any. */
    void open(int id) throws Exception {
        click(id);
        follow();
    }

    /** Taps the word, which must show on an enabled view, as the user can only tap such. */
    void click(String text) throws Exception {
        if (!host.find(text).isEnabled()) throw new AssertionError("disabled: " + host.texts());
        host.click(text);
    }

    /** Taps the word and opens the screen it starts, if any. */
    void open(String text) throws Exception {
        click(text);
        follow();
    }

    /** Back to the screen below, handing it the result the current one finished with. */
    void back() throws Exception {
        ShadowActivity done = shadowOf(host.activity);
        Activity caller = callers.pop();
        Intent request = requests.pop();
        if (host.activity.isFinishing()) shadowOf(caller).receiveResult(request, done.getResultCode(), done.getResultIntent());
        host.activity = caller;
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(caller);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(caller);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller);
        host.run(500);
    }

    void type(int id, String text) {
        ((EditText) host.activity.findViewById(id)).setText(text);
    }

    /** Home -> 付款 (the mPay hub) -> pay settings -> new card, then fills the card form and adds it. */
    void addCard(String number, String expiry) throws Exception {
        open(R.id.btn_pay);
        open("付款設定");
        open("新增信用卡");
        type(R.id.edit_credit_card_number, number);
        type(R.id.edit_credit_expiration_date, expiry);
        type(R.id.edit_credit_security_code, "123");
        click("完成");
        host.run(1200);
    }

    /** addCard with TapPay paying, the 3-D check confirmed and the success note closed: back on the hub. */
    void bindCard() throws Exception {
        addCard(CARD, "12/30");
        follow();
        confirm3d();
        host.click("確定");
        back();
        back();
    }

    /** From the hub: 輸入司機代碼, then driverCode. */
    void enterDriverCode(String... chars) throws Exception {
        open("輸入司機代碼");
        driverCode(chars);
    }

    /** On the pay-method screen: next -> the driver code, one character a box -> next. */
    void driverCode(String... chars) throws Exception {
        open("取得司機資訊");
        int[] boxes = {R.id.mvpn1, R.id.mvpn2, R.id.mvpn3, R.id.mvpn4, R.id.mvpn5};
        for (int i = 0; i < chars.length; i++) type(boxes[i], chars[i]);
        open(R.id.btn_next_step);
    }

    /** The member leaves the app for another one (a wallet's page) and comes back to this screen. */
    void leaveAndReturn() throws Exception {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(host.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(host.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(host.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(host.activity);
        host.run(300);
    }

    /**
     * The card holder on the 3-D Secure page the app opened in MWebView: loads the page, follows its
     * confirm link, and runs the returned script's window.param call, as the web view would.
     */
    void confirm3d() throws Exception {
        MWebView screen = (MWebView) host.activity;
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        URL page = new URL(shadowOf(web).getLastLoadedUrl());
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(get(page));
        if (!link.find()) throw new AssertionError("no confirm link on " + page);
        Matcher script = Pattern.compile("location.href='(.*)';</script>").matcher(get(new URL(page, link.group(1))));
        if (!script.find()) throw new AssertionError("no return script");
        Matcher call = Pattern.compile("^javascript:window\\.param\\.(\\w+)\\('(.*)'\\)$")
                .matcher(script.group(1).replace("\\'", "'"));
        if (!call.find()) throw new AssertionError("not a window.param call: " + script.group(1));
        Object param = shadowOf(web).getJavascriptInterface("param");
        param.getClass().getMethod(call.group(1), String.class).invoke(param, call.group(2));
        host.run(300);
        back();
    }

    /** The member on a page at url the app does not show (a wallet's, or the bank's): follows its confirm link. */
    void confirmOnPage(String url) throws Exception {
        URL page = new URL(HttpConnection.serverUrl(url));
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(get(page));
        if (!link.find()) throw new AssertionError("no confirm link on " + page);
        get(new URL(page, link.group(1)));
    }

    private static String get(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
