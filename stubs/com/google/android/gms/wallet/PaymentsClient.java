// Stand-in for Google's play-services-wallet PaymentsClient: card recognition needs Google Play services, so it fails.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Client of Google Pay. This host has no Google Play services, so its tasks fail.
 */
public final class PaymentsClient {

    PaymentsClient() {
    }

    /** Fails with an ApiException: no card recognition service is connected. */
    public Task<PaymentCardRecognitionIntentResponse> getPaymentCardRecognitionIntent(
            PaymentCardRecognitionIntentRequest request) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED,
                "Google Pay card recognition is not available")));
    }
}
