package com.obtetec.gettaxi.menu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.callcar.GmapMainActivity;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.login.PickTeam;
import com.obtetec.gettaxi.server.State.Ride;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A member on the home screen, and the screens opened from there kept as a back stack: the screen
 * below pauses while another is on top, and gets the result of the one that closes, as on Android.
 */
final class MenuFlow {
    static final String PHONE = "0912345678";

    final AppHost host;
    private final Deque<Object[]> stack = new ArrayDeque<>();
    /** Intents the app sent to other apps (browser, dialer ...), in order. */
    final List<Intent> external = new ArrayList<>();

    private MenuFlow(AppHost host) {
        this.host = host;
    }

    /** The stand-in knows the member, the app has its login stored: starts on the home screen. */
    static MenuFlow home(String name) throws Exception {
        AppHost host = new AppHost();
        host.member(PHONE, name);
        MenuFlow flow = new MenuFlow(host);
        flow.open(new Intent(host.app, PickTeam.class));
        return flow.toHome();
    }

    /** Follows the screens the app opens (login ...) until the home shows. */
    MenuFlow toHome() throws Exception {
        for (int i = 0; i < 20 && !(top() instanceof GmapMainActivity); i++) {
            host.run(500);
            follow();
        }
        return this;
    }

    /**
     * A ride the member just took, D0451 driving, from 台北車站 to 台北101: kept by the app
     * as it keeps a ride after it (HistoryDb row of the dispatch, its places as the geocoder gave
     * them, completed by the work's detail), and known to the stand-in as a closed ride. Returns its
     * work id.
     */
    String pastRide() throws Exception {
        Ride ride;
        synchronized (host.server.state) {
            ride = host.server.state.addRide(PHONE, 6);
            ride.closed = true;
            ride.car = new JSONObject().put("mid", "D0451").put("carid", "KAA-1234").put("carno5", "12345")
                    .put("score", "4.87").put("phone", "0933111222");
        }
        ArrayList<Address> points = new ArrayList<>();
        points.add(new Address("台北車站", "台北市中正區北平西路3號", new LatLng(25.0478, 121.5170), "台北車站", "100", "台北市", "中正區", "北平西路"));
        points.add(new Address("台北101", "台北市信義區信義路五段7號", new LatLng(25.0340, 121.5645), "台北101", "110", "台北市", "信義區", "信義路五段"));
        HistoryDb db = new HistoryDb(host.app);
        db.open();
        db.insert(new History(ride.workId, points, "", "", 250, host.app.getString(R.string.cash), PHONE, 0, 0, 0));
        Work work = new Work(ride.workId);
        work.getDispatchState().setPoint(points);
        work.getCarInfo().setFromDetailCar(new JSONObject().put("mid", "D0451").put("carid", "KAA-1234").put("carno5", "12345"));
        db.update(work);
        db.close();
        return ride.workId;
    }

    Activity top() {
        return (Activity) stack.peek()[2];
    }

    /** Clicks the view of the top screen and opens the screen that click asked for, if any. */
    Activity click(int id) throws Exception {
        return click(top().findViewById(id));
    }

    Activity click(View view) throws Exception {
        AppHost.tap(view);
        host.run(400);
        return follow();
    }

    /** The row of the top screen (or its dialog) showing text, clicked. */
    Activity clickText(String text) throws Exception {
        return clickView(host.find(text));
    }

    /** The view showing text within root (or its clickable parent), clicked. */
    Activity clickText(View root, String text) throws Exception {
        View row = AppHost.find(root, text);
        if (row == null) throw new AssertionError("no \"" + text + "\" in: " + texts());
        return clickView(row);
    }

    private Activity clickView(View view) throws Exception {
        for (View row = view; !row.isClickable() && !row.hasOnClickListeners() && row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AppHost.tapRow(view);
                host.run(400);
                return follow();
            }
        }
        return click(view);
    }

    /** Opens the screen the app asked for, if any (intents for other apps go to external); returns the top screen. */
    Activity follow() throws Exception {
        Intent next;
        while ((next = shadowOf(host.app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(host.app.getPackageName())) {
                return open(next);
            }
            external.add(next);
        }
        return top();
    }

    Activity open(Intent intent) throws Exception {
        Object[] below = stack.peek();
        if (below != null) ((ActivityController<?>) below[0]).pause().stop();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        stack.push(new Object[]{controller, intent, controller.get()});
        host.activity = controller.get();
        host.run(600);
        return follow();
    }

    /** Closes the top screen (finishing it if it did not finish itself) and returns to the one below. */
    Activity back() throws Exception {
        Object[] closing = stack.pop();
        Activity activity = (Activity) closing[2];
        if (!activity.isFinishing()) activity.finish();
        ((ActivityController<?>) closing[0]).pause().stop().destroy();
        while (stack.size() > 1 && top().isFinishing()) ((ActivityController<?>) stack.pop()[0]).destroy();
        Object[] below = stack.peek();
        Activity shown = (Activity) below[2];
        ((ActivityController<?>) below[0]).restart();
        shadowOf(shown).receiveResult((Intent) closing[1], shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        ((ActivityController<?>) below[0]).resume();
        host.activity = shown;
        host.run(600);
        return follow();
    }

    /** Goes back while the top screen has finished itself. */
    Activity settle() throws Exception {
        while (stack.size() > 1 && top().isFinishing()) back();
        return top();
    }

    /** Types text into the EditText id of the top screen. */
    void type(int id, String text) throws Exception {
        ((TextView) top().findViewById(id)).setText(text);
        host.run(200);
    }

    String texts() {
        return host.texts();
    }
}
