/*
 * Logs in to a signing-bill account in the background by posting the account id, the password and
 * an optional extension as form fields. It returns a CallCaseLoginState built from the reply's
 * customer object, but only when the HTTP status is 200 and the reply's isCorrect is true; every
 * other outcome, including any exception, yields null. The listener receives the result on the UI
 * thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.callcase.data.CallCaseLoginState;
import com.obtetec.gettaxi.net.HttpConnection;

import java.util.HashMap;

import org.json.JSONObject;

public class CallCaseLogin extends AsyncTask<CallCaseLogin.Request, Void, CallCaseLoginState> {
    private OnTaskCompleted<CallCaseLoginState> listener;

    public CallCaseLogin(OnTaskCompleted<CallCaseLoginState> listener) {
        this.listener  = listener;
    }

    @Override
    protected CallCaseLoginState doInBackground(Request... params) {
        try {
            Request request = params[0];

            HttpConnection httpConnection = new HttpConnection();

            HashMap<String, String> parameter = new HashMap<>(4);
            parameter.put("accountId", request.account);
            parameter.put("accountPw", request.password);

            // The extension is sent only when it is non-null and non-empty; otherwise the field is
            // left out of the form.
            if (request.extension != null && request.extension.length() > 0) {
                parameter.put("accountExtension", request.extension);
            }

            httpConnection.setUrl("http://billimage.signbill.example:8090/signbill/queryaccountchknew");
            httpConnection.post(parameter);

            // The body is parsed before the status is checked, so a non-JSON error page throws, is
            // logged, and the result is null.
            JSONObject loginResponse = new JSONObject(httpConnection.getResponseData());

            // A 200 reply with isCorrect false and a non-200 status both fall through to null, so
            // the listener cannot tell wrong credentials from a failed request.
            if (httpConnection.getResponseCode() == 200 && loginResponse.optBoolean("isCorrect")) {
                // optJSONObject yields null when the reply has no customer object, and that null
                // is passed on as it is.
                JSONObject customer = loginResponse.optJSONObject("customer");

                // isCorrect is always true here, since the check above has already required it.
                CallCaseLoginState callCaseLoginState = new CallCaseLoginState(loginResponse.optBoolean("isCorrect"), customer);

                return callCaseLoginState;
            }
        } catch (Exception e) {
            Log.e("CallCaseLogin", "Login request failed", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(CallCaseLoginState callCaseLoignState) {
        super.onPostExecute(callCaseLoignState);
        if(listener != null)
            listener.onTaskCompleted(callCaseLoignState);
    }

    /**
     * An inner, non-static class, so it is created through a task instance; the extension may be
     * null or empty when there is none.
     */
    public class Request {
        private String account;
        private String password;
        private String extension;

        public Request(String account, String password, String extension) {
            this.account = account;
            this.password = password;
            this.extension = extension;
        }
    }
}
