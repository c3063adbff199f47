// Stand-in for TapPay's TPDCardInfo: the type of a tokenized card.
package tech.cherri.tpdirect.model;

public class TPDCardInfo {

    private final int cardType;

    public TPDCardInfo(int cardType) {
        this.cardType = cardType;
    }

    /** 1 Visa, 2 MasterCard, 3 JCB, 4 UnionPay, 5 American Express, -1 unknown. */
    public int getCardType() {
        return cardType;
    }
}
