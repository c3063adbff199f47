/*
 * Runs the main menu's screens end to end through MenuFlow, which starts each test on the home
 * screen with a logged-in member and keeps the screens it opens as a back stack. Screens are
 * reached by clicking the text they show, so the assertions depend on the app's Traditional
 * Chinese strings and on what the test server sends. The server state is seeded (a past ride, a
 * favourite, a strings file, a pushed message) and the same Member object is read back afterwards
 * to check what the app sent. Each test keeps its flow in the field, so the @After method can stop
 * its host.
 */
package com.obtetec.gettaxi.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.FCMMessagingService;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.favorite.FavoriteDetail;
import com.obtetec.gettaxi.favorite.FavoriteNew;
import com.obtetec.gettaxi.favorite.FavoriteNewConfirm;
import com.obtetec.gettaxi.favorite.FavoritePlace;
import com.obtetec.gettaxi.login.ActivityRegister;
import com.obtetec.gettaxi.server.State.Member;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The main menu and the screens it opens, each reached from the home's personal button (or a
 * server-defined button of the menu), with a member the stand-in knows.
 */
@RunWith(AppRunner.class)
public class MenuTest {
    /**
     * JUnit makes a new instance for each test, so this is null until MenuFlow.home returns;
     * stop() skips a test that failed before then.
     */
    private MenuFlow flow;

    @After
    public void stop() {
        if (flow != null) flow.host.stop();
    }

    /** The menu from the home; its server-defined "黑名單司機" button opens the blocked drivers: block, list, unblock; "客服中心" the help centre. */
    @Test
    public void menuAndBlockedDrivers() throws Exception {
        // Starts on the home screen with the member known to the server and its login stored.
        flow = MenuFlow.home("王小明");
        // Adds a closed ride driven by car KAA-1234 (number 12345, driver phone 0933111222) and
        // returns its work id, which the checks below compare against.
        String workId = flow.pastRide();
        flow.click(R.id.btn_personal);
        assertTrue(flow.top() instanceof MenuMainPage);
        String menu = flow.texts();
        assertTrue(menu, menu.contains("乘車紀錄") && menu.contains("常用地點") && menu.contains("版本 4.80"));
        // These two buttons come from the server's menu settings, not from the app's layout.
        assertTrue(menu, menu.contains("黑名單司機") && menu.contains("客服中心"));

        flow.clickText("黑名單司機");
        assertTrue(flow.top() instanceof MenuBlackListActivity);
        // The ride is listed by its start place and the car's five-digit number set in pastRide.
        assertTrue(flow.texts(), flow.texts().contains("台北車站") && flow.texts().contains("12345"));
        flow.clickText("加入黑名單");
        Member member = flow.host.server.state.members.get(MenuFlow.PHONE);
        // Blocking sends the work id and the carid as the driver, and adds exactly one entry on
        // the server.
        assertEquals(1, member.blackList.size());
        assertEquals(workId, member.blackList.get(0).getString("work_id"));
        assertEquals("KAA-1234", member.blackList.get(0).getString("driver"));

        MenuBlackListActivity screen = (MenuBlackListActivity) flow.top();
        screen.tabLayout.getTabAt(1).select();
        flow.host.run(1500);
        // The second tab's list is reached through its fragment, found by the tag "f1", because
        // the flow's lookups search the top screen.
        View blackList = screen.getSupportFragmentManager().findFragmentByTag("f1").getView();
        String blocked = AppHost.texts(blackList);
        assertTrue(blocked, blocked.contains("KAA-1234") && blocked.contains("台北車站") && blocked.contains("移除黑名單"));
        flow.clickText(blackList, "移除黑名單");
        // The member object read earlier is the server's own, so the removal shows up here without
        // fetching it again.
        assertTrue(member.blackList.isEmpty());

        // Closes the blocked-drivers screen; the menu is then opened again from the home's
        // personal button.
        flow.back();
        flow.click(R.id.btn_personal);
        flow.clickText("客服中心");
        assertTrue(flow.top() instanceof MenuHelp);
    }

