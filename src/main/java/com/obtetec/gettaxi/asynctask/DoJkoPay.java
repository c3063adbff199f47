package com.obtetec.gettaxi.asynctask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;

/**
 * Reserves a JKO Pay payment as DoLinePay does, at JKO Pay's reserve address, and returns the URL for
 * the app to open, or null. Execute it with (amount, payId, ecId).
 */
public class DoJkoPay extends DoLinePay {

    public DoJkoPay(TaxiApp app, OnTaskCompleted<String> listener) {
        super(app, listener, "https://payapi.dispatch.example/JkoPay/reserve.php");
    }
}
