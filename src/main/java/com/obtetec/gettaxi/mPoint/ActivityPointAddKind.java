/*
 * Lets the user choose which kind of point to add; both choices open ActivityPointAdd, and the
 * only difference is the "mode" extra, "5" for the discount button and "0" for the mPoint button.
 * The back button just closes the screen.
 */
package com.obtetec.gettaxi.mPoint;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;

public class ActivityPointAddKind extends BaseActivity {

	private MtaxiButton btnBack;
	private MtaxiButton btnDiscountAdd;
	private MtaxiButton btnMPointAdd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point_add_kind);
		findView();
		setListener();
		init();
	}

	private void findView() {
		btnBack = findViewById(R.id.btn_back);
		btnDiscountAdd = findViewById(R.id.btn_discount_add);
		btnMPointAdd = findViewById(R.id.btn_mpoint_add);
	}

	private void setListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnDiscountAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityPointAddKind.this, ActivityPointAdd.class);
				Bundle bundle = new Bundle();
				// ActivityPointAdd reads this extra, so changing the value changes which kind of
				// point is added.
				bundle.putString("mode", "5");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		btnMPointAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityPointAddKind.this, ActivityPointAdd.class);
				Bundle bundle = new Bundle();
				bundle.putString("mode", "0");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	/**
	 * Empty, but onCreate still calls it after findView and setListener.
	 */
	private void init() {

	}

}
