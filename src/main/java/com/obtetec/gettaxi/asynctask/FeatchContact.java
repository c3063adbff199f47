/*
 * Reads the device contacts through UiHelper.fetchContactInformation on a background thread and
 * stores them in the application's shared myContacts field; no callback signals completion.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;

public class FeatchContact extends AsyncTask<Void, Void, Void> {
    private TaxiApp mCtx;

    public FeatchContact(TaxiApp ctx) {
        this.mCtx = ctx;
    }

    @Override
    protected Void doInBackground(Void... params) {

        mCtx.myContacts = UiHelper.fetchContactInformation(mCtx);

        return null;
    }
}
