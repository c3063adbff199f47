// Stand-in for TapPay's failure callback of card tokens and Google Pay primes: a status code and a message.
package tech.cherri.tpdirect.callback;

public interface TPDTokenFailureCallback {

    void onFailure(int status, String reportMsg);
}