    /**
     * Settings and profile: the member's number and name; an e-mail without "@" is refused with
     * the code's message; a good one and a new family name reach the stand-in, which mails a
     * confirmation; changing the number logs out back to the register screen.
     */
    @Test
    public void profileEmailAndLogout() throws Exception {
        flow = MenuFlow.home("小明");
        flow.click(R.id.btn_personal);
        flow.clickText("設定");
        // The settings screen shows the logged-in number.
        assertTrue(flow.texts(), flow.texts().contains("會員門號：0912345678"));
        flow.clickText("個人資料");
        assertTrue(flow.top() instanceof MenuMember);
        flow.clickText("立即驗證");
        assertTrue(flow.texts(), flow.texts().contains("0912345678") && flow.texts().contains("小明") && flow.texts().contains("未驗證"));

        Member member = flow.host.server.state.members.get(MenuFlow.PHONE);
        flow.type(R.id.edit_mail, "ming.example.com");
        flow.click(R.id.btn_mail_confirm);
        // host.texts() marks dialog text with "[dialog]", so this proves the error appears in a
        // dialog and not on the screen.
        assertTrue(flow.texts(), flow.texts().contains("[dialog] 電子信箱格式錯誤，請重新輸入。"));
        // The refused address was not sent: the server still has an empty mail.
        assertEquals("", member.mail);
        flow.clickText("我知道了");

        flow.type(R.id.edit_mail, "ming@example.com");
        flow.type(R.id.edit_family_name, "王");
        flow.click(R.id.btn_complete);
        // Gives the update requests time to reach the server before its state is checked.
        flow.host.run(1500);
        assertEquals("ming@example.com", member.mail);
        // A new address is stored unconfirmed; the server answers by mailing a confirmation, as
        // the message checked next shows.
        assertFalse(member.mailConfirmed);
        assertEquals("王", member.familyName);
        assertTrue(flow.texts(), flow.texts().contains("驗證信已寄出"));
        flow.clickText("我瞭解了");
        // Goes back past each screen that finished itself, ending on the settings screen.
        flow.settle();
        assertTrue(flow.top() instanceof MenuSetting);

        flow.clickText("個人資料");
        assertTrue(flow.texts(), flow.texts().contains("ming@example.com") && flow.texts().contains("王"));
        flow.clickText("變更門號");
        flow.clickText("修改");
        // Changing the number logs out and opens the register screen.
        assertTrue(flow.top() instanceof ActivityRegister);
        assertTrue(flow.texts(), flow.texts().contains("歡迎使用叫車，完成註冊即可開始叫車。"));
        // The stored phone key is removed, not just emptied.
        assertFalse(flow.host.app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).contains("phone"));
    }

    /**
     * Language: the settings' dialog marks the current language; English is stored, the app logs in
     * again in English and shows the English strings the stand-in's file gives; 繁體中文 returns.
     */
    @Test
    public void language() throws Exception {
        flow = MenuFlow.home("王小明");
        // Puts an English strings file with one entry on the server; the app must use it after
        // switching language.
        flow.host.server.state.content.getJSONObject("files")
                .put("strings_tmc_en", "<resources><string name=\"menu_setting_member_email_confirm\">Verify now</string></resources>");
        flow.click(R.id.btn_personal);
        flow.clickText("設定");
        flow.clickText("語言設定");
        // Only the current language's row shows its selected mark.
        assertEquals(View.VISIBLE, ((View) flow.host.find("繁體中文").getParent()).findViewById(R.id.img_selected).getVisibility());
        assertEquals(View.INVISIBLE, ((View) flow.host.find("English").getParent()).findViewById(R.id.img_selected).getVisibility());
        // a row the list recycles shows its own language and mark
        ListAdapter rows = ((ListView) flow.host.find("English").getParent().getParent()).getAdapter();
        // Gets row 1 while passing row 0's view to be reused, so a row that is not rebound would
        // still show row 0's language and mark.
        View recycled = rows.getView(1, rows.getView(0, null, null), null);
        assertEquals("English", ((TextView) recycled.findViewById(R.id.text_name)).getText().toString());
        assertEquals(View.INVISIBLE, recycled.findViewById(R.id.img_selected).getVisibility());
        flow.clickText("English");
        // Picking a language logs in again, so the flow follows the screens until the home shows.
        flow.toHome();
        TaxiApp app = (TaxiApp) flow.host.app;
        // English is stored as 1 under language_setting.
        assertEquals(1, app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getInt("language_setting", -1));
        assertEquals("en", app.getLocaleStr());
        flow.click(R.id.btn_personal);
        flow.clickText("設定");
        flow.clickText("個人資料");
        // The member screen shows the text from the server's English file instead of the built-in
        // one.
        assertTrue(flow.texts(), flow.texts().contains("Verify now"));
        flow.back();

        flow.clickText("語言設定");
        assertEquals(View.VISIBLE, ((View) flow.host.find("English").getParent()).findViewById(R.id.img_selected).getVisibility());
        flow.clickText("繁體中文");
        flow.toHome();
        // Choosing 繁體中文 switches the locale back to zh-TW after a new login.
        assertEquals("zh-TW", app.getLocaleStr());
        flow.click(R.id.btn_personal);
        flow.clickText("設定");
        flow.clickText("個人資料");
        // The built-in text returns and the English one is gone.
        assertTrue(flow.texts(), flow.texts().contains("立即驗證") && !flow.texts().contains("Verify now"));
    }

    /**
     * Favourites: the stand-in's home address is imported and listed; a place picked from the
     * recent rides is saved under a name and listed; deleting it removes it here and on the stand-in.
     */
    @Test
    public void favourites() throws Exception {
        flow = MenuFlow.home("王小明");
        flow.pastRide();
        Member member = flow.host.server.state.members.get(MenuFlow.PHONE);
        // The home favourite is added on the server before the screen opens, so the list must
        // import it.
        member.favorites.add(new JSONObject().put("type", "home").put("name", "住家")
                .put("addr", "台北市信義區松高路1號").put("lat", "25.0390").put("lng", "121.5670"));
        flow.click(R.id.btn_personal);
        flow.clickText("常用地點");
        assertTrue(flow.top() instanceof FavoritePlace);
        // Gives the favourites request time to return before the list is checked.
        flow.host.run(1500);
        assertTrue(flow.texts(), flow.texts().contains("住家") && flow.texts().contains("台北市信義區松高路1號"));

        flow.clickText("新增");
        assertTrue(flow.top() instanceof FavoriteNew);
        flow.click(R.id.btn_history);
        flow.clickText("台北101");
        // Picking the past ride's end place finishes the history screen, and settle() returns to
        // the new-favourite screen.
        flow.settle();
        assertTrue(flow.texts(), flow.top() instanceof FavoriteNew && flow.texts().contains("台北101"));
        flow.clickText("完成");
        assertTrue(flow.top() instanceof FavoriteNewConfirm);
        flow.type(R.id.edit_name, "健身房");
        flow.clickText("完成");
        flow.settle();
        assertTrue(flow.top() instanceof FavoritePlace);
        assertTrue(flow.texts(), flow.texts().contains("住家") && flow.texts().contains("健身房"));
        // The saved name must reach the server, not only the local list.
        assertTrue(member.favorites.toString(), member.favorites.toString().contains("健身房"));

        flow.clickText("健身房");
        assertTrue(flow.top() instanceof FavoriteDetail);
        flow.clickText("刪除");
        flow.clickText("確定");
        // The detail screen finishes after deleting, and settle() returns to the list, which then
        // reloads.
        flow.settle();
        flow.host.run(1000);
        assertTrue(flow.texts(), flow.texts().contains("住家") && !flow.texts().contains("健身房"));
        // Only the imported home entry is left on the server.
        assertEquals(1, member.favorites.size());
        assertEquals("住家", member.favorites.get(0).getString("name"));
    }

    /**
     * Ride history: the past ride is listed; its detail shows fare, driver, the driver's score
     * and the call time from the stand-in; trip help files a complaint and a lost-item report,
     * calls the driver about the lost item, and lists both records.
     */
    @Test
    public void historyAndTripHelp() throws Exception {
        flow = MenuFlow.home("王小明");
        String workId = flow.pastRide();
        flow.click(R.id.btn_personal);
        flow.clickText("乘車紀錄");
        // The fare of 250 comes from the History row pastRide inserted.
        assertTrue(flow.texts(), flow.texts().contains("台北車站") && flow.texts().contains("$250"));
        flow.clickText("台北車站");
        assertTrue(flow.top() instanceof MenuTravelDetail);
        String detail = flow.texts();
        assertTrue(detail, detail.contains("$250") && detail.contains("現金") && detail.contains("KAA-1234"));
        // The driver's score of 4.87 contains "4.8", so this holds whether the screen shows the
        // full score or a shortened one.
        assertTrue(detail, detail.contains("台北101") && detail.contains("4.8") && detail.contains("叫車"));

        flow.click(R.id.btn_travel_help);
        assertTrue(flow.top() instanceof TravelHelpActivity);
        flow.clickText("投訴司機");
        flow.type(R.id.edit_advice, "司機繞路");
        flow.clickText("司機服務");
        flow.clickText("電話回覆");
        // The complaint picks a category and asks for a reply by phone before it is sent.
        flow.click(R.id.btn_complete);
        flow.host.run(1000);
        assertTrue(flow.texts(), flow.texts().contains("您的意見已送出"));
        JSONObject complaint = flow.host.server.state.complaints.get(0);
        assertEquals("comment2", complaint.getString("api"));
        assertEquals(workId, complaint.getString("work_id"));
        assertEquals("司機繞路", complaint.getString("comment"));
        // The complaint goes through the comment2 API with the ride's work id and a rate of 1.
        assertEquals(1, complaint.getInt("rate"));
        flow.clickText("確定");

        flow.clickText("聯絡客服尋找失物");
        flow.type(R.id.edit_advice, "後座遺失黑色雨傘");
        flow.clickText("不需回覆");
        flow.click(R.id.btn_complete);
        flow.host.run(1000);
        assertTrue(flow.texts(), flow.texts().contains("您的意見已送出"));
        JSONObject lost = flow.host.server.state.complaints.get(1);
        assertEquals("newComplaint", lost.getString("api"));
        // The lost-item report goes through newComplaint with type_id 65 and no reply requested.
        assertEquals("65", lost.getString("type_id"));
        assertEquals("後座遺失黑色雨傘", lost.getString("comment"));
        flow.clickText("確定");

        flow.clickText("聯絡司機尋找失物");
        // The call intent is not for this app, so MenuFlow collects it in external instead of
        // opening it.
        Intent call = flow.external.get(flow.external.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Dials the driver's phone set on the ride in pastRide.
        assertEquals("tel:0933111222", call.getDataString());

        flow.clickText("查看紀錄");
        String records = flow.texts();
        // Both records are listed, each with its own category label.
        assertTrue(records, records.contains("司機繞路") && records.contains("評價"));
        assertTrue(records, records.contains("後座遺失黑色雨傘") && records.contains("尋找失物"));
    }

    /**
     * The help centre lists the login's side bar; its trip item lists the rides and opens the
     * trip's help page. A pushed message lights the menu's dot, is read in the inbox, and its
     * button opens the page it names.
     */
    @Test
    public void helpCentreAndNotifications() throws Exception {
        flow = MenuFlow.home("王小明");
        String workId = flow.pastRide();
        Bundle push = new Bundle();
        push.putString("pushSn", "P1001");
        push.putString("title", "驗證信箱送優惠");
        push.putString("msg", "完成電子信箱驗證即送乘車優惠券。");
        push.putString("page", "setemail");
        // Delivers the push straight to the messaging service, as if it came from Firebase; its
        // page value names the screen the message's button opens.
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage(push));
        // Lets the service store the message before the menu is opened.
        flow.host.run(500);

        flow.click(R.id.btn_personal);
        flow.clickText("幫助中心");
        assertTrue(flow.top() instanceof MenuHelp);
        String help = flow.texts();
        // The help centre's items come from the login's side bar settings.
        assertTrue(help, help.contains("行程問題") && help.contains("客服電話") && help.contains("設定電子郵件"));
        flow.clickText("行程問題");
        assertTrue(flow.top() instanceof MenuHelpTravelDetail);
        flow.clickText("台北車站");
        Intent page = flow.external.get(flow.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The query is stripped to compare the base address, then each parameter is checked on its
        // own.
        assertEquals("https://help.example/trip", page.getData().buildUpon().clearQuery().build().toString());
        assertEquals("12", page.getData().getQueryParameter("CsId"));
        // The help page gets the past ride's work id and the member's phone.
        assertEquals(workId, page.getData().getQueryParameter("WorkorderId"));
        assertEquals(MenuFlow.PHONE, page.getData().getQueryParameter("Phone"));
        flow.back();
        // Two backs leave the trip list and the help centre, returning to the menu.
        flow.back();

        // The unread push lights the menu's new-message dot.
        assertEquals(View.VISIBLE, flow.top().findViewById(R.id.img_menu_new_status_dot).getVisibility());
        flow.clickText("通知");
        assertTrue(flow.top() instanceof TmpNotificationActivity);
        assertTrue(flow.texts(), flow.texts().contains("驗證信箱送優惠"));
        flow.clickText("驗證信箱送優惠");
        assertTrue(flow.texts(), flow.texts().contains("完成電子信箱驗證即送乘車優惠券。") && flow.texts().contains("前往"));
        // The message's button opens the member screen named by its page value.
        flow.clickText("前往");
        assertTrue(flow.top() instanceof MenuMember);
        flow.back();
        flow.back();
        assertTrue(flow.top() instanceof MenuMainPage);
        // Once the message is read, the menu's dot is gone when the menu shows again.
        assertEquals(View.GONE, flow.top().findViewById(R.id.img_menu_new_status_dot).getVisibility());
    }
}
