/*
 * Shows the canned-message bar. onCreateView inflates the layout, findView stores the
 * RecyclerView, and init attaches a new CanMsgAdapter. findView must run first, since
 * initCanMsgAdapter uses the view it stores.
 */
package com.obtetec.gettaxi.chatting.canmsg;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;

public class CanMsgBarFrag extends Fragment {
    public RecyclerView cannedMsgRecyclerView;
    public View rootView;
    public CanMsgAdapter canMsgAdapter;

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        rootView = inf.inflate(R.layout.chat_frag_can_msg, container, false);
        findView();
        init();
        return rootView;
    }

    public final void findView(){
        cannedMsgRecyclerView = (RecyclerView) rootView.findViewById(R.id.id_chat_canmsg_recyclerView);
    }

    public final void init(){
        initCanMsgAdapter();
    }

    public final void initCanMsgAdapter() {
        // The host activity is passed down so that a row click can reach it when it is a
        // ChatActivity.
        canMsgAdapter = new CanMsgAdapter(getActivity());
        cannedMsgRecyclerView.setAdapter(canMsgAdapter);
    }
}
