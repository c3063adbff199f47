/*
 * Base network task. run() posts mParam as JSON to mUrl + "/" + mUri through a WebServiceThread
 * that calls back into this object. The callbacks record the HTTP status, raw body, parsed JSON,
 * mApiStatus and mState. run() then reads these to call parseOkResponse or parseErrResponse, which
 * subclasses override, and reports done or error to the optional ITaskApi listener and to the
 * TaskItem base. setUrl must be called before run, because a null mUrl gives a path that starts
 * with "null/".
 */
package com.obtetec.gettaxi.ws;

import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.WebService;
import com.obtetec.net.L;
import com.obtetec.net.WebServiceThread;
import com.obtetec.util.TaskItem;

import org.json.JSONObject;

/**
 * network task base class<br>
 * uses util.TaskItem<br>
 */
public class TaskApi extends TaskItem implements WebServiceThread.IWebService {
    /**
     * Shared by every task; when it is set, each request also carries it as "tmc_locale".
     */
    public static String mDefaultLocale = null;

    protected ITaskApi  mITaskApi;
    protected String    mUri;
    protected String    mParam;
    protected String    mUrl;
    protected String    mRtn;
    protected JSONObject mJo;
    /**
     * Holds a WsUtil STATUS_ code; -1 means no outcome has been recorded yet.
     */
    protected int       mApiStatus;
    protected Exception  mJsonStatus;
    protected Exception  mTransportStatus;
    private int         mWebServiceStatus;

    /**
     * Timeouts are in milliseconds: 15 s to connect and 5 s to read.
     */
    protected int       mTimeoutConnect = 15 * 1000;
    protected int       mTimeoutRead = 5 * 1000;
    private WebServiceThread mWSTh;
    protected int       mStatusCode;
    protected boolean   mErrorDocument;

    public TaskApi(String action) {
        mUri = action;
        mParam = null;
        mWSTh = null;
        mApiStatus = -1;
        mWebServiceStatus = -1;
    }

    public TaskApi(String action, String jsonData) {
        mUri = action;
        L.msg("action uri %s%n",action);
        mParam = jsonData;
        mWSTh = null;
        mApiStatus = -1;
        mWebServiceStatus = -1;
    }

    public void setUrl(String url) { mUrl = url; }

    public void setParams(String jsonData) {
        mParam = jsonData;
        L.msg("param %s%n", mParam);
    }

    public void setITaskApi(ITaskApi iTaskApi) {
        mITaskApi = iTaskApi;
    }

    public void run() {
        // encoding error, fail task
        if( mApiStatus==WsUtil.STATUS_ENCODING_ERROR) {
            if (mITaskApi != null) {
                try {
                    // Listener exceptions are swallowed so that the base error handler and idle()
                    // still run.
                    mITaskApi.error(this, mException);
                } catch (Exception ex) { }
            }
            error(this, mException);
            idle();
            return;
        }
        mStatusCode = -1;
        // With the state set to START, only a DONE event handled in iwsEvent marks success; a
        // state still at START after the request takes the error path.
        mState = State.START;

        // A thread left over from an earlier run is aborted before a new one is made.
        if( mWSTh != null ) { mWSTh.abort(); mWSTh = null; }

        mWSTh = new WebServiceThread(null,this,mUrl+"/"+mUri);
        mWSTh.setConnectionTimeout(mTimeoutConnect);
        mWSTh.setReadTimeout(mTimeoutRead);
        if (mDefaultLocale != null) {
            mWSTh.addNameValue("tmc_locale", mDefaultLocale);
        }
        if( mParam != null ) mWSTh.setJsonData(mParam);
        // run() is called directly rather than started, and the checks below read whatever the
        // callbacks set while it ran.
        mWSTh.run();
        // Any state other than DONE, such as ERROR from iwsError or from a JSON failure, reports
        // mException as an error.
        if( mState != State.DONE ) {
            if( mITaskApi != null ) {
                try {
                    mITaskApi.error(this, mException);
                }catch (Exception ex) {}
            }
            error(this, mException);
        } else {
            // parse response
            if (mApiStatus == WsUtil.STATUS_OK) {
                // These are subclass hooks; STATUS_OK and STATUS_SVC_ERROR are the only codes
                // iwsEvent sets together with DONE.
                parseOkResponse();
            } else if (mApiStatus == WsUtil.STATUS_SVC_ERROR) {
                parseErrResponse();
            }
            // end of parse response

            if( mITaskApi != null ) {
                try {
                    mITaskApi.done(this);
                } catch (Exception ex) {}
            }
            done(this);
        }
        idle();
    }

