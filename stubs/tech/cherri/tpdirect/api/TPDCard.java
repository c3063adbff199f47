// Stand-in for TapPay's TPDCard: tokenizes a card into a prime; unpaid (the default) it fails through the failure callback.
package tech.cherri.tpdirect.api;

import android.content.Context;

import tech.cherri.tpdirect.callback.TPDTokenFailureCallback;
import tech.cherri.tpdirect.callback.TPDTokenSuccessCallback;
import tech.cherri.tpdirect.model.TPDCardInfo;

/**
 * A card to tokenize. createToken answers through the failure callback, unless a test set
 * {@link TPDSetup#paid}: then the success callback gets a prime derived from the card and the
 * card's type from its number's brand prefix.
 */
public class TPDCard {

    /** Card networks a merchant accepts. */
    public enum CardType {
        Visa,
        MasterCard,
        JCB,
        AmericanExpress
    }

    /** Google Pay authentication methods a merchant accepts. */
    public enum AuthMethod {
        PanOnly,
        Cryptogram3DS
    }

    private final String cardNumber;
    private final String dueMonth;
    private final String dueYear;
    private final String ccv;
    private TPDTokenSuccessCallback successCallback;
    private TPDTokenFailureCallback failureCallback;

    public TPDCard(Context context, StringBuffer cardNumber, StringBuffer dueMonth, StringBuffer dueYear,
                   StringBuffer ccv) {
        this.cardNumber = cardNumber.toString();
        this.dueMonth = dueMonth.toString();
        this.dueYear = dueYear.toString();
        this.ccv = ccv.toString();
    }

    public TPDCard onSuccessCallback(TPDTokenSuccessCallback callback) {
        successCallback = callback;
        return this;
    }

    public TPDCard onFailureCallback(TPDTokenFailureCallback callback) {
        failureCallback = callback;
        return this;
    }

    public void createToken(String geoLocation) {
        if (!TPDSetup.paid) {
            if (failureCallback != null) {
                failureCallback.onFailure(TPDSetup.STATUS_UNPAID, TPDSetup.MESSAGE_UNPAID);
            }
            return;
        }
        if (successCallback != null) {
            String prime = TPDSetup.prime(cardNumber + "|" + dueMonth + "|" + dueYear + "|" + ccv);
            successCallback.onSuccess(prime, new TPDCardInfo(cardType(cardNumber)), null, null);
        }
    }

    /**
     * The card type from the number's brand prefix: 1 Visa, 2 MasterCard, 3 JCB, 4 UnionPay,
     * 5 American Express, -1 unknown.
     */
    private static int cardType(String number) {
        int two = prefix(number, 2);
        int four = prefix(number, 4);
        if (number.startsWith("4")) {
            return 1;
        }
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return 2;
        }
        if (four >= 3528 && four <= 3589) {
            return 3;
        }
        if (two == 62) {
            return 4;
        }
        if (two == 34 || two == 37) {
            return 5;
        }
        return -1;
    }

    /** The first length digits of the number as an int, or -1 when there are not so many digits. */
    private static int prefix(String number, int length) {
        if (number.length() < length || !number.substring(0, length).matches("[0-9]+")) {
            return -1;
        }
        return Integer.parseInt(number.substring(0, length));
    }
}
