/*
 * Builds the raised-fare notice, puts the surcharge percent in place of "@percent" in the message,
 * closes on the button, and returns the view that the base class's onCreateView(root) makes from
 * it.
 */
package com.obtetec.gettaxi.callcar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;

/**
 * Notice that the fixed fare is raised: argument "addFarePercent" is the fare multiple (e.g. "1.2"
 * shows 20%). The button closes the notice.
 */
public class PreFareAddFareFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pre_fare_add_fare, container, false);
        long percent = 0;
        try {
            // The multiple minus one, times 100, rounded: "1.2" gives about 20.000000000000004,
            // which rounds to 20. A missing argument reads as "1" and gives 0, and text that does
            // not parse keeps the 0.
            percent = Math.round((Double.parseDouble(getArguments().getString("addFarePercent", "1")) - 1) * 100);
        } catch (NumberFormatException ignored) {
        }
        ((TextView) root.findViewById(R.id.text_msg)).setText(app.getString(R.string.pre_fare_add_fare_msg).replace("@percent", String.valueOf(percent)));
        root.findViewById(R.id.btn_ok).setOnClickListener(v -> finish());
        return onCreateView(root);
    }
}
