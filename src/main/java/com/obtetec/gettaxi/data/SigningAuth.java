/*
 * Immutable holder for one signing authorization, pairing a company name with its auth state and
 * bill type strings as passed to the constructor.
 */
package com.obtetec.gettaxi.data;

public class SigningAuth {
    private String companyName;
    private String authState;
    private String billType;

    public SigningAuth(String companyName, String authState, String billType) {
        this.companyName = companyName;
        this.authState = authState;
        this.billType = billType;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getAuthState() {
        return authState;
    }

    public String getBillType() {
        return billType;
    }
}
