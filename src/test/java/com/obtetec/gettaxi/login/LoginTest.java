/*
 * Drives the app's start and registration screens under Robolectric against the test server held
 * by AppHost, and checks that each path ends on a home screen with a successful login. A fresh
 * AppHost is made before each test and stopped after it. The helpers open() and away() step
 * activity lifecycles by hand, and host.run advances time so the app's posted tasks and server
 * replies are handled. The server state is seeded (member, seedMember, receiveSms, receiveCall)
 * and then read back (members, devices, log) to check what the app sent and what it bound.
 */
package com.obtetec.gettaxi.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Telephony;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.callcar.GmapMainActivity;
import com.obtetec.gettaxi.callcar.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

/**
 * The start (PickTeam logs in, Controller routes to the home) and registration
 * (ActivityRegister: SMS, phone call, skip; ActivityPhoneRegister: the phone number and password).
 */
@RunWith(AppRunner.class)
public class LoginTest {
    /**
     * Ten digits long; emptyOrShortPhoneIsRefused relies on "" and the four-digit "0912" being
     * refused where this value is accepted.
     */
    private static final String PHONE = "0912345678";
    /**
     * Holds the app, the activity under test and the server state; helpers read and replace
     * host.activity.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // A new host for each test, so each test begins with its own app and server state.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included, so the host is stopped before
        // the next test starts.
        host.stop();
    }

    @Test
    public void memberIsLoggedInFromPickTeamAndLandsHome() throws Exception {
        // The server knows this member and the app has the login stored, so PickTeam logs in
        // without showing the register screen.
        host.member(PHONE, "王小明");
        host.start(PickTeam.class, null);
        // follow(5) walks the screens the app opens after PickTeam; assertHome requires a home
        // activity and isLoginSuccess.
        assertHome(host.follow(5));
        assertEquals(PHONE, ((TaxiApp) host.app).getMemberProfile().getPhone());
        // The server's devices map must now link this app's UUID to the phone, which shows the
        // login bound the device.
        assertEquals(PHONE, host.server.state.devices.get(((TaxiApp) host.app).getUuid()));
    }

    @Test
    public void newPhoneRegistersBySms() throws Exception {
        // the phone has an SMS app, which the test plays
        ComponentName sms = new ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
        // Registers an activity that answers ACTION_SENDTO with the smsto scheme, so the app's SMS
        // intent resolves in Robolectric's package manager.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("smsto");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(sms);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(sms, filter);

        ActivityController<?> register = openRegister();
        View smsButton = host.activity.findViewById(R.id.btn_sms_register);
        // The register buttons stay disabled until the terms checkbox is checked, which the next
        // step does.
        assertFalse("register buttons wait for the terms", smsButton.isEnabled());
        ((CheckBox) host.activity.findViewById(R.id.checkbox_term)).setChecked(true);
        AppHost.tap(smsButton);
        // Tapping SMS register first shows a dialog with the SMS message; the agree button is what
        // sends the intent.
        assertTrue(host.texts().contains(host.app.getString(R.string.login_register_sms_msg)));
        click(host.app.getString(R.string.login_register_agree));

        // Pops the intent the app started, here the SMS compose intent.
        Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        // the phone has no SIM country: the server's international SMS number
        assertEquals(host.server.state.loginSettings.optString("sms_phone_i"), send.getData().getSchemeSpecificPart());
        String body = send.getStringExtra("sms_body");
        // The body must begin with this prefix; it is later handed back to the server unchanged as
        // the received SMS.
        assertTrue(body, body.startsWith("#7*"));

        // back on the screen the app polls the login until the SMS has reached the server
        away(register);
        // Returning from the SMS app alone opens nothing, because the server has not yet received
        // the message.
        assertNull("not yet bound", host.nextScreen());
        host.server.state.receiveSms(PHONE, body);
        // Advances time so the polling login asks again after receiveSms and finds the phone
        // bound.
        host.run(4500);
        assertHome(host.follow(5));
        // The server created the member from the SMS, not from a seeded entry.
        assertTrue(host.server.state.members.containsKey(PHONE));
        assertEquals(PHONE, ((TaxiApp) host.app).getMemberProfile().getPhone());
    }

    @Test
    public void newPhoneRegistersByCall() throws Exception {
        openRegister();
        ((CheckBox) host.activity.findViewById(R.id.checkbox_term)).setChecked(true);
        // On the register screen this id starts the phone registration; on the phone screen opened
        // next, the same id submits the number.
        AppHost.tap(host.activity.findViewById(R.id.btn_phone_register));
        ActivityController<?> phoneScreen = open();
        ((EditText) host.activity.findViewById(R.id.edit_phone_number)).setText(PHONE);
        AppHost.tap(host.activity.findViewById(R.id.btn_phone_register));
        // Gives the login request time to get the server's reply for a phone it does not know.
        host.run(1500);
        // the stand-in does not know the phone: the user is asked to call the register number
        assertTrue(host.texts(), host.texts().contains(host.app.getString(R.string.login_register_phone_code_error)
                .replace("@phone", PHONE).replace("@servicePhone", host.server.state.loginSettings.optString("phone"))));
        click(host.app.getString(R.string.login_register_phone_call));

        Intent dial = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent must use the server's international phone number, while the message
        // above shows the plain one.
        assertEquals(host.server.state.loginSettings.optString("phone_i"), dial.getData().getSchemeSpecificPart());
        // Binds the phone on the server as if the call was made; the resume in away() lets the
        // screen's login find it.
        host.server.state.receiveCall(PHONE);

        away(phoneScreen);
        assertHome(host.follow(5));
        assertTrue(host.server.state.members.containsKey(PHONE));
        assertEquals(PHONE, ((TaxiApp) host.app).getMemberProfile().getPhone());
    }

    /**
     * The phone screen's login loop: a reply it does not know is tried again after the server's
     * delay, no reply gives one notice, and a refused SMS permission sends nothing.
     */
    @Test
    public void phoneLoginTriesAnUnknownReplyAgain() throws Exception {
        openRegister();
        ((CheckBox) host.activity.findViewById(R.id.checkbox_term)).setChecked(true);
        AppHost.tap(host.activity.findViewById(R.id.btn_phone_register));
        open();
        ActivityPhoneRegister screen = (ActivityPhoneRegister) host.activity;
        ((EditText) screen.findViewById(R.id.edit_phone_number)).setText(PHONE);
        AppHost.tap(screen.findViewById(R.id.btn_phone_register));
        host.run(1500);

        // Counts the requests so far, so only requests made after the denial are checked.
        int requests = host.server.state.log.size();
        // Reports RECEIVE_SMS as denied under request code 915; the screen must then send no
        // packLoginV2 request.
        screen.onRequestPermissionsResult(915, new String[]{Manifest.permission.RECEIVE_SMS}, new int[]{PackageManager.PERMISSION_DENIED});
        host.run(500);
        String sent = host.server.state.log.subList(requests, host.server.state.log.size()).toString();
        assertFalse(sent, sent.contains("packLoginV2"));

        // A null reply counts as no response: the no_resp notice shows and the no-SIM prompt does
        // not.
        screen.loginHandler.onTaskCompleted(null);
        host.run(200);
        assertTrue(host.texts(), host.texts().contains(host.app.getString(R.string.no_resp)));
        assertFalse(host.texts(), host.texts().contains(((TaxiApp) host.app).getLoginSettings().getNoSimPrompt()));

        host.server.state.receiveCall(PHONE);
        screen.loginDur.add(1);
        // An ERR reply with code 500, built from the login settings, is one the screen tries
        // again; since the phone is now bound, the retry reaches home.
        screen.loginHandler.onTaskCompleted(new JSONObject(host.server.state.loginSettings.toString()).put("status", "ERR").put("code", "500"));
        host.run(1500);
        assertHome(host.follow(5));
    }

