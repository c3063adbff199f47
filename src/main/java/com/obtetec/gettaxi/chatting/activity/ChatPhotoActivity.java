/*
 * Shows one image, loaded with Glide from the imageUrl extra, with a back button that simply
 * finishes. Like the chat list, it registers with ChatManager and runs ChatGetWidStatus polling
 * only while resumed, and it tracks visibility in a static isActive flag. getOffNotify posts an
 * exit dialog to the UI thread.
 */
package com.obtetec.gettaxi.chatting.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.chatting.utils.ChatGetWidStatus;
import com.obtetec.gettaxi.chatting.utils.ChatManager;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

public class ChatPhotoActivity extends MtaxiActivity {

    private ImageView mImageView;
    private MtaxiButton btnBack;

    public static boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_photo);
        findView();
        // findView must run before init, because init attaches the click listener to the button
        // that findView looks up.
        init();

        // The intent must carry extras. A missing imageUrl leaves the image empty, since
        // setupImageView returns on null.
        Bundle bundle = getIntent().getExtras();
        setupImageView(bundle.getString("imageUrl"));
    }

    private void findView(){
        btnBack = (MtaxiButton) findViewById(R.id.btn_back);
    }

    private void init(){
        btnBack.setOnClickListener(v -> {
            finish();
        });
    }
    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        ChatManager.getInstance().setActivity(this);
        ChatGetWidStatus.getInstance().startPollingWorkState(this);
    }

    @Override
    protected void onPause() {
        isActive = false;
        ChatGetWidStatus.getInstance().stopPollingWorkState();
        super.onPause();
    }

    /**
     * Unlike the back button wired in init, this path reports RESULT_OK before finishing;
     * getOffNotify calls it with a null view.
     */
    public void CLABackAction(View v) {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void setupImageView(String url) {
        if(url == null) return;
        mImageView = (ImageView) findViewById(R.id.id_chat_image_view);
        // The load is skipped when isDestroy reports true, because Glide.with refuses an activity
        // that has already been destroyed.
        if(!isDestroy())
            Glide.with(this).load(url).into(mImageView);

    }

    public void getOffNotify(){
        Runnable runnable = () -> {
            JDialog.showDialog(ChatPhotoActivity.this, getString(R.string.note),
                    getString(R.string.chatting_got_off), -1, new Object[]{
                            getString(R.string.ok), (DialogInterface.OnClickListener) (dialog, which) -> {
                        dialog.dismiss();
                        CLABackAction(null);
                    }
                    });
        };
        runOnUiThread(runnable);
    }
}
