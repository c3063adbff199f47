/*
 * Holds the result of a prepaid balance query: whether it succeeded, the balance, a message and
 * the unalidated_opts count.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;

public class PrePayBalance implements Serializable
{
    private boolean success;
    private Integer balance;
    private String msg;
    private int unalidated_opts;

    public PrePayBalance()
    {
        success = false;
        balance = 0;
        msg = "";
        unalidated_opts = 0;
    }

    public PrePayBalance(boolean isSuccess, Integer bal, String re_msg, int unalidated_opts)
    {
        // this() sets the defaults first, then every one is overwritten, so a null bal makes
        // getBalance return null rather than 0.
        this();
        success = isSuccess;
        balance = bal;
        msg = re_msg;
        this.unalidated_opts = unalidated_opts;
    }

    public boolean isSuccess() { return success; }

    public Integer getBalance() {
        return balance;
    }

    public String getMsg() {
        return msg;
    }

    public int getUnalidated_opts() { return unalidated_opts; }
}
