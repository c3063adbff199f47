// Stand-in for TapPay's TPDServerType: which TapPay server the app is set up for.
package tech.cherri.tpdirect.api;

public enum TPDServerType {
    Sandbox,
    Production
}
