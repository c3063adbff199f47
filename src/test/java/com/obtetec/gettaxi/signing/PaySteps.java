package com.obtetec.gettaxi.signing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.login.PickTeam;

import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.shadows.ShadowDialog;

/**
 * The signing area's test helper: a member logged in on a phone in Taipei, the way from the home's
 * pay button to the mPay hub, the screens the app opened (as a stack) and the way back from one.
 */
final class PaySteps {
    static final String PHONE = "0912345678";
    final AppHost host;
    private final Deque<Activity> stack = new ArrayDeque<>();

    PaySteps() throws Exception {
        host = new AppHost();
        host.server.state.seedMember(PHONE, "1234", "王小明");
        host.storeLogin(PHONE, "1234");
        LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(25.0478);
        location.setLongitude(121.5170);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Starts the app, follows it to the home and presses its pay button: the mPay hub. */
    Activity payHub() throws Exception {
        host.start(PickTeam.class, null);
        for (int i = 0; i < 3; i++) {
            open();
        }
        host.run(1500);
        return click(R.id.btn_pay);
    }

    /** Clicks the view of the screen on top and opens the screen the app asks for, if any. */
    Activity click(int id) throws Exception {
        host.activity.findViewById(id).performClick();
        host.run(300);
        return open();
    }

    /** Opens the next screen the app asked for. */
    Activity open() throws Exception {
        Activity before = host.activity;
        host.follow(1);
        if (host.activity != before) {
            stack.push(host.activity);
        }
        return host.activity;
    }

    /** The screen on top has finished: its result goes to the screen under it, which shows again. */
    Activity back() throws Exception {
        Activity done = stack.pop();
        Activity under = stack.peek();
        shadowOf(under).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        host.activity = under;
        host.run(1000);
        return under;
    }

    /** In a list of the screen on top, clicks the row showing text. */
    void clickRow(int listId, String text) throws Exception {
        ListView list = host.activity.findViewById(listId);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, text) != null) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                host.run(300);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in: " + host.texts());
    }

    /** The texts the row at position of a list of the screen on top shows (rows below the fold too). */
    String rowTexts(int listId, int position) {
        ListView list = host.activity.findViewById(listId);
        StringBuilder sb = new StringBuilder();
        texts(list.getAdapter().getView(position, null, list), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Clicks the view showing text in the dialog on top. */
    void clickInDialog(String text) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = find(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in the dialog: " + host.texts());
        }
        view.performClick();
        host.run(500);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
