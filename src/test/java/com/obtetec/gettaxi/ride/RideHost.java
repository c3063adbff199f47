package com.obtetec.gettaxi.ride;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.MemberProfile;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.database.WorkDb;
import com.obtetec.gettaxi.login.PickTeam;
import com.obtetec.gettaxi.server.State;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A registered member with a ride on the stand-in (car ABC-1234 assigned, Taipei Main Station to
 * Taipei 101), known to this phone as the app keeps a ride it has synced; the app is started from
 * PickTeam and its screens are followed as Android stacks them.
 */
final class RideHost {
    static final String PHONE = "0912345678";
    static final String FLEET_PHONE = "0223456789";

    final AppHost host;
    final State.Ride ride;
    /** Intents for other apps (dialer, share sheet ...) the app started, in order. */
    final List<Intent> outside = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();

    RideHost(int state) throws Exception {
        this(state, PHONE);
    }

    /** The ride is PHONE's; this phone is logged in as user (the ride is on it only when user is PHONE). */
    RideHost(int state, String user) throws Exception {
        host = new AppHost();
        // the host is a phone: its media player plays every sound as one second of silence, and
        // it has telephony (Robolectric lists none; TaxiApp read the feature when it started)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ((TaxiApp) host.app).telephonyFeature = true;
        host.server.state.seedMember(PHONE, "1234", "王小明");
        ride = host.server.state.addRide(PHONE, state);
        ride.car = new JSONObject().put("mid", "D001").put("carid", "ABC-1234").put("carno5", "12345")
                .put("drvDisplay", "plate").put("applicant", "陳大文").put("car_brand", "Toyota")
                .put("car_color", "白").put("carx", 121.520).put("cary", 25.050);
        ride.findTime = System.currentTimeMillis();
        ride.points.put(new JSONObject().put("display", "台北車站").put("addr", "台北市中正區北平西路3號")
                .put("gpsx", 121.517).put("gpsy", 25.047));
        ride.points.put(new JSONObject().put("display", "台北101").put("addr", "台北市信義區信義路五段7號")
                .put("gpsx", 121.564).put("gpsy", 25.033));
        ride.detail.put("dispatch", new JSONObject().put("condition_phone", FLEET_PHONE));
        if (!user.equals(PHONE)) {
            host.member(user, "李小華");
            // the app reads the stored login when it starts (TaxiApp.onCreate), before any screen
            ((TaxiApp) host.app).setMemberProfile(new MemberProfile(host.app.getResources()));
            return;
        }
        host.storeLogin(PHONE, "1234");
        // the phone knows the ride and its car as GetWorkIdList and GetWorkIdDetail keep them
        Work work = new Work(ride.workId);
        work.getDispatchState().setState(state);
        work.getCarInfo().setFromDetailCar(ride.car);
        WorkDb works = new WorkDb(host.app);
        works.open();
        works.insert(work);
        works.close();
        HistoryDb history = new HistoryDb(host.app);
        history.open();
        history.insert(new History(ride.workId));
        history.update(work);
        history.close();
    }

    /** Starts the app and follows the screens it opens until one of type screen shows. */
    <T extends Activity> T startUntil(Class<T> screen) throws Exception {
        return startUntil(screen, null);
    }

    /** The same, the app opened by a link (a deep link's data), or by its icon when link is null. */
    <T extends Activity> T startUntil(Class<T> screen, Uri link) throws Exception {
        open(new Intent(link == null ? null : Intent.ACTION_VIEW, link, host.app, PickTeam.class));
        return until(screen);
    }

    /**
     * Follows the app for at most 30 s of its time until a screen of type screen is on top: opens
     * what it starts, goes back to the screen below one that finished (handing on its result).
     */
    <T extends Activity> T until(Class<T> screen) throws Exception {
        for (int t = 0; t < 30000 && !screen.isInstance(host.activity); t += 500) {
            if (!step()) host.run(500);
        }
        if (!screen.isInstance(host.activity)) throw new AssertionError("stopped at " + host.activity + ": " + host.texts() + "\nrequests: " + host.server.state.log);
        return screen.cast(host.activity);
    }

    /**
     * Opens the screens the app asked for, stacked in the order asked (Robolectric hands them
     * newest first), or goes back from a finished one; false when neither.
     */
    boolean step() throws Exception {
        List<Intent> next = new ArrayList<>();
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(host.app.getPackageName())) {
                next.add(0, i);
            } else {
                outside.add(i);
            }
        }
        for (Intent i : next) {
            open(i);
        }
        if (!next.isEmpty()) return true;
        if (host.activity != null && host.activity.isFinishing()) {
            back();
            return true;
        }
        return false;
    }

    /** Android's way: the screen shown pauses, the new one is created and resumed, the old one stops. */
    private void open(Intent intent) throws Exception {
        ActivityController<? extends Activity> old = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (old != null) old.pause();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> next = Robolectric.buildActivity(screen, intent).setup();
        stack.add(next);
        started.add(intent);
        host.activity = next.get();
        if (old != null) old.stop();
        host.run(600);
    }

    /** The finished screen goes; the one below (skipping finished ones) gets its result and resumes. */
    private void back() throws Exception {
        ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
        Intent request = started.remove(started.size() - 1);
        int code = shadowOf(gone.get()).getResultCode();
        Intent data = shadowOf(gone.get()).getResultIntent();
        gone.pause().stop().destroy();
        while (!stack.isEmpty() && stack.get(stack.size() - 1).get().isFinishing()) {
            stack.remove(stack.size() - 1).destroy();
            started.remove(started.size() - 1);
        }
        if (stack.isEmpty()) {
            host.activity = null;
            return;
        }
        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
        try {
            shadowOf(below.get()).receiveResult(request, code, data);
        } catch (RuntimeException notForResult) {
            // started without asking for a result
        }
        below.restart().resume();
        host.activity = below.get();
        host.run(600);
    }

    /** The user leaves the app for a moment and comes back to the screen on top. */
    void leaveAndReturn() throws Exception {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause().stop();
        host.run(1000);
        top.restart().resume();
        host.run(600);
    }

    /** Taps a view of the screen on top. */
    void click(int id) throws Exception {
        AppHost.tap(host.activity.findViewById(id));
        host.run(600);
    }
}