    /** Made the default SMS app from the register screen, the app deletes its password messages. */
    @Test
    public void becomingTheDefaultSmsAppDeletesThePasswordMessages() throws Exception {
        openRegister();
        // The app becomes the default SMS package before the register screen is told its request
        // (code 510) returned RESULT_OK.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(host.app.getPackageName());
        ((ActivityRegister) host.activity).onActivityResult(510, Activity.RESULT_OK, null);
        // Checks that the SMS content URI was among the deletes the content resolver received.
        assertTrue(shadowOf(host.app.getContentResolver()).getDeletedUris().contains(Telephony.Sms.CONTENT_URI));
    }

    @Test
    public void skipLogsInAsGuest() throws Exception {
        openRegister();
        // Skip works without checking the terms box.
        AppHost.tap(host.activity.findViewById(R.id.btn_skip_register));
        host.run(1500);
        assertHome(host.follow(5));
        assertTrue(((TaxiApp) host.app).getMemberProfile().isGuest());
        // A guest login leaves the "phone" key of the PickTeam preferences empty.
        assertEquals("a guest's login is not stored", "",
                host.app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("phone", ""));
    }

    @Test
    public void emptyOrShortPhoneIsRefused() throws Exception {
        openRegister();
        ((CheckBox) host.activity.findViewById(R.id.checkbox_term)).setChecked(true);
        AppHost.tap(host.activity.findViewById(R.id.btn_phone_register));
        open();
        int requests = host.server.state.log.size();
        // Both the empty number and the four-digit one must show the format hint, which is closed
        // with the ok button before the next try.
        for (String phone : new String[]{"", "0912"}) {
            ((EditText) host.activity.findViewById(R.id.edit_phone_number)).setText(phone);
            AppHost.tap(host.activity.findViewById(R.id.btn_phone_register));
            host.run(200);
            assertTrue(host.texts(), host.texts().contains(host.app.getString(R.string.login_register_phone_format_hint)));
            click(host.app.getString(R.string.ok));
        }
        // no login or phone binding was sent (the start's own pictures may still be on their way)
        String sent = host.server.state.log.subList(requests, host.server.state.log.size()).toString();
        // Neither a login (get.do) nor a phone binding (loginpack) may appear among the requests
        // logged after the count.
        assertFalse(sent, sent.contains("get.do") || sent.contains("loginpack"));
        assertTrue(host.activity instanceof ActivityPhoneRegister);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // The server holds password "1234" while the app stores "9999", so the automatic login at
        // start fails.
        host.server.state.seedMember(PHONE, "1234", "");
        host.storeLogin(PHONE, "9999");
        host.start(PickTeam.class, null);
        // the auto-login fails: the register screen offers to log in again
        assertTrue(open().get() instanceof ActivityRegister);
        // Only after a failed auto-login does the register screen show the log-in-again button.
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.btn_login_again).getVisibility());
        assertFalse(((TaxiApp) host.app).isLoginSuccess());

        // the phone on a device it is not bound to needs the password
        ((CheckBox) host.activity.findViewById(R.id.checkbox_term)).setChecked(true);
        AppHost.tap(host.activity.findViewById(R.id.btn_phone_register));
        open();
        ((EditText) host.activity.findViewById(R.id.edit_phone_number)).setText(PHONE);
        AppHost.tap(host.activity.findViewById(R.id.btn_phone_register));
        host.run(1500);
        // The password prompt shows the login settings' description text.
        String desc = ((TaxiApp) host.app).getLoginSettings().getDesc();
        assertTrue(host.texts(), host.texts().contains(desc));
        typePassword("9999");
        // A wrong password shows the prompt again and opens no screen.
        assertTrue("asked again", host.texts().contains(desc));
        assertNull(host.nextScreen());
        // The right password completes the login and leads home.
        typePassword("1234");
        assertHome(host.follow(5));
    }

    /** PickTeam with no stored login: the register screen. */
    private ActivityController<?> openRegister() throws Exception {
        // No member was seeded, so PickTeam finds no stored login and asks for the register
        // screen.
        host.start(PickTeam.class, null);
        ActivityController<?> register = open();
        assertTrue(host.activity instanceof ActivityRegister);
        return register;
    }

    /** Opens the next screen the app asked for, keeping its controller to leave and return. */
    private ActivityController<?> open() throws Exception {
        Intent next = host.nextScreen();
        ActivityController<?> controller = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        // Later lookups and texts() use host.activity, so it must point at the new screen.
        host.activity = controller.get();
        // Lets tasks the screen posts while starting run before the test continues.
        host.run(600);
        return controller;
    }

    /** The user goes to another app (SMS, dialer) and comes back to the screen. */
    private void away(ActivityController<?> screen) throws Exception {
        // Pausing and stopping, then restarting and resuming, is the lifecycle a screen goes
        // through when the user switches apps and returns.
        screen.pause().stop();
        host.run(200);
        screen.restart().resume();
        // Gives the work done on resume, such as the login check, time to finish.
        host.run(1500);
    }

    /** Types a password into the password prompt and sends it. */
    private void typePassword(String password) throws Exception {
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(1001)).setText(password);
        click(host.app.getString(R.string.login_register_phone_again));
        host.run(1500);
    }

    /** Clicks the button showing text in the newest showing dialog that has one. */
    private void click(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog down and skips dismissed ones, so a button in an older open
        // dialog is still found.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                View button = AppHost.find(dialogs.get(i).getWindow().getDecorView(), text);
                if (button != null) {
                    AppHost.tap(button);
                    return;
                }
            }
        }
        // Fails with every shown text, so a wrong label can be seen in the error.
        throw new AssertionError("no button " + text + " in " + host.texts());
    }

    private void assertHome(Activity screen) {
        // Either home activity counts; the class name is printed when the screen is neither.
        assertTrue(screen.getClass().getName(), screen instanceof MainActivity || screen instanceof GmapMainActivity);
        assertTrue(((TaxiApp) host.app).isLoginSuccess());
    }
}

