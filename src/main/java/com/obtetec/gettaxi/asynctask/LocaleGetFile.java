/*
 * Downloads one language file from the server and wraps the JSON reply in a LocaleFile for a
 * listener. Callers build a Request inside this task, which fills in the current locale, and pass
 * it as args[0]. doInBackground posts a JSON body carrying the OS type, app source, language, app
 * version and file name. onPostExecute hands the listener the LocaleFile, or null if the request,
 * parsing or LocaleFile construction threw.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.LocaleFile;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * 取得語言檔
 */
public class LocaleGetFile extends AsyncTask<LocaleGetFile.Request, Void, LocaleFile> {
    private OnTaskCompleted<LocaleFile> listener;
    private TaxiApp app;

    public LocaleGetFile(TaxiApp app, OnTaskCompleted<LocaleFile> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected LocaleFile doInBackground(Request... args) {
        try {
            // Only the first Request is used, and any extra arguments are ignored; an empty array
            // throws and yields null.
            Request request = args[0];
            JSONObject json = new JSONObject();
            json.put("os_type", request.osType);
            json.put("source", app.getString(R.string.appTypeNew));
            json.put("lang", request.lang);
            json.put("appVer", request.appVerCode);
            json.put("file_name", request.fileName);

            // call HTTP url
            HttpConnection connection = new HttpConnection();
            connection.setUrl("https://openapi.dispatch.example/openApi/cgi/get.do/ccappGetFile");
            // The body is sent as raw JSON with the JSON media type, not as form fields.
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            JSONObject data = new JSONObject(connection.getResponseData());
            return new LocaleFile(data);
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(LocaleFile result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * An inner, non-static class, so a Request needs an enclosing task, as in task.new
     * Request(...). lang is the app's current locale.
     */
    public class Request {
        private String osType;
        private String lang;
        private String appVerCode;
        private String fileName;

        public Request(String osType, String appVerCode, String fileName) {
            this.osType = osType;
            // The locale is read when the Request is constructed, so a locale change between
            // construction and execution is not seen.
            this.lang = app.getLocaleStr();
            this.appVerCode = appVerCode;
            this.fileName = fileName;
        }
    }
}
