/*
 * Robolectric tests of what the app prompts or opens. They cover the home's update and terms
 * dialogs, a benefit ad in the other menu, the debug screen behind a triple tap on the register
 * screen, and ActivityLaunch opening a given URI. The fake server's state is set before the member
 * is stored and PickTeam started, so the home sees it when it loads. follow(n) walks the chain of
 * activities PickTeam opens. click() taps a text in whichever shown dialog holds it.
 */
package com.obtetec.gettaxi.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.ActivityDebug;
import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.menu.MenuOther;
import com.obtetec.gettaxi.callcar.GmapMainActivity;
import com.obtetec.gettaxi.login.ActivityLaunch;
import com.obtetec.gettaxi.login.ActivityRegister;
import com.obtetec.gettaxi.login.PickTeam;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A benefit ad of the other menu, the update and terms prompts of the home, the debug screen, the URI trampoline. */
@RunWith(AppRunner.class)
public class PromptsTest {
    private static final String PHONE = "0912345678";
    /**
     * Built in the constructor; JUnit makes a new instance per test, so every test gets its own
     * host.
     */
    private final AppHost host;

    public PromptsTest() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void homeAsksToUpdateAndToAgreeToTheTerms() throws Exception {
        // The server is set to ask this app version to update, with an alert whose one button
        // targets the store page.
        host.server.state.updateBelow = 100000;
        host.server.state.updateAlert = new JSONObject("{'content':'新版本 4.90 已推出','alertButtonList':"
                + "[{'text':'立即更新','target':'https://store.example/app'}]}");
        // The login config flag "1" makes the home show the terms to agree to.
        host.server.state.loginConfig.put("show_agree_term", "1");
        host.member(PHONE, "王小明");
        host.start(PickTeam.class, null);
        // Five steps from PickTeam reach the map home, and the 1500 ms let its dialogs appear.
        host.follow(5);
        host.run(1500);
        assertEquals(GmapMainActivity.class, host.activity.getClass());
        // the backend holds no title-bar picture: the bars keep their own look
        assertEquals(0, ((TaxiApp) host.app).getAdSettings().getTitleBarBackground().length);

        click("立即更新");
        // The update button starts an intent whose data is the button's target.
        assertEquals("https://store.example/app", shadowOf(host.app).getNextStartedActivity().getDataString());
        click("我同意");
        host.run(600);
        // Agreeing sends the member's phone to the server, which records it in termReads.
        assertEquals("[" + PHONE + "]", host.server.state.termReads.toString());
    }

    @Test
    public void benefitAdOfTheOtherMenuOpensItsLinkInTheBrowser() throws Exception {
        // A benefit ad with actionType 4 and an actionTarget link; the test expects a tap to open
        // that link.
        host.server.state.content.getJSONArray("ads").put(new JSONObject().put("type", "benefit").put("name", "新會員禮")
                .put("url", host.server.url() + "/ads/new.png").put("actionType", 4).put("actionTarget", "https://promo.example/new"));
        host.member(PHONE, "王小明");
        host.start(PickTeam.class, null);
        host.follow(5);
        // Clears the intents the home started on its own, so the next read is the ad's.
        while (shadowOf(host.app).getNextStartedActivity() != null) {
            // the home's own requests
        }
        // Opens the other menu from the current activity, with both optional arguments null.
        Page.PAGE_OTHER.goTo((BaseActivity) host.activity, null, null);
        host.follow(1);
        host.run(1500);
        assertEquals(MenuOther.class, host.activity.getClass());

        RecyclerView ads = host.activity.findViewById(R.id.list_ad);
        // Exactly one ad is listed: the benefit ad seeded above.
        assertEquals(1, ads.getAdapter().getItemCount());
        AppHost.tap(ads.getChildAt(0));
        assertEquals("https://promo.example/new", shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void tripleTapOnTheRegisterScreenShowsTheStoredIdsAndLongPressCopiesOne() throws Exception {
        // With no member stored, three steps from PickTeam end on the register screen.
        host.start(PickTeam.class, null);
        host.follow(3);
        assertEquals(ActivityRegister.class, host.activity.getClass());
        View debug = host.activity.findViewById(R.id.btn_debug);
        // Three taps on the debug button; run(100) then lets the debug screen's start happen
        // before follow.
        for (int i = 0; i < 3; i++) {
            AppHost.tap(debug);
        }
        host.run(100);
        host.follow(1);
        assertEquals(ActivityDebug.class, host.activity.getClass());

        // The uuid kept in the "PickTeam" preferences under new_uuid is what the debug screen must
        // show.
        String uuid = host.app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("new_uuid", "");
        TextView text = host.activity.findViewById(R.id.text_uuid);
        assertEquals(uuid, text.getText().toString());
        // A long press on the uuid copies it to the clipboard and confirms with a toast.
        text.performLongClick();
        assertEquals(uuid, ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已複製 UUID", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchOpensTheGivenUriAndNothingWithoutOne() throws Exception {
        // ActivityLaunch turns its "uri" extra into an ACTION_VIEW intent with that URI as data.
        host.start(ActivityLaunch.class, new Intent(host.app, ActivityLaunch.class).putExtra("uri", "https://news.example/a?b=1"));
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example/a?b=1", view.getDataString());

        // Without the extra, no activity is started.
        host.start(ActivityLaunch.class, new Intent(host.app, ActivityLaunch.class));
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    /** Clicks the view showing text in any dialog that shows. */
    private void click(String text) {
        // Checks every dialog shown so far, skipping any that no longer shows, and taps the first
        // view with the text; if none holds it, fails listing the texts on screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.isShowing() ? AppHost.find(dialog.getWindow().getDecorView(), text) : null;
            if (view != null) {
                AppHost.tap(view);
                return;
            }
        }
        throw new AssertionError("no dialog shows \"" + text + "\": " + host.texts());
    }
}
