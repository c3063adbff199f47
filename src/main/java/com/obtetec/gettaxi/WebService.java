/*
 * Holds session parameters, last-error details and the latest server responses as public fields
 * shared across the app, and runs background jobs through a ServiceThread and ServiceHandler pair.
 * The thread calls the handler's inBackground on its own thread. It then posts a message whose
 * CODE is 0 on success or 1 on exception. On its looper thread, the handler dispatches that result
 * to the matching hook unless it has been stopped.
 */
package com.obtetec.gettaxi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.data.Business;
import com.obtetec.gettaxi.data.LoginMsg;
import com.obtetec.gettaxi.ws.DispatchResp;
import com.obtetec.gettaxi.ws.GetCar2Resp;
import com.obtetec.gettaxi.ws.GetCarResp;
import com.obtetec.gettaxi.ws.GetCarlistResp;
import com.obtetec.gettaxi.ws.GetOnCarHelperResp;
import com.obtetec.gettaxi.ws.GetPayDetail;
import com.obtetec.gettaxi.ws.GetPromptOnCar;
import com.obtetec.gettaxi.ws.GetQryCreditLog;
import com.obtetec.gettaxi.ws.QueryResp;
import com.obtetec.gettaxi.ws.Recommend;
import com.obtetec.gettaxi.ws.RedirResp;
import com.obtetec.gettaxi.ws.StopMission;
import com.obtetec.gettaxi.ws.UserOption;
import com.obtetec.net.L;

import java.util.ArrayList;
import java.util.HashMap;

public class WebService {

    public int mLastError = 0;
    public int mLastSvcCode;

    public TaxiApp mCtx;

    public Exception mLastException;

    public String mGroup, mPhone, mPws, mUuid;

    public String mDevString;

    public LoginMsg mLoginMsg = null;

    public ArrayList<Business> mBusiness = null;

    public DispatchResp mDispatchResp;
    public GetCarlistResp mGetCarlistResp;
    public GetCarResp mGetCarResp;
    public GetPayDetail mGetPayDetail;
    public GetQryCreditLog mGetQryCreditLog;

    public GetPromptOnCar[] mGetPromptOnCar;
    public QueryResp[] mQueryResp;
    public RedirResp mRedirResp;

    public GetCar2Resp mGetCar2Resp = null;
    public GetOnCarHelperResp mGetOnCarHelperResp;

    public HashMap<String, StopMission> mGetInviteMap;

    public Recommend mRecommend = null;
    public UserOption mUserOption = null;

    public ConnectivityManager mConnMan = null;


    public String mHandle = "";


    private ServiceThread serviceThread = null;

    public String mResStr = null;

    public WebService() {
        mLastError = 0;
    }

    public void setCommonParameter(String group, String phone, String pws, String uuid) {
        mGroup = group;
        mPhone = phone;
        mPws   = pws;
        mUuid  = uuid;
    }

    /**
     * Looks up the ConnectivityManager only while it is null; a failed lookup is logged, reported
     * to Crashlytics and leaves it null, so the next call tries again. Returns this for chaining.
     */
    public WebService setContext(TaxiApp context) {
        mCtx = context;
        if (mConnMan == null) {
            try {
                mConnMan  = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            } catch (Exception e) {
                L.msg("setContext", e);
                mConnMan = null;
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            L.msg("setContext, cm = %s\n", mConnMan);
        }

        // Refreshed on every call, even when the manager was already set.
        mDevString = mCtx.devString;
        return this;
    }

    public void stop() {
        if (serviceThread != null)
            serviceThread.myStop();
        serviceThread = null;
    }

    // receives the result of ServiceThread's background work on the handler's thread
    public static class ServiceHandler extends Handler {
        /**
         * Set by ServiceThread.myStop. After that, only a success is reported, through
         * onPostExecutionOkAfterStop, and errors are dropped.
         */
        public boolean mStopped = false;

        /**
         * Runs on the worker thread; any exception it throws becomes CODE 1.
         */
        public void inBackground() {
        }

        public void onPostExecution() {
        }

        public void onPostExecutionOk() {
        }

        public void onPostExecutionOkAfterStop() {
        }

        public void onPostExecutionErr() {
        }

        @Override
        public void handleMessage(Message msg) {
            // CODE is always present, because ServiceThread.run puts 0 or 1 before sending.
            int rc = msg.getData().getInt("CODE");

            if (!mStopped) {
                // onPostExecution runs before either outcome hook.
                onPostExecution();
                if (rc == 0)
                    onPostExecutionOk();
                else
                    onPostExecutionErr();
            } else if (rc == 0)
                onPostExecutionOkAfterStop();
        }
    }

    public static class ServiceThread extends Thread {
        private ServiceHandler mHandler = null;

        public ServiceThread(ServiceHandler handler) {
            mHandler = handler;
        }

        @Override
        public void run() {
            // The message comes from the handler, so it is delivered on that handler's thread, not
            // this one.
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();

            try {
                // Any exception is caught here and turned into CODE 1, so the handler still
                // receives a result.
                mHandler.inBackground();
                b.putInt("CODE", 0);
            } catch (Exception e) {
                b.putInt("CODE", 1);
            }
            msg.setData(b);
            mHandler.sendMessage(msg);
        }

        public void myStop() {
            // The flag is set first, so a message already queued is handled as arriving after the
            // stop.
            mHandler.mStopped = true;
            try {
                super.stop();
            } catch (Exception e) {}
        }
    }
}
