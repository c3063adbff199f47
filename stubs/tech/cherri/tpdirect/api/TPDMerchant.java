// Stand-in for TapPay's TPDMerchant: the merchant's name and the card networks and auth methods it accepts in Google Pay.
package tech.cherri.tpdirect.api;

public class TPDMerchant {

    private String merchantName;
    private TPDCard.CardType[] supportedNetworks;
    private TPDCard.AuthMethod[] supportedAuthMethods;

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setSupportedNetworks(TPDCard.CardType[] supportedNetworks) {
        this.supportedNetworks = supportedNetworks;
    }

    public void setSupportedAuthMethods(TPDCard.AuthMethod[] supportedAuthMethods) {
        this.supportedAuthMethods = supportedAuthMethods;
    }
}
