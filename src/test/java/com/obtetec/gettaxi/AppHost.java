package com.obtetec.gettaxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtetec.gettaxi.login.PickTeam;
import com.obtetec.gettaxi.server.BackendServer;
import com.obtetec.gettaxi.server.State;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's host for tests and the start command: the backend stand-in on loopback (the app is
 * pointed at it through the gettaxi.server setting), the main looper, and the activities the app
 * starts, created one after the other as Android would.
 */
public final class AppHost {
    public final BackendServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    public Activity activity;
    /** The screens opened by open(), newest first. */
    private final Deque<Activity> stack = new ArrayDeque<>();

    public AppHost() throws Exception {
        // frames come every 16 ms of the looper's clock, as on a device
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // the main thread's animation clock outlives a test while the looper's clock starts over: an old,
        // later stamp would hold this test's scrolls still until the clock passes it
        ReflectionHelpers.<ThreadLocal<?>>getStaticField(AnimationUtils.class, "sAnimationState").remove();
        // the app starts in a new process: no ride form (its places, the home's destination) of an earlier test's app
        DispatchActivity.dispatchInfo = null;
        server = BackendServer.start(0);
        System.setProperty("gettaxi.server", server.url());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
    }

    /** Stops the stand-in; the setting stays, so a late request of the app fails on loopback. */
    public void stop() {
        server.stop();
    }

    /** Stores the phone and password a member registered with, as the app keeps them after registering. */
    public void storeLogin(String phone, String password) {
        app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit().putString("phone", phone).putString("password", password).commit();
    }

    /** A registered member (password 1234) whose login the phone keeps. */
    public State.Member member(String phone, String name) {
        State.Member member = server.state.seedMember(phone, "1234", name);
        storeLogin(phone, "1234");
        return member;
    }

    /** The phone stands at lat, lng with GPS on. */
    public void standAt(double lat, double lng) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Starts the app from PickTeam and follows it to the home screen. */
    public Activity home() throws Exception {
        start(PickTeam.class, null);
        for (int i = 0; i < 5; i++) {
            open();
        }
        run(1500);
        return activity;
    }

    /** Opens the next screen the app asked for, keeping it on the stack of opened screens. */
    public Activity open() throws Exception {
        Activity before = activity;
        follow(1);
        if (activity != before) {
            stack.push(activity);
        }
        return activity;
    }

    /** The screen on top has finished: its result goes to the screen under it, which shows again. */
    public Activity back() throws Exception {
        Activity done = stack.pop();
        Activity under = stack.peek();
        shadowOf(under).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        activity = under;
        run(1000);
        return under;
    }

    /** Runs the main looper for about ms milliseconds while the app's background tasks answer. */
    public void run(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the screen (or its dialog) shows text, for at most ms milliseconds. */
    public void runUntil(String text, int ms) throws InterruptedException {
        for (int t = 0; t < ms && !texts().contains(text); t += 200) {
            run(200);
        }
    }

    public <T extends Activity> T start(Class<T> screen, Intent intent) throws InterruptedException {
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        activity = started;
        run(600);
        return started;
    }

    /** The next screen the app asked for, or null when it asked for none (other intents are skipped). */
    public Intent nextScreen() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                return next;
            }
        }
        return null;
    }

    /** Follows the screens the app starts, up to hops times, and returns the last one. */
    public Activity follow(int hops) throws Exception {
        for (int i = 0; i < hops; i++) {
            Intent next = nextScreen();
            if (next == null) {
                break;
            }
            start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        return activity;
    }

    /** The visible texts of the screen, and of the dialog on top of it if one shows. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        texts(activity.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("[dialog] ");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString().trim();
    }

    /** The visible texts within root. */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** The visible view showing text: in the dialog on top if one shows and has it, else on the screen. */
    public View find(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        if (found == null) {
            found = find(activity.getWindow().getDecorView(), text);
        }
        if (found == null) {
            throw new AssertionError("no \"" + text + "\" in: " + texts());
        }
        return found;
    }

    /** The first visible view within root showing text, or null. */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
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

    /** Taps the view showing text (see find): the nearest clickable view holding it clicks; then a second to answer. */
    public void click(String text) throws InterruptedException {
        tap(find(text));
        run(1000);
    }

    /** Taps view as a finger would (see reach): the nearest clickable view holding it clicks. */
    public static void tap(View view) {
        reach(view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Brings view to the finger: a shown view with a width and a height on the screen, scrolled to where it must
     * be, enabled with all its parents, and drawn topmost at its centre (no other view over it); else the test
     * fails, as a user could not tap it.
     */
    public static void reach(View view) {
        // a frame passes and is drawn, as on a device: what the screen was asked to show is laid out, and
        // scrolls under way (a pager's page turn) land
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        View root = view.getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View top = drawnAt(root, view, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
        String why = null;
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0 || !view.getGlobalVisibleRect(new Rect())) {
            why = view.getWidth() + "x" + view.getHeight();
        } else if (top == null || !within(top, view)) {
            why = "covered by " + name(top);
        }
        for (View v = view; why == null && v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (!v.isEnabled()) {
                why = "disabled (" + name(v) + ")";
            }
        }
        if (why != null) {
            throw new AssertionError("a finger can't reach " + name(view) + ", " + why + " in " + view.getContext());
        }
    }

    /** The view drawn topmost at x, y of the window within v (view counts as drawn), or null. */
    private static View drawnAt(View v, View view, int x, int y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        if (v.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + v.getWidth() || y >= at[1] + v.getHeight()) {
            return null;
        }
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            View hit = drawnAt(((ViewGroup) v).getChildAt(i), view, x, y);
            if (hit != null) {
                return hit;
            }
        }
        // a group draws nothing of its own unless it has a background; a clickable one takes the finger
        return v == view || !(v instanceof ViewGroup) || v.getBackground() != null || v.isClickable() ? v : null;
    }

    /** Whether v is view or stands within it. */
    private static boolean within(View v, View view) {
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == view) {
                return true;
            }
        }
        return false;
    }

    private static String name(View v) {
        return v == null ? "nothing" : v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.toString();
    }

    /** A finger lays on view's top edge, drags it up by dy pixels (a bottom sheet, to open it) and lifts. */
    public static void dragUp(View view, int dy) {
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, at[1] + 1 - dy * i / 10f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps a row shown in its list (an AdapterView), or view within the row, as a finger would: the list clicks the row. */
    public static void tapRow(View view) {
        reach(view);
        View row = view;
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** In a list of the screen (which a finger must reach), clicks the row showing text (rows below the fold too). */
    public void clickRow(int listId, String text) throws InterruptedException {
        ListView list = activity.findViewById(listId);
        reach(list);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, text) != null) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                run(300);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in: " + texts());
    }

    /** Draws the screen into a PNG file (the picture needs Robolectric's NATIVE graphics mode). */
    public void savePicture(File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
