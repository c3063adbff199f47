/*
 * Runs the courier mode from the home against the test server: the @Before method seeds a member,
 * a service list with a "fex" tab, a courier account and a GPS fix, then starts PickTeam and
 * follows its screens to the home. Each test moves screen by screen. openLogin selects the courier
 * tab, open() starts whatever intent host.nextScreen() recorded, and child results are handed back
 * by hand with receiveResult. Before clicking on an earlier screen, a test points host.activity
 * back at it. State lives in the host, its server's state and the "CallCase" shared preferences,
 * and each test gets a fresh host.
 */
package com.obtetec.gettaxi.callcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.Service;
import com.obtetec.gettaxi.login.PickTeam;
import com.obtetec.gettaxi.server.State;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * The courier (call-case) mode: the home's "fex" service tab opens the courier login; a
 * company account sends an order and finds it in the order history, by its bill number and in the
 * pickup and delivery records.
 */
@RunWith(AppRunner.class)
public class CallCaseTest {
    private AppHost host;

    @Before
    public void home() throws Exception {
        host = new AppHost();
        host.member("0912345678", "王小明");
        // The service list uses single-quoted JSON, which org.json accepts. Both services give a
        // range spanning every latitude and longitude, so the home has a taxi tab and the "fex"
        // tab that openLogin looks for.
        host.server.state.loginConfig.put("service", new JSONObject("{"
                + "'taxi':{'serviceId':'taxi','title':'叫車','jump_type':'1','gps':'0','range':[-90,90,-180,180],'form':[],'sort':1},"
                + "'fex':{'serviceId':'fex','title':'快遞','jump_type':'3','gps':'0','range':[-90,90,-180,180],'sort':2}}"));
        // The fields set below are what the order form shows as the pickup. The first test asserts
        // that invoiceAddress comes back as the order's PickupAddress and that the company name
        // appears on the form.
        State.CourierAccount courier = host.server.state.seedCourierAccount("acme01", "pw123", "大安貿易有限公司");
        courier.contact = "陳經理";
        courier.invoiceAddress = "台北市大安區復興南路一段1號";
        courier.phone = "0227001234";
        courier.cellPhone = "0933111222";
        // A GPS last-known fix at the station's coordinates, stamped with the current time, gives
        // the home a location without a real provider.
        LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(25.0478);
        location.setLongitude(121.5170);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // There is no intent. follow(3) carries on through the screens PickTeam starts, and run
        // lets the home's requests finish before any test touches the tabs.
        host.start(PickTeam.class, null);
        host.follow(3);
        host.run(1500);
    }

    @After
    public void stop() {
        // host is always set, because the @Before method builds it before any test runs.
        host.stop();
    }

    @Test
    public void courierAccountSendsAnOrderAndFindsItInTheHistoryAndByItsBill() throws Exception {
        ActivityCallCaseLogin login = openLogin();
        login.editAccount.setText("acme01");
        login.editPassword.setText("pw123");
        AppHost.tap(login.btnLogin);
        host.run(1500);
        // The cast fails with ClassCastException if the login led anywhere but the courier main
        // screen.
        ActivityMainCallCase main = (ActivityMainCallCase) open(host.nextScreen());
        CallCaseFragment order = main.callCaseFragment;
        // the pickup is the company's own address
        assertTrue(host.texts(), host.texts().contains("大安貿易"));
        assertTrue(host.texts().contains("地址：台北市大安區復興南路一段1號"));

        // sending without a time is refused by the screen
        host.click("送出");
        assertTrue(host.texts().contains("請選擇取件時間"));
        // The refusal dialog is dismissed so that later clicks and texts are not taken from it.
        ShadowDialog.getLatestDialog().dismiss();

        host.click("選擇取件時間");
        host.click("即時");
        AppHost.tap(order.btnDeliveryEdit);
        Intent edit = host.nextScreen();
        ActivityCallCaseInfoEdit delivery = (ActivityCallCaseInfoEdit) open(edit);
        delivery.editCompany.setText("信義商行");
        delivery.editContact.setText("林小姐");
        delivery.editAddress.setText("台北市信義區市府路1號");
        delivery.editTel.setText("0227209999");
        delivery.editPhone.setText("0988777666");
        host.click("完成");
        // The edit screen's result is delivered to main by hand. host.activity is then reset so
        // that clicks and texts target the form again.
        shadowOf(main).receiveResult(edit, shadowOf(delivery).getResultCode(), shadowOf(delivery).getResultIntent());
        host.activity = main;
        host.run(600);
        assertTrue(host.texts().contains("地址：台北市信義區市府路1號"));

        host.click("請選擇付款方式");
        host.run(1000);
        // OK is tapped without picking anything, so the sheet keeps the entry it starts on. The
        // asserts show this is 文件 for the kind and 月結 for the payment.
        AppHost.tap(order.listBottomSheetDialog.findViewById(R.id.btn_ok));
        host.click("選擇物品種類");
        host.run(1000);
        AppHost.tap(order.listBottomSheetDialog.findViewById(R.id.btn_ok));
        assertEquals("文件", order.btnPackageKind.getText().toString());

        host.click("送出");
        host.run(1500);
        assertTrue(host.texts(), host.texts().contains("送件單已送出"));
        // Index 0 is this test's only order, because the server state is new for every test.
        JSONObject sent = host.server.state.courierOrders.get(0);
        assertEquals("acme01", sent.getString("Account"));
        assertEquals("台北市大安區復興南路一段1號", sent.getString("PickupAddress"));
        assertEquals("林小姐", sent.getString("DeliverContact"));
        assertEquals("月結", sent.getString("PaymentType"));

        // the dialog leads to the history, which lists the order
        clickInDialog("查看紀錄");
        host.run(1500);
        assertTrue(host.texts(), host.texts().contains("收件地址：台北市信義區市府路1號"));
        assertTrue(host.texts().contains("物品種類：文件"));

        // Tab 2 is the bill search. Its fragment is looked up by type, since the tab index alone
        // gives no reference to it.
        main.tabLayout.getTabAt(2).select();
        host.run(600);
        CallCaseSearchBill bills = fragment(main, CallCaseSearchBill.class);
        bills.editReceipt.setText(sent.getString("WorkNumber"));
        host.click("查詢");
        host.run(1500);
        assertTrue(host.texts(), host.texts().contains("收據號碼：" + sent.getString("WorkNumber")));

        // the order's pickup and delivery are kept as records, each on its own tab
        main.tabLayout.getTabAt(0).select();
        host.run(600);
        host.click("取件紀錄");
        open(host.nextScreen());
        host.run(1500);
        assertTrue(host.texts(), host.texts().contains("公司：大安貿易有限公司"));
        // open() made the pickup-record screen current, so main is restored before the second
        // record button is clicked.
        host.activity = main;
        host.click("收件紀錄");
        open(host.nextScreen());
        host.run(1500);
        assertTrue(host.texts(), host.texts().contains("公司：信義商行"));
    }

