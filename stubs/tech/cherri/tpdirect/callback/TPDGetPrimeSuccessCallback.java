// Stand-in for TapPay's Google Pay prime success callback: the prime of a Google Pay payment.
package tech.cherri.tpdirect.callback;

import tech.cherri.tpdirect.model.TPDCardInfo;

public interface TPDGetPrimeSuccessCallback {

    /** cardInfo and merchantReferenceInfo are null here: Google Pay does not show the card. */
    void onSuccess(String prime, TPDCardInfo cardInfo, Object merchantReferenceInfo);
}
