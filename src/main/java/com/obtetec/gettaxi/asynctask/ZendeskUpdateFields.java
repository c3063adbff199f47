package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the work id and pick-up address into the custom fields of a help desk ticket. One-way:
 * the reply is not read, failures are only logged.
 */
public class ZendeskUpdateFields extends AsyncTask<ZendeskUpdateFields.Request, Void, Void> {

    /**
     * Ids of the help desk's custom ticket fields.
     */
    private static final long FIELD_WORK_ID = 360001;
    private static final long FIELD_ADDRESS = 360002;

    /**
     * The app is not needed by the request; the ticket already belongs to the member.
     */
    public ZendeskUpdateFields(TaxiApp app) {
    }

    @Override
    protected Void doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            Request request = params[0];
            JSONArray fields = new JSONArray();
            fields.put(new JSONObject().put("id", FIELD_WORK_ID).put("value", request.workId));
            fields.put(new JSONObject().put("id", FIELD_ADDRESS).put("value", request.address));
            JSONObject ticket = new JSONObject();
            ticket.put("custom_fields", fields);
            JSONObject body = new JSONObject();
            body.put("ticket", ticket);

            connection.setUrl("https://help.taxi.example/api/v2/tickets/" + request.ticketId + ".json");
            // true adds the help desk's API authorization.
            connection.put(body.toString(), HttpConnection.MEDIA_TYPE_JSON, true);
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    /**
     * Non-static inner class, built as task.new Request(workId, ticketId, address).
     */
    public class Request {
        private String workId;
        private Integer ticketId;
        private String address;

        public Request(String workId, Integer ticketId, String address) {
            this.workId = workId;
            this.ticketId = ticketId;
            this.address = address;
        }
    }
}
