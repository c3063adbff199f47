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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetec.gettaxi.server.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's host for tests and the start command: the backend stand-in on loopback (the app is
 * pointed at it through the gettaxi.server setting), the main looper, and the activities the app
 * starts, created one after the other as Android would.
 */
public final class AppHost {
    public final BackendServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    public Activity activity;

    public AppHost() throws Exception {
        // frames come every 16 ms of the looper's clock, as on a device
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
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

    /** Runs the main looper for about ms milliseconds while the app's background tasks answer. */
    public void run(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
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
