// Stand-in for Google's play-services-wallet Wallet entry point: Google Pay needs Google Play services, which this host lacks.
package com.google.android.gms.wallet;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

/**
 * Entry point of the wallet API. Its clients never reach Google Pay: readiness answers not ready
 * and card recognition fails.
 */
public final class Wallet {

    /** The wallet API key for GoogleApiClient.Builder.addApi; it builds no client. */
    public static final Api<WalletOptions> API = new Api<>("Wallet.API",
            new Api.AbstractClientBuilder<Api.Client, WalletOptions>() {
            }, new Api.ClientKey<Api.Client>());

    private Wallet() {
    }

    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options) {
        return new PaymentsClient();
    }

    /** The legacy payments API. */
    public static final class Payments {

        private Payments() {
        }

        /** Answers at once: the check succeeded and the user cannot pay with Google Pay. */
        public static PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client) {
            return PendingResults.immediatePendingResult(new BooleanResult(Status.RESULT_SUCCESS, false));
        }
    }

    /** Options of the wallet API: the environment (production or test). */
    public static final class WalletOptions implements Api.ApiOptions.HasOptions {

        private final int environment;

        private WalletOptions(int environment) {
            this.environment = environment;
        }

        public static final class Builder {

            private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;

            public Builder() {
            }

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment);
            }
        }
    }
}
