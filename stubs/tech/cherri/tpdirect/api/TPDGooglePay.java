// Stand-in for TapPay's TPDGooglePay: Google Pay through TapPay; unpaid (the default) it is not available and primes fail.
package tech.cherri.tpdirect.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.TransactionInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import tech.cherri.tpdirect.callback.TPDGetPrimeSuccessCallback;
import tech.cherri.tpdirect.callback.TPDGooglePayListener;
import tech.cherri.tpdirect.callback.TPDTokenFailureCallback;

/**
 * Google Pay through TapPay for one activity. Unless a test set {@link TPDSetup#paid}, Google Pay
 * is reported not available, a payment request answers the activity with
 * AutoResolveHelper.RESULT_ERROR and getPrime fails. When paid, the request answers RESULT_OK with
 * the payment data, and getPrime hands a prime derived from it.
 */
public class TPDGooglePay {

    private static final String MESSAGE_NOT_AVAILABLE = "Google Pay is not available";

    private final Activity activity;

    public TPDGooglePay(Activity activity, TPDMerchant merchant, TPDConsumer consumer) {
        this.activity = activity;
    }

    public void isGooglePayAvailable(TPDGooglePayListener listener) {
        listener.onReadyToPayChecked(TPDSetup.paid, TPDSetup.paid ? "" : MESSAGE_NOT_AVAILABLE);
    }

    /** Answers the activity's onActivityResult with requestCode, as the payment sheet would. */
    public void requestPayment(TransactionInfo transactionInfo, int requestCode) {
        Intent data = new Intent();
        int resultCode;
        if (TPDSetup.paid) {
            JSONObject json = new JSONObject();
            try {
                json.put("totalPriceStatus", transactionInfo.getTotalPriceStatus());
                json.put("totalPrice", transactionInfo.getTotalPrice());
                json.put("currencyCode", transactionInfo.getCurrencyCode());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            PaymentData.fromJson(json.toString()).putIntoIntent(data);
            resultCode = Activity.RESULT_OK;
        } else {
            AutoResolveHelper.putStatusIntoIntent(data,
                    new Status(CommonStatusCodes.API_NOT_CONNECTED, MESSAGE_NOT_AVAILABLE));
            resultCode = AutoResolveHelper.RESULT_ERROR;
        }
        new Handler(Looper.getMainLooper()).post(() -> deliverResult(requestCode, resultCode, data));
    }

    public void getPrime(PaymentData paymentData, TPDGetPrimeSuccessCallback successCallback,
                         TPDTokenFailureCallback failureCallback) {
        if (!TPDSetup.paid || paymentData == null) {
            failureCallback.onFailure(TPDSetup.STATUS_UNPAID, TPDSetup.MESSAGE_UNPAID);
            return;
        }
        // Google Pay does not show the card, so no card info is handed on.
        successCallback.onSuccess(TPDSetup.prime(paymentData.toJson()), null, null);
    }

    private void deliverResult(int requestCode, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                    int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
