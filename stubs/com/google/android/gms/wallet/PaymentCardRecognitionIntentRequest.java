// Stand-in for Google's play-services-wallet PaymentCardRecognitionIntentRequest: the default card recognition request.
package com.google.android.gms.wallet;

public final class PaymentCardRecognitionIntentRequest {

    private static final PaymentCardRecognitionIntentRequest DEFAULT = new PaymentCardRecognitionIntentRequest();

    private PaymentCardRecognitionIntentRequest() {
    }

    public static PaymentCardRecognitionIntentRequest getDefaultInstance() {
        return DEFAULT;
    }
}
