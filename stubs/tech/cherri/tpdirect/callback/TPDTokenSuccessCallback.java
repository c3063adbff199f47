// Stand-in for TapPay's card token success callback: the prime and card info of a tokenized card.
package tech.cherri.tpdirect.callback;

import tech.cherri.tpdirect.model.TPDCardInfo;

public interface TPDTokenSuccessCallback {

    /** The two merchant reference infos are null here: no merchant reference is kept. */
    void onSuccess(String prime, TPDCardInfo cardInfo, Object merchantReferenceInfo, Object merchantReferenceInfoDto);
}
