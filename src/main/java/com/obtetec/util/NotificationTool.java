package com.obtetec.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.NotificationRecorder;
import com.obtetec.gettaxi.bean.PushRecBean;
import com.obtetec.gettaxi.login.PickTeam;
import com.obtetec.gettaxi.pay.PayDB;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Push notifications: the app's notification channel, showing a received FCM data message (and
 * keeping it in the notification inbox), and reporting its receipt to the server.
 */
public class NotificationTool {
    public static final String CHANNEL_ID = "default";
    private static final ExecutorService RECORD_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Creates the app's notification channel, named after the app (Android O and later).
     */
    public static void setNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Reports the push with this serial number (pushSn) to the server with the given status,
     * e.g. NotificationRecorder.ACTION_RECEIVE.
     */
    public static void notificationRecord(TaxiApp app, String pushSn, String action) {
        new NotificationRecorder(app, null).executeOnExecutor(RECORD_EXECUTOR, pushSn, action);
    }

    /**
     * Stores the message in the inbox (PUSHRec) and shows it with its "title" and "msg". Tapping
     * it opens PickTeam with every data entry as a string extra (page, para, title, pushId ...),
     * which PickTeam turns into the target page.
     */
    public static void showNotification(Context context, Map<String, String> data) {
        String id = data.get("pushSn");
        String title = data.get("title");
        String msg = data.get("msg");

        PayDB payDB = new PayDB(context);
        payDB.open();
        payDB.insertPushRec(new PushRecBean(id, title, msg, data.get("k1name"), data.get("k1url"),
                data.get("k2name"), data.get("k2url"), data.get("k3name"), data.get("k3url"),
                UiHelper.getNowDate2(), data.get("page"), data.get("para"), data.get("amt"), null));
        payDB.close();

        setNotificationChannel(context);
        Intent intent = new Intent(context, PickTeam.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        int requestCode = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        context.getSystemService(NotificationManager.class).notify(requestCode, builder.build());
    }
}
