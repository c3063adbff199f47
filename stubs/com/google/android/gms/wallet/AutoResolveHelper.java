// Stand-in for Google's play-services-wallet AutoResolveHelper: the result code and the Status carried in a result intent.
package com.google.android.gms.wallet;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

/**
 * Reads and writes the Status that a failed payment request sends back to onActivityResult.
 */
public final class AutoResolveHelper {

    /** Result code of a payment request that failed; its Status is in the result intent. */
    public static final int RESULT_ERROR = 1;

    private static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    private AutoResolveHelper() {
    }

    public static Status getStatusFromIntent(Intent data) {
        return data == null ? null : data.getParcelableExtra(EXTRA_STATUS);
    }

    public static void putStatusIntoIntent(Intent data, Status status) {
        data.putExtra(EXTRA_STATUS, status);
    }
}
