package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Updates the member's name and employee code on a company's signing account. One-way: the reply
 * is not read, failures are only logged.
 */
public class SigningInfoUpdate extends AsyncTask<SigningInfoUpdate.Request, Void, Void> {

    private TaxiApp app;

    public SigningInfoUpdate(TaxiApp app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            Request request = params[0];
            JSONObject payload = new JSONObject();
            payload.put("ppe_comid", request.companyId);
            payload.put("tel", app.getPhone());
            // Full-width forms replace "|", "\" and "/", so the only "|" in the payload is the
            // one after the command name.
            payload.put("mem_name", request.memName.replace("|", "｜").replace("\\", "＼").replace("/", "／"));
            payload.put("em_code", request.emCode.replace("|", "｜").replace("\\", "＼").replace("/", "／"));

            JSONObject json = new JSONObject();
            json.put("mid", app.getPhone());
            json.put("target", "pay_sgw_b64");
            json.put("payload", String.format("ppe_upd_uinfo|%s", payload.toString()));
            json.put("token", "ppe_upd_uinfo");

            Uri.Builder uri = Uri.parse("https://paygw.dispatch.example/redir/get.do/redir").buildUpon();
            uri.appendQueryParameter("json", json.toString());
            connection.setUrl(uri.toString());
            connection.send();
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    /**
     * Non-static inner class, built as task.new Request(companyId, memName, emCode).
     */
    public class Request {
        private String companyId;
        private String memName;
        private String emCode;

        public Request(String companyId, String memName, String emCode) {
            this.companyId = companyId;
            this.memName = memName;
            this.emCode = emCode;
        }
    }
}
