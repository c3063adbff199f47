package com.obtetec.GetTaxi;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.tabs.TabLayout;
import com.obtetec.GetTaxi.view.MtaxiButton;
import com.obtetec.util.FixViewPager;
import com.obtetec.util.StrikeThroughSpanTextView;

public class CallCarActivity extends DispatchActivity {
	
	private LinearLayout btnOrigin, btnDest, btnDestHint, viewSlide, viewEstimate, viewTip,viewSigning;
	private TextView textDestHint, textOriginAddr, textDestAddr, textEstimate, textTip,textSigning,titleSigning,textSigningBalance,textCouponBalance,textArriveTime;
    private StrikeThroughSpanTextView textEstimateFare; 
    private MtaxiButton btnCallTaxi, btnOpenCoupon, btnPersonal, btnPay, btnOther, btnCallCarAgent,btnBack,btnRetarget,btnMoreBusiness ;
    private MtaxiButton btnCoupon,btnTip,btnDriverMessage,btnPayMethod;	

    private FixViewPager viewPager;
    private ConstraintLayout constraintLayout;
    private TabLayout tabBusiness;
    private View strokeCoupon,strokeSigning,strokeCouponBalance;
    private CheckBox cbBonus;	
    private LinearLayout btnSigning;	

	/**
	 * Must run after the content view is set. Otherwise every lookup returns null and later use of
	 * these fields fails. Each result is cast to its field's type, so a layout view of a different
	 * class throws ClassCastException here.
	 */
	private void findView() {        	
		btnBack = findViewById(R.id.btn_back);
		tabBusiness = findViewById(R.id.tab_business);
		btnMoreBusiness = findViewById(R.id.btn_more_business);		
		btnRetarget = findViewById(R.id.btn_retarget);
		btnCallTaxi = findViewById(R.id.btn_call_car);
		btnDriverMessage = findViewById(R.id.btn_driver_message);		
		btnPayMethod = findViewById(R.id.btn_paymethod);
		cbBonus = findViewById(R.id.checkbox_bonus);
		btnSigning = findViewById(R.id.btn_signing);
    	titleSigning = findViewById(R.id.title_signing);		
		btnCoupon = findViewById(R.id.btn_coupon);
		textEstimate = findViewById(R.id.text_estimate);
		textEstimateFare = findViewById(R.id.text_estimate_fare);
		viewTip = findViewById(R.id.view_tip);
		btnTip = findViewById(R.id.btn_tip);
		textTip = findViewById(R.id.text_tip);
		viewSlide = findViewById(R.id.view_slide_menu);
		viewEstimate = findViewById(R.id.view_estimate);
		viewSigning = findViewById(R.id.view_signing);
    	strokeSigning = findViewById(R.id.stroke_signing);		
    	strokeCoupon = findViewById(R.id.stroke_coupon);		
		viewPager = findViewById(R.id.viewPager);
		textDestAddr = findViewById(R.id.text_dest_address);
		constraintLayout = findViewById(R.id.constraint);
	    btnOrigin = findViewById(R.id.btn_origin);
	    btnDest = findViewById(R.id.btn_dest);
        btnDestHint = findViewById(R.id.btn_dest_hint);
        textDestHint = findViewById(R.id.text_dest_hint);

        // These lookups return null if the current layout has no view with the given id.
        btnOpenCoupon = findViewById(R.id.btn_open_coupon);
        btnPersonal = findViewById(R.id.btn_personal);
        btnPay = findViewById(R.id.btn_pay);
        btnOther = findViewById(R.id.btn_other);	
	        
        // Searched inside btnOrigin rather than the whole activity, so these ids resolve to the
        // children of the origin row. This step must stay after btnOrigin is assigned, or the call
        // runs on null.
        textOriginAddr = btnOrigin.findViewById(R.id.text_address);
        textArriveTime = btnOrigin.findViewById(R.id.text_arrive_time);
        
        
        textSigning = findViewById(R.id.text_signing);
        textSigningBalance = findViewById(R.id.text_signing_balance);      
        btnCallCarAgent = findViewById(R.id.btn_call_car_agent);
        textCouponBalance = findViewById(R.id.text_coupon_balance);   
        strokeCouponBalance = findViewById(R.id.stroke_coupon_balance);                
    }
    
}
