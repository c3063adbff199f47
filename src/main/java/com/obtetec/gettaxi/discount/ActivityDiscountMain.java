/*
 * Shows a prepaid discount balance, either for the signing passed in the "signing" extra or, when
 * none is passed, for the app's phone number. onCreate binds views, attaches listeners and then
 * starts an async balance request under a loading dialog. The request's callback writes the
 * balance or shows the server's error. The add button opens ActivityPointAdd with the same
 * signing.
 */
package com.obtetec.gettaxi.discount;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.GetPrepayPpeBalance;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.data.PrePayBalance;
import com.obtetec.gettaxi.mPoint.ActivityPointAdd;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivityDiscountMain extends BaseActivity {

	private MtaxiButton btnBack;
	private TextView textDiscountBillNumber, textDiscountBalance;
	private MtaxiButton btnDiscountAdd;
	private PaySigningBean selectedSigning;
	private LinearLayout layoutDiscountBillNumber;
	
	/**
	 * Runs when the balance request finishes; it always clears the loading dialog, even for a null
	 * response.
	 */
	private OnTaskCompleted<PrePayBalance> getDiscountBalanceHandler = new OnTaskCompleted<PrePayBalance>()
	{
		@Override
		public void onTaskCompleted(PrePayBalance response) {
			
			JDialog.cancelLoading();
			
			if(response != null)
			{
				if(response.isSuccess())
				{
					// Fills the "@balance" placeholder in the string resource, e.g. a balance of
					// 150 becomes "150" in the text.
					textDiscountBalance.setText(getString(R.string.discount_main_bill_balance)
							.replace("@balance", String.valueOf(response.getBalance())));
					
				}
				else
				{
					// A failed response with an empty message shows nothing.
					if(response.getMsg().length() > 0)
					{	
						showInvalidDialog(response.getMsg());
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_discount_main);
		
		findView();
		setListener();
		// Must follow findView and setListener, since init writes to the found views and starts
		// the request.
		init();
		
	}

	private void findView()
	{
		btnBack = (MtaxiButton) findViewById(R.id.btn_back);
		textDiscountBillNumber = (TextView) findViewById(R.id.text_discount_bill_number);
		textDiscountBalance= (TextView) findViewById(R.id.text_discount_balance_title);
		btnDiscountAdd = (MtaxiButton) findViewById(R.id.btn_discount_add);
		layoutDiscountBillNumber = (LinearLayout) findViewById(R.id.layout_discount_bill_number);
	}
	
	private void setListener()
	{
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
		
		btnDiscountAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				Intent intent = new Intent(ActivityDiscountMain.this, ActivityPointAdd.class);
				Bundle bundle = new Bundle();
				bundle.putString("mode", "5");
				// The signing may be null here when the activity was opened without one.
				bundle.putSerializable("signing", selectedSigning);
				
				intent.putExtras(bundle);
				
				startActivity(intent);
				
			}
		});
	}
	
	private void init()
	{
		selectedSigning = (PaySigningBean)this.getIntent().getSerializableExtra("signing");
		
		// The bill-number row is hidden when there is no signing or its number is empty.
		if(selectedSigning != null && selectedSigning.getSigningNo().length() > 0)
		{	
			textDiscountBillNumber.setText(selectedSigning.getSigningNo());
		}
		else
		{
			layoutDiscountBillNumber.setVisibility(View.GONE);
		}
		
		getDiscountBalance();
	}
	
	private void getDiscountBalance()
	{
		JDialog.showLoading(this);
		
		// A new single-thread executor per request, so this task does not wait in any shared
		// queue.
		GetPrepayPpeBalance getPrepayPpeBalance = new GetPrepayPpeBalance(app, getDiscountBalanceHandler);
		ExecutorService balanceExecutor = Executors.newSingleThreadExecutor();
		// Queries by the signing's company id, or by the phone number held by app when no signing
		// was passed.
		getPrepayPpeBalance.executeOnExecutor(balanceExecutor, selectedSigning != null ? selectedSigning.getCompanyId() : app.getPhone());
		// shutdown() lets the queued task finish and then ends the thread.
		balanceExecutor.shutdown();
	}
	
	private void showInvalidDialog(String msg)
	{
		// The dialog's single OK button only dismisses it and leaves the activity open.
		JDialog.showDialog(this, getString(R.string.note), msg, -1, new Object[] {getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		}});
	}
}
