package com.obtetec.gettaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Hands the text of each received SMS to listener; the register screens read the call-car
 * password message ("tmcCC*...") from it.
 */
public class SmsRegisterBroadcastReceiver extends BroadcastReceiver {

    public interface Listener {
        void onSmsReceived(String message);
    }

    public Listener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        // A long message arrives in parts; they are joined in order.
        StringBuilder sb = new StringBuilder();
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            sb.append(message.getMessageBody());
        }
        listener.onSmsReceived(sb.toString());
    }
}
