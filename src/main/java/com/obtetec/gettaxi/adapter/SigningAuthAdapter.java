/*
 * Adapter for a ListView-style list of company sign-in states: each SigningAuth row shows the
 * company name and its authorization state. Row views are reused through convertView, and a
 * ViewTag stored on each view caches its two text views.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.SigningAuth;
import com.obtetec.util.ArrayListAdapter;

import java.util.ArrayList;

/**
 * 企業登入
 */
public class SigningAuthAdapter extends ArrayListAdapter<SigningAuth> {
    public SigningAuthAdapter(Context context, ArrayList<SigningAuth> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag viewTag;
        // A new row is inflated, and its views looked up, only when there is no view to reuse; the
        // tag saves repeated findViewById calls.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_signing_auth, parent, false);
            viewTag = new ViewTag((TextView)convertView.findViewById(R.id.text_company), (TextView)convertView.findViewById(R.id.text_auth_state));
            convertView.setTag(viewTag);
        } else {
            // A reused view already carries the ViewTag that was set when it was first inflated.
            viewTag = (ViewTag) convertView.getTag();
        }

        SigningAuth data = getItem(position);
        // Both fields are set on every call, so a recycled view never shows the previous row's
        // text.
        viewTag.textCompanyName.setText(data.getCompanyName());
        viewTag.textAuthState.setText(data.getAuthState());
        return convertView;
    }


    /**
     * Holds a row's two text views; it is stored with setTag and read back with getTag.
     */
    public class ViewTag {
        public TextView textCompanyName, textAuthState;

        public ViewTag(TextView textCompanyName, TextView textAuthState) {
            this.textCompanyName = textCompanyName;
            this.textAuthState = textAuthState;
        }
    }
}