    @Test
    public void loginNeedsAnAccountAndTheRightPassword() throws Exception {
        ActivityCallCaseLogin login = openLogin();
        // without an account the login button stays off
        login.editPassword.setText("pw123");
        // The password alone leaves the button disabled. Once an account is also entered, the
        // button becomes enabled.
        assertFalse(login.btnLogin.isEnabled());

        login.editAccount.setText("acme01");
        login.editPassword.setText("wrong");
        assertTrue(login.btnLogin.isEnabled());
        AppHost.tap(login.btnLogin);
        host.run(1500);
        assertTrue(host.texts(), host.texts().contains("帳號或密碼錯誤"));
        // A failed login starts no screen and stores an empty account, so the home will not
        // auto-login later.
        assertNull(host.nextScreen());
        assertEquals("", host.app.getSharedPreferences("CallCase", Context.MODE_PRIVATE).getString("callCaseAccount", ""));
    }

    @Test
    public void storedAccountLogsInFromTheHomeUntilTheUserLogsOut() throws Exception {
        // commit() writes synchronously, so the stored account is in place before the home checks
        // it.
        host.app.getSharedPreferences("CallCase", Context.MODE_PRIVATE).edit()
                .putString("callCaseAccount", "acme01").putString("callCasePassword", "pw123").commit();
        // the home checks the stored account with the server; the login screen goes straight on
        openLogin();
        ActivityMainCallCase main = (ActivityMainCallCase) open(host.nextScreen());
        assertTrue(host.texts(), host.texts().contains("大安貿易"));

        host.click("登出");
        clickInDialog("確定");
        assertTrue(main.isFinishing());
        assertEquals("", host.app.getSharedPreferences("CallCase", Context.MODE_PRIVATE).getString("callCaseAccount", ""));
    }

    /** Selects the home's courier tab, which opens the courier login (after checking a stored account). */
    private ActivityCallCaseLogin openLogin() throws Exception {
        // Every tab is checked and each one tagged "fex" is selected. Each tag must be a Service,
        // or the cast throws. If no tab matches, nextScreen() is null and open() fails with
        // NullPointerException.
        TabLayout tabs = host.activity.findViewById(R.id.tab_business);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (((Service) tabs.getTabAt(i).getTag()).getId().equals("fex")) {
                tabs.getTabAt(i).select();
            }
        }
        host.run(1000);
        return (ActivityCallCaseLogin) open(host.nextScreen());
    }

    private Activity open(Intent intent) throws Exception {
        // asSubclass makes the intent's target fail fast if it is not an Activity.
        return host.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    private static <T extends Fragment> T fragment(ActivityMainCallCase main, Class<T> type) {
        // The first fragment of the type among the manager's current fragments is returned. If
        // none exists, an AssertionError names the missing type.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog's view tree is searched. The failure message lists the screen's
        // texts to show what was there instead.
        View view = AppHost.find(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in the dialog: " + host.texts());
        }
        AppHost.tap(view);
    }
}
