/*
 * Lists PpeNegoMsgBean items and hands the tapped one to a registered Callback. onCreateView
 * inflates the layout, binds the views, attaches the listeners and then builds the adapter in
 * init. The listeners read negoAdapter only when a click happens, so creating the adapter after
 * them works. The list comes as a serializable ArrayList under the "nego" argument, and without
 * that argument the fragment closes at once.
 */
package com.obtetec.gettaxi.Signing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.NegoAdapter;
import com.obtetec.gettaxi.bean.PpeNegoMsgBean;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;

public class SelectNego extends BaseFragment{
    public MtaxiButton btnClose;
    public ClickableRecyclerView listSigning;
    public NegoAdapter negoAdapter;
    public Callback callback;

    public SelectNego() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_select_nego, container, false);
        findView(view);
        setListener();
        init();
        // The inflated view goes through BaseFragment's onCreateView(View) overload, and whatever
        // that returns is what the fragment shows.
        return super.onCreateView(view);
    }

    public final void findView(View view) {
        btnClose = (MtaxiButton) view.findViewById(R.id.btn_close);
        listSigning = (ClickableRecyclerView) view.findViewById(R.id.list_nego);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listSigning.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int type) {
                // If no callback was registered, a tap is ignored and the fragment stays open.
                // With a callback, the item is delivered first and the fragment is closed
                // afterwards.
                if(callback != null) {
                    callback.callback(negoAdapter.getItem(position));
                    finish();
                }
            }
        });
    }

    private void init() {
        Bundle bundle = getArguments();
        // With no arguments, or no "nego" key, the fragment finishes and negoAdapter stays null.
        if(bundle == null || !bundle.containsKey("nego")){
            finish();
            return;
        }
        // The serializable is cast unchecked to ArrayList; a value of any other type would throw
        // ClassCastException here.
        negoAdapter = new NegoAdapter(activity, (ArrayList<PpeNegoMsgBean>) bundle.getSerializable("nego"));
        listSigning.setAdapter(negoAdapter);
    }

    /**
     * The caller must set this before the user taps a row; otherwise the tap has no effect.
     */
    public void setCallback(Callback callback){ this.callback = callback;}

    public interface Callback {
        void callback(PpeNegoMsgBean nego);
    }
}
