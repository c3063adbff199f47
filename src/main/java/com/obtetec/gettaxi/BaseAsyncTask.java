/*
 * AsyncTask base that logs each task as it starts and skips onPostExecute once onCancelled has set
 * isCanceled.
 */
package com.obtetec.gettaxi;

import android.os.AsyncTask;
import android.util.Log;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * 用來判斷是否提前執行 onCancelled
     */
    protected boolean isCanceled;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("async", this.toString());
        // Cleared at each start, so the flag covers only the current run.
        isCanceled = false;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (isCanceled) {
            return;
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        isCanceled = true;
    }
}
