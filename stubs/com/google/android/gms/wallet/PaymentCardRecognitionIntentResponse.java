// Stand-in for Google's play-services-wallet PaymentCardRecognitionIntentResponse: the pending intent that opens card recognition.
package com.google.android.gms.wallet;

import android.app.PendingIntent;

public final class PaymentCardRecognitionIntentResponse {

    private final PendingIntent pendingIntent;

    PaymentCardRecognitionIntentResponse(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public PendingIntent getPaymentCardRecognitionPendingIntent() {
        return pendingIntent;
    }
}
