package com.obtetec.gettaxi.view.BarcodeScanner;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeView;

/**
 * Camera fragment that scans one barcode or QR code and hands its decoded result and picture to
 * the callback. Scanning runs only while the fragment is resumed.
 */
public class BarcodeScanner extends Fragment {
    private BarcodeView barcodeView;
    private BarcodeResult callback;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        barcodeView = new BarcodeView(requireContext());
        barcodeView.decodeSingle(result -> {
            if (callback != null) {
                callback.callback(result.getResult(), result.getBitmap());
            }
        });
        return barcodeView;
    }

    @Override
    public void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    public void setCallback(BarcodeResult callback) {
        this.callback = callback;
    }

    public interface BarcodeResult {
        void callback(Result result, Bitmap qrcodeImage);
    }
}
