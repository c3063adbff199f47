/*
 * Asks the coupon service about the given work type. When the reply's ret is anything but "0", it
 * shows a dialog with up to three server-defined buttons. doInBackground only fetches the raw
 * text. All parsing and UI happen in onPostExecute on the UI thread, and each button's behavior
 * comes from dialogBtnClick using that button's btn_type and btn_atr. A reply of "0", an empty
 * reply or a malformed one shows nothing, and parse errors are only logged.
 */
package com.obtetec.gettaxi.asynctask;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpURLConnection_POST;
import com.obtetec.util.JDialog;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class QryOnCarCoupon extends AsyncTask<String, Void, String> {
    private TaxiApp mCtx;
    /**
     * Used for the dialogs and for starting the browser, so it should be a context that can show
     * windows, normally an Activity.
     */
    private Context mContext;

    public QryOnCarCoupon(TaxiApp _mCtx, Context _mContext) {
        mCtx = _mCtx;
        mContext = _mContext;
    }

    @Override
    protected String doInBackground(String... strings) {
        Log.i("AsyncTask", this.getClass().getSimpleName() + " start.");
        JSONStringer json = new JSONStringer();
        // Read outside the try, so callers must pass at least one argument.
        String workType = strings[0];
        String JSONResult = "";
        try {
            json.object().key("memid").value(mCtx.getPhone())
                    .key("wid").value(workType)
                    .key("classId").value(mCtx.getString(R.string.appTypeNew))
                    .key("OS").value("Android")
                    .key("version").value(mCtx.getVersionName())
                    .endObject();

            String url = "https://custapp.cabapp.example/ReferDef/coupon.ashx?json="
                    + URLEncoder.encode(json.toString(), "UTF-8");

            JSONResult = new HttpURLConnection_POST(mCtx, url, null).sendHttpURLConnectionPOST();

        } catch (Exception e) {
        }
        // Stays "" when the request fails. That fails the parse in onPostExecute, so no dialog
        // appears.
        return JSONResult;
    }


    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        try {

            JSONObject data = new JSONObject(s);
            final String ret = data.getString("ret");
            // "msg" is required even when ret is "0". Its absence throws, and the catch only logs.
            final String msg = data.getString("msg");

            // ret is compared as text, so "0" suppresses the dialog, while any other value, even
            // "00", shows one.
            if (!ret.equals("0")) {

                JSONArray btns = data.getJSONArray("btns");//對話框按鈕，UI按順序列出

                int btn_count = btns.length();
                // The button count picks the dialog shape. With 0 buttons only the message shows,
                // with 1 or 2 buttons each gets its own listener, and with more only the first
                // three are used. For example, 5 buttons show entries 0, 1 and 2 and ignore 3 and
                // 4.
                switch (btn_count) {

                    case 0: {
                        // 無按鈕

                        JDialog.showMessage(mContext, mContext.getString(R.string.note), msg);
                        break;
                    }
                    case 1: {
                        // 一顆按鈕對話框
                        final JSONObject jo_button1 = btns.getJSONObject(0);
                        // Each button object needs btn_text, btn_type and btn_atr. A missing key
                        // throws, and the dialog is not shown.
                        JDialog.showDialog(mContext, mContext.getString(R.string.note), msg, (jo_button1.getString("btn_text")),
                                null, dialogBtnClick(jo_button1.getString("btn_type"), jo_button1.getString("btn_atr")), false, null);
                        break;
                    }
                    case 2: {
                        // 兩顆按鈕對話框
                        final JSONObject jo_button1 = btns.getJSONObject(0);
                        final JSONObject jo_button2 = btns.getJSONObject(1);
                        JDialog.showDialog(mContext, mContext.getString(R.string.note), msg,
                                (jo_button1.getString("btn_text")), (jo_button2.getString("btn_text")),
                                dialogBtnClick(jo_button1.getString("btn_type"), jo_button1.getString("btn_atr")), true,
                                dialogBtnClick(jo_button2.getString("btn_type"), jo_button2.getString("btn_atr")));

                        break;
                    }

                    default: {
                        // 3個以上 以三個為主
                        final JSONObject jo_button1 = btns.getJSONObject(0);
                        final JSONObject jo_button2 = btns.getJSONObject(1);
                        final JSONObject jo_button3 = btns.getJSONObject(2);
                        JDialog.showDialog(mContext, mContext.getString(R.string.note), msg,
                                (jo_button1.getString("btn_text")), (jo_button2.getString("btn_text")), jo_button3.getString("btn_text"),
                                dialogBtnClick(jo_button1.getString("btn_type"), jo_button1.getString("btn_atr")), true,
                                dialogBtnClick(jo_button2.getString("btn_type"), jo_button2.getString("btn_atr")), true,
                                dialogBtnClick(jo_button3.getString("btn_type"), jo_button3.getString("btn_atr")), -1);
                    }
                }

            }

        } catch (Exception ex) {
            Log.d("carCoupon",ex.toString());
        }

    }

    /**
     * Chooses the action from type. "ok" dismisses, "copy" puts attr on the clipboard as plain
     * text, and "url" opens attr with the default VIEW handler. Any other type does nothing on
     * click.
     */
    private DialogInterface.OnClickListener dialogBtnClick(final String type, final String attr) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (type.equals("ok")) {
                    dialog.dismiss();
                } else if (type.equals("copy")) {
                    // 複製文字訊息
                    ClipboardManager clipboard = (ClipboardManager) mCtx.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text label", attr);
                    clipboard.setPrimaryClip(clip);
                } else if (type.equals("url")) {
                    // 開啟預設瀏覽器
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(attr));

                    mContext.startActivity(intent);
                }
            }
        };
    }
}