    /**
     * Aborts any running request and drops the listener and results, so later calls see no
     * response data.
     */
    public void close(TaskItem to) {
        mUrl=null;
        if( mWSTh != null ) { mWSTh.abort(); mWSTh = null; }
        mParam=null;
        mRtn=null;
        mJo=null;
        mJsonStatus=null;
        mTransportStatus=null;
        mITaskApi=null;
    }

    public void iwsEvent(WebServiceThread ws, WebServiceThread.State ev) {
        switch(ev) {
            case STATUS_LINE:
                break;
            case RETURN_DATA:
                break;
            case DONE:
                try {
                    // A null or malformed body, or a missing "status" key, throws and becomes
                    // STATUS_JSON_ERROR with state ERROR. Any status value other than "OK" is a
                    // service error that still counts as DONE.
                    mJo = new JSONObject(mRtn);
                    if( mJo.getString("status").equals("OK") ) {
                        mState = State.DONE;
                        mApiStatus = WsUtil.STATUS_OK;
                    } else {
                        mState = State.DONE;
                        mApiStatus = WsUtil.STATUS_SVC_ERROR;
                    }
                } catch (Exception ex) {
                    mState = State.ERROR;
                    mApiStatus = WsUtil.STATUS_JSON_ERROR;
                    mJsonStatus = ex;
                    mException = ex;
                }
                break;
        }
    }

    public void iwsError(WebServiceThread ws, WebServiceThread.State ev,Exception ex) {
        // The failing stage picks the code: URL or data setup gives STATUS_NET_ERROR, posting
        // gives STATUS_WEB_ERROR2, and reading the status line or body gives STATUS_WEB_ERROR.
        // Other stages keep the previous code but still mark the task ERROR.
        switch(ev) {
            case INIT_URL:
            case SET_DATA:
                mApiStatus = WsUtil.STATUS_NET_ERROR;
                mTransportStatus = ex;
                break;
            case POST_DATA:
                mApiStatus = WsUtil.STATUS_WEB_ERROR2;
                mTransportStatus = ex;
                break;
            case STATUS_LINE:
            case RETURN_DATA:
                mApiStatus = WsUtil.STATUS_WEB_ERROR;
                mTransportStatus = ex;
                break;
        }
        mState = State.ERROR;
        mException = ex;

        FirebaseCrashlytics.getInstance().setCustomKey("iwsError", String.format("state: %s", ev));
        FirebaseCrashlytics.getInstance().recordException(ex);

        L.msg("iwsError: state %s, %s%n", ev, ex.toString());
    }

    public void iwsStatusLine(WebServiceThread ws, int status) {
        L.msg("%s: Status: %d%n", ws, status);

        mStatusCode = status;
        // Any status outside 200 to 299 counts, for example 404 or 301, while 204 does not. If a
        // DONE event follows, iwsEvent overwrites the STATUS_WEB_ERROR set here.
        mErrorDocument = (status<200 || status >299);
        if( mErrorDocument ) {
            mApiStatus = WsUtil.STATUS_WEB_ERROR;
        }
    }

    public void iwsReader(WebServiceThread ws, String str) {
        mRtn = str;
    }

    public String getUri() { return mUri; }
    public JSONObject getReturnJsonObject() { return mJo; }
    public String getReturnString() { return mRtn; }
    public int getStatusCode() { return mStatusCode; }
    public boolean isErrorDocument() { return mErrorDocument; }
    protected void setApiStatus(int newStatus) {
        // Only codes from STATUS_OK (0) to STATUS_ENCODING_ERROR (6) are accepted; -1 or 7, for
        // example, is ignored.
        if( newStatus < WsUtil.STATUS_OK || newStatus > WsUtil.STATUS_ENCODING_ERROR ) return;
        mApiStatus = newStatus;
    }

    public Bundle packBundle() {
        Bundle bundle = new Bundle();
        // String key, String value
        bundle.putString("name",mUri);
        // String key, int value
        bundle.putInt("apiStatus",mApiStatus);
        // String key, String value
        if( mRtn == null) mRtn="{}";
        // A null body is stored as "{}" before packing, so getReturnString also returns "{}"
        // afterwards.
        bundle.putString("respStr",mRtn);
        // errStr is added only when a failure has recorded an exception.
        if( mException != null )  bundle.putString("errStr",WsUtil.ErrorString(mException));
        return bundle;
    }

    public void parseOkResponse() { }
    public void parseErrResponse() { }

    public static void parseOkResponse(WebService ws, JSONObject jo) {
        try {
            // The handle is left unchanged when the key is missing, but mLastError is cleared
            // either way.
            ws.mCtx.handle = jo.getString("handle");
        } catch (Exception ex) {}
        ws.mLastError = 0;
    }
}
