package com.obtetec.gettaxi.asynctask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;

/**
 * Reserves a Plus Pay payment as DoLinePay does, at Plus Pay's reserve address, and returns the URL for
 * the app to open, or null. Execute it with (amount, payId, ecId).
 */
public class DoPlusPay extends DoLinePay {

    public DoPlusPay(TaxiApp app, OnTaskCompleted<String> listener) {
        super(app, listener, "https://payapi.dispatch.example/PlusPay/reserve.php");
    }
}
