/*
 * Handles Firebase Cloud Messaging callbacks: a new token is stored on the TaxiApp application
 * object, each incoming message's data map is recorded as received under its pushSn and then shown
 * as a notification, and send errors go to CrashUtil.
 */
package com.obtetec.gettaxi;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.NotificationTool;

import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {
	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		((TaxiApp) getApplicationContext()).setFcmToken(s);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		Map<String, String> data = remoteMessage.getData();
		Log.e("FCM", "onMessageReceived: " + data);
		// Receipt is recorded before display; a message with no pushSn entry passes null as the
		// serial.
		NotificationTool.notificationRecord(((TaxiApp) getApplicationContext()), data.get("pushSn"), "receive");
		NotificationTool.showNotification(this, data);
	}

	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
	}

	@Override
	public void onMessageSent(String s) {
		super.onMessageSent(s);
	}

	@Override
	public void onSendError(String s, Exception e) {
		super.onSendError(s, e);
		CrashUtil.logException(e);
	}
}
