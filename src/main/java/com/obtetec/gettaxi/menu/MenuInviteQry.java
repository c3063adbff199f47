/*
 * Lists the phone numbers a member has invited and shows their count in the title. The query
 * reruns in onResume, so the list refreshes each time the screen returns to the foreground, and
 * guests get no query. QryInvite runs on the thread-pool executor. Its callback closes the loading
 * dialog, then either shows the server's info message or fills the list from the phone array.
 */
package com.obtetec.gettaxi.menu;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.InvitedAdapter;
import com.obtetec.gettaxi.asynctask.QryInvite;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.Locale;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuInviteQry extends ModuleActivity {

    private MtaxiButton btnClose;
    private ListView invite_rec_list;
    private TextView Sharetxt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_invite_qry);
        findView();
        setListener();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setShare();
    }

    private void init() {
        UiHelper.appendListViewHeaderFooter(this, invite_rec_list);
    }

    private void findView() {

        btnClose = (MtaxiButton) findViewById(R.id.btn_close);
        invite_rec_list = (ListView) findViewById(R.id.invite_rec_list);
        Sharetxt = (TextView) findViewById(R.id.title);
    }

    private void setListener() {
        btnClose.setOnClickListener(v -> finish());
    }

    private void setShare() {
        if (app.getMemberProfile().isGuest()) return;

        JDialog.showLoading(this, getString(R.string.wating));
        new QryInvite(this, new OnTaskCompleted<JSONObject>() {
            @Override
            public void onTaskCompleted(JSONObject result) {
                // The dialog is cancelled before the null check so it also closes when the query
                // returns nothing.
                JDialog.cancelLoading();
                if (result == null) return;

                try {
                    // Results whose status is not OK are dropped without any message.
                    if ("OK".equals(result.getString("status"))) {
                        // An OK status with a nonzero code is a refusal: the server's info text is
                        // shown and the list stays as it was. A missing code counts as success.
                        if (result.has("code") && result.getInt("code") != 0) {
                            JDialog.showMessage(MenuInviteQry.this
                                    , getString(R.string.note)
                                    , result.getString("info"));
                            return;
                        }
                        JSONArray items = result.getJSONArray("phone");
                        int size = items.length();
                        ArrayList<String> phones = new ArrayList<>();
                        for (int i = 0; i < size; i++) {
                            // Each element is cast to String; a non-string entry throws, and the
                            // catch below logs it without setting the adapter.
                            phones.add((String) items.get(i));
                        }
                        InvitedAdapter adapter = new InvitedAdapter(MenuInviteQry.this, phones);
                        invite_rec_list.setAdapter(adapter);
                        // With three numbers the title reads as the resource title followed by
                        // (3); Locale.TAIWAN sets how the count is formatted.
                        Sharetxt.setText(String.format(Locale.TAIWAN, "%s (%d)"
                                , getString(R.string.menu_share_invite_coupon_title), size));

                    }
                } catch (Exception e) {
                    CrashUtil.logException(e);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
