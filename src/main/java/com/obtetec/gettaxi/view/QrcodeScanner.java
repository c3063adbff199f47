/*
 * A fragment that inflates the scanner layout and hands that view to the base fragment's
 * onCreateView. It holds a callback that is given a string result.
 */
package com.obtetec.gettaxi.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;

public class QrcodeScanner extends BaseFragment {

    private   SurfaceView surfaceView;
    private   Callback    callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without attaching it, so the fragment framework adds it to the
        // container.
        return super.onCreateView(inflater.inflate(R.layout.view_qrcode_scanner, container, false));
    }

    private void findView(View view) {

    }

    private void init() {

    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Receives the result string.
     */
    public interface Callback {
        void callback(String result);
    }

}
