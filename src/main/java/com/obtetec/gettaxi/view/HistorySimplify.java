/*
 * Fragment that lists past addresses in a clickable recycler view and hands the tapped entry and
 * its position to a registered listener. onCreateView runs findView, setListener and init in that
 * order, because the list must exist before the click handler and adapter are attached to it. The
 * entries are loaded once per view creation from History.filterHistoryAddr.
 */
package com.obtetec.gettaxi.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.HistorySimplifyRecyclerAdapter;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.History;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.Triple;

import java.util.ArrayList;

public class HistorySimplify extends Fragment {

    private OnHistoryClickListener listener;

    private HistorySimplifyRecyclerAdapter historyAdapter;
    private ClickableRecyclerView listHistory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.view_history_simplify, container, false);
        findView(v);
        setListener();
        init();
        return v;
    }

    private void findView(View v){
        listHistory = v.findViewById(R.id.list_history);
    }
    private void setListener() {
        listHistory.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int id) {
                // The listener is read at click time, so it can be set before or after the view is
                // created. Taps with no listener do nothing.
                if (listener!=null){
                    // The item is cast back to the same triple type that init uses to build the
                    // adapter's list.
                    Triple<Address, String, String> addr = (Triple<Address, String, String>) historyAdapter.getItem(position);
                    listener.onClick(addr, position);
                }
            }
        });
    }

    private void init(){
        // init is reached from onCreateView, so the fragment is attached and requireContext
        // returns a context here.
        ArrayList<Triple<Address, String, String>> historyList = History.filterHistoryAddr(requireContext());
        historyAdapter = new HistorySimplifyRecyclerAdapter(requireContext(), historyList);
        listHistory.setAdapter(historyAdapter);
    }

    public void setOnHistoryClickListener(OnHistoryClickListener listener) {
        this.listener = listener;
    }
    //回傳點選的位置
    public interface OnHistoryClickListener {
        void onClick(Triple<Address, String, String> addrItem,  int position);
    }
}
