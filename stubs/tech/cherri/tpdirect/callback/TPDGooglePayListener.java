// Stand-in for TapPay's TPDGooglePayListener: the answer of a Google Pay availability check.
package tech.cherri.tpdirect.callback;

public interface TPDGooglePayListener {

    void onReadyToPayChecked(boolean isReadyToPay, String msg);
}
