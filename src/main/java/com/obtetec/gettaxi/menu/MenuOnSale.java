/*
 * Menu screen with buttons to go back, enter a coupon, share, and open a referral web page. Each
 * onResume runs GetMGMPid on the activity's own single-thread executor, and a true result makes
 * the referral button visible. That executor is shut down in onDestroy. Launch extras can open the
 * referral page or the coupon screen right away.
 */
package com.obtetec.gettaxi.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.GetMGMPid;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MenuOnSale extends ModuleActivity{

	private MtaxiButton btnBack;
	private MtaxiButton btnCoupon;
	private MtaxiButton btnShare;
	private MtaxiButton btnMgmDiplomat;
	
	private int REQUEST_MenuEnterCoupon = 60;
	private int REQUEST_MenuShareCoupon = 61;
	
	private int REQUEST_MenuCompanyNum = 63;
	private int REQUEST_MenuSetEmail = 64;
	private int REQUEST_MenuOkEmail = 65;
	
	private String webId;
	
	/**
	 * This executor is shared by every onResume request, so those requests run one at a time in
	 * submit order.
	 */
	private final ExecutorService mgmExecutor = Executors.newSingleThreadExecutor();
	
	@Override
	protected void onDestroy() {
		// Shutting down stops new requests, but a task that is already queued still completes.
		mgmExecutor.shutdown();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getMGMPid();
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_menu_onsale);
		
		findView();
		setListener();
		init();
	}
	
	private void findView(){

		btnBack = (MtaxiButton) findViewById(R.id.btn_back);
		btnCoupon = (MtaxiButton) findViewById(R.id.btn_coupon);
		btnShare = (MtaxiButton) findViewById(R.id.btn_share);
		btnMgmDiplomat = (MtaxiButton) findViewById(R.id.btn_mgm_diplomat);
		
	}
	
	private void setListener(){
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

        btnCoupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MenuOnSale.this, MenuEnterCoupon.class), REQUEST_MenuEnterCoupon);				
			}
		});
        
        btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(Page.PAGE_SHARE, null, null);				
			}
		});

    	btnMgmDiplomat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Uri.Builder builder = Uri.parse("https://ads-mgm.example/ads/advweb/record").buildUpon();
				
				builder.appendQueryParameter("appid", getString(R.string.appTypeNew));
				builder.appendQueryParameter("phone", app.getPhone());
				// A null or empty webId is sent as an empty parameter, so the key is always
				// present in the query.
				builder.appendQueryParameter("webid", (webId!=null&&webId.length()>0)?webId:"");
				
				MWebView.open(MenuOnSale.this, getString(R.string.mgm_diplomat_title), builder.toString());
			}
		});
        
	}
	
	private void getMGMPid(){
		GetMGMPid getMGMPid = new GetMGMPid(app, getMGMPidListener);
		// The task takes no string parameters, so an empty array is passed.
		getMGMPid.executeOnExecutor(mgmExecutor, new String[0]);
	}
	
	private OnTaskCompleted<Boolean> getMGMPidListener = new OnTaskCompleted<Boolean>() {
		@Override
		public void onTaskCompleted(Boolean result) {
			JDialog.cancelLoading();
			// The button only becomes visible here and is never hidden again by this code.
			if(result)btnMgmDiplomat.setVisibility(View.VISIBLE);
		}
	};
	
	private void init(){
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle!=null){
			if(bundle.containsKey("webid")){
				webId = bundle.getString("webid");
			}		
		}	
		
		// A non-empty webid from the launching intent fires the referral button's own listener, so
		// the page opens with that id in the query.
		if(webId!=null && webId.length()>0){
			btnMgmDiplomat.performClick();
		}
		
		if(intent.getBooleanExtra("isToOpenCoupon", false)){
			// This coupon launch does not ask for a result, unlike the coupon button, which uses
			// REQUEST_MenuEnterCoupon.
			startActivity(new Intent(MenuOnSale.this, MenuEnterCoupon.class));
		}
	}
}
