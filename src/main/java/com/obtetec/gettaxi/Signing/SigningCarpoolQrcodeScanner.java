/*
 * Lets the user scan a QR code through a child scanner fragment, then hands the decoded text to a
 * registered Callback and closes itself; the close button also closes it without a result.
 * onCreateView first looks up the views, then wires the close button, then registers this fragment
 * as the scanner's result listener, in that order, since the later steps use the fields the lookup
 * sets.
 */
package com.obtetec.gettaxi.Signing;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.BarcodeScanner.BarcodeScanner;
import com.obtetec.gettaxi.view.MtaxiButton;

public class SigningCarpoolQrcodeScanner extends BaseFragment implements BarcodeScanner.BarcodeResult {
	private Callback callback;

	private MtaxiButton btnClose;
	private BarcodeScanner barcodeScanner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_signing_rider_qrcode_scanner, container, false);

		findView(view);
		setListener();
		init();

		return super.onCreateView(view);
	}

	private void findView(View view) {
		btnClose = (MtaxiButton) view.findViewById(R.id.btn_close);
		// The scanner is a child fragment declared in the layout, so it comes from the child
		// fragment manager rather than the view tree.
		barcodeScanner = (BarcodeScanner) getChildFragmentManager().findFragmentById(R.id.qrcode_scanner);
	}

	private void setListener() {
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void init() {
		barcodeScanner.setCallback(this);
	}

	@Override
	public void callback(Result result, Bitmap qrcodeImage) {
		// Only the decoded text is passed on, and the captured image is dropped; setCallback must
		// have been called before a scan arrives.
		callback.callback(result.getText());
		finish();
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public interface Callback {
		void callback(String qrCode);
	}
}
