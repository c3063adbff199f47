/*
 * Confirmation page that shows the pickup address and estimated fare passed in as the addressMsg
 * and fareMsg extras. Back closes it. OK opens ChatActivity for the focused work order with that
 * same text as autoMsg, and when the chat returns this page closes too. If there is no focused
 * work, no work id, or chat is disabled for the car, OK just closes the page.
 */
package com.obtetec.gettaxi.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.chatting.activity.ChatActivity;
import com.obtetec.gettaxi.data.CarInfo;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.gettaxi.view.MtaxiButton;

public class PayagreeConfirmActivity extends MtaxiActivity {

	/**
	 * 顯示上車地址、預估車資
	 */
	public TextView textMsg;
	/**
	 * 返回按鈕
	 */
	public MtaxiButton btnBack;
	/**
	 * 確認按鈕，開啟聊天室
	 */
	public MtaxiButton btnOK;
	
	public String addressMsg;
	public String fareMsg;
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the one toChatRoom uses, so any return from the chat closes this page
		// whatever its result.
		if(requestCode == 0){
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payagree_confirm);
		
		findView();
		setListener();
		init();
	}

	private void findView(){
		textMsg = (TextView) findViewById(R.id.text_msg);
		btnBack = (MtaxiButton) findViewById(R.id.btn_back);
		btnOK = (MtaxiButton) findViewById(R.id.btn_ok);
	}
	
	private void setListener(){
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toChatRoom();
			}
		});
	}
	
	private void init(){
		Intent bundle = getIntent();
		addressMsg = bundle.getStringExtra("addressMsg");
		fareMsg = bundle.getStringExtra("fareMsg");
		textMsg.setText(addressMsg+"\n"+fareMsg);
	}
	
	public final void toChatRoom() {
		// 無進行中的訂單或不支援聊天時直接關閉
		if (app.getFocusWork() == null || app.getFocusWork().getWorkId() == null ||
				!app.getFocusWork().getCarInfo().isChatFuncEnabled()) {
			finish();
			return;
		}
		
		Intent intent = new Intent(PayagreeConfirmActivity.this, ChatActivity.class);
		Bundle bundle = new Bundle();
		CarInfo carInfo = app.getFocusWork().getCarInfo();
		StringBuilder title = new StringBuilder();
		// Diversified cars get a title without carNo5; all others are prefixed with carNo5 and a
		// separator.
		if (carInfo != null && carInfo.isDiversified()) {
			title.append(app.getString(R.string.car_coming_car_no)).append(carInfo.getCarId());
		} else {
			title.append(carInfo.getCarNo5()).append(" | ").append(app.getString(R.string.car_coming_car_no)).append(carInfo.getCarId());
		}
		bundle.putString("title", title.toString());
		// Prefers a non-empty booking wid from the dispatch state and otherwise falls back to the
		// work id.
		bundle.putString("wid", app.getFocusWork().getDispatchState().getBookWid() != null &&
				app.getFocusWork().getDispatchState().getBookWid().length() > 0 ? app.getFocusWork().getDispatchState().getBookWid() : app.getFocusWork().getWorkId());
		
		bundle.putString("autoMsg", addressMsg+"\n"+fareMsg);
		bundle.putString("mid", app.getFocusWork().getCarInfo() != null ? app.getFocusWork().getCarInfo().getMid() : null);
		
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}
}
