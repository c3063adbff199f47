// Stand-in for Google's play-services-wallet PaymentCardRecognitionResult: a recognized card number and expiry date.
package com.google.android.gms.wallet;

import android.content.Intent;

/**
 * A card read by Google Pay's card recognition. Recognition never starts on this host (see
 * PaymentsClient), so no intent carries a result.
 */
public final class PaymentCardRecognitionResult {

    private final String pan;
    private final CreditCardExpirationDate expirationDate;

    PaymentCardRecognitionResult(String pan, CreditCardExpirationDate expirationDate) {
        this.pan = pan;
        this.expirationDate = expirationDate;
    }

    /** Returns null: no recognition result is ever put into an intent here. */
    public static PaymentCardRecognitionResult getFromIntent(Intent data) {
        return null;
    }

    public String getPan() {
        return pan;
    }

    public CreditCardExpirationDate getCreditCardExpirationDate() {
        return expirationDate;
    }
}
