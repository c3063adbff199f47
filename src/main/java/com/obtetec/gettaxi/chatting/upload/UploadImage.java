package com.obtetec.gettaxi.chatting.upload;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.Image;
import com.obtetec.gettaxi.chatting.activity.ChatActivity;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a picture of the chat room open in the activity to the chat server as the multipart
 * field "file", starting at once. The reply {"url", "image_key", "target"} reaches the callback's
 * onFinish; a failed upload or a reply without url reaches onError.
 */
public class UploadImage extends AsyncTask<File, Void, Image> {

    public interface FileUploaderCallBack {
        void onFinish(Image image);

        void onError();
    }

    private final String wid;
    private final String clientId;
    private FileUploaderCallBack callback;

    public UploadImage(File file, ChatActivity activity) {
        wid = activity.getChatWid();
        clientId = "user." + ((TaxiApp) activity.getApplicationContext()).getPhone();
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
    }

    /**
     * The result is handed over on the UI thread, so a callback set right after the constructor
     * gets it.
     */
    public void setFileUploaderCallback(FileUploaderCallBack callback) {
        this.callback = callback;
    }

    @Override
    protected Image doInBackground(File... files) {
        String url = "";
        try {
            JSONObject json = new JSONObject();
            json.put("work_id", wid);
            json.put("client_id", clientId);
            url = Uri.parse("https://mqtt.chat-service.example/ccMqtt/cgi.py36/get.do/widChatUploadImage").buildUpon()
                    .appendQueryParameter("json", json.toString()).build().toString();

            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", files[0].getName(), RequestBody.create(MediaType.parse("image/jpeg"), files[0]))
                    .build();
            Request request = HttpConnection.request(url).post(requestBody).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                JSONObject reply = new JSONObject(response.body().string());
                return reply.optString("url").length() > 0 ? new Image(reply) : null;
            }
        } catch (Exception e) {
            CrashUtil.logException(e, "url", url);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Image image) {
        super.onPostExecute(image);
        if (callback == null) {
            return;
        }
        if (image != null) {
            callback.onFinish(image);
        } else {
            callback.onError();
        }
    }
}
