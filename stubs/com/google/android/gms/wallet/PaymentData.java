// Stand-in for Google's play-services-wallet PaymentData: the JSON answer of a payment sheet, carried in the result intent.
package com.google.android.gms.wallet;

import android.content.Intent;

/**
 * The payment sheet's answer as a JSON string, put into and read from a result intent.
 */
public final class PaymentData {

    private static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData fromJson(String json) {
        return new PaymentData(json);
    }

    /** Returns the payment data in the intent, or null when it holds none. */
    public static PaymentData getFromIntent(Intent data) {
        String json = data == null ? null : data.getStringExtra(EXTRA_PAYMENT_DATA);
        return json == null ? null : new PaymentData(json);
    }

    public void putIntoIntent(Intent data) {
        data.putExtra(EXTRA_PAYMENT_DATA, json);
    }

    public String toJson() {
        return json;
    }
}
