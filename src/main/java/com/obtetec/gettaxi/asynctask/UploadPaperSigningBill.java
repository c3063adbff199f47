/*
 * Uploads a photo of a paper signing bill as a multipart form and returns the server's raw reply
 * text to the listener. The file is attached under the "file" field with a fixed file name. The
 * query string carries a JSON object tagging the upload as a voucher for the app's phone number.
 * The network call runs in doInBackground with a fresh OkHttpClient, and onPostExecute delivers
 * the reply on the main thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.OnTaskCompletedOld;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadPaperSigningBill extends AsyncTask<File,Void,String> {
    private static final String TAG = "upload paper signing";
    private TaxiApp app;
    private OnTaskCompletedOld listener;


    public UploadPaperSigningBill(TaxiApp app,OnTaskCompletedOld listener){
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(File... imageFile) {
        // Stays empty when the call or the reading of the body throws, so the listener gets "" on
        // failure.
        String jsonString= "";
        File f = imageFile[0];
        MediaType MEDIA_TYPE_PNG = MediaType.parse("image/jpg");

        RequestBody fileBody = RequestBody.create(MEDIA_TYPE_PNG, f);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "upload_image.jpg", fileBody)
                .build();

        Request request = HttpConnection.request("https://ap.dispatch.example:40066/mtaxiapi/api/mtaxi/uploadpic?json={\"type\":\"voucher\",\"id\":\""+app.getPhone()+"\"}")
                .post(requestBody)
                .build();
        try {

            OkHttpClient okHttpClient = new OkHttpClient();

            Response response = okHttpClient.newCall(request).execute();
            jsonString = response.body().string();
             Log.d(TAG," upload jsonString ="+jsonString);
        } catch (Exception e) {

            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return jsonString;
    }


    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        try{
            // If the listener throws, it is called a second time with an empty string; a throw
            // from that second call is not caught.
            listener.onTaskCompleted(s);
        }catch (Exception e){
            listener.onTaskCompleted("");
        }

    }

}
