/*
 * Shows the user's past trips from the local history database, leaving out read-only entries, and
 * opens a trip detail screen when a row is tapped. The list is reloaded from the database in
 * onCreateView and on every onResume, so it reflects changes made elsewhere. Guests get the
 * login-later flow instead of a list. For one package name, row taps are switched off.
 */
package com.obtetec.gettaxi.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.TravelHistoryAdapter;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

public class MenuFragmentCommonTravel extends BaseFragment {
    public TaxiApp app;
    public View root;

    public ClickableRecyclerView recyclerHistory;
    public TravelHistoryAdapter travelHistoryAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When a result with request code 90 comes back OK, the same result is passed to the
        // hosting activity, which is then closed.
        if (requestCode == 90 && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.history_list, container, false);

        app = (TaxiApp) getActivity().getApplicationContext();

        findView();
        setListener();
        init();
        return root;
    }

    private void findView(){
        recyclerHistory = (ClickableRecyclerView) root.findViewById(R.id.recycler_history);
    }

    private void setListener(){
        recyclerHistory.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View itemView, int position, int viewType) {
                Intent intent = new Intent(getActivity(), MenuTravelDetail.class);

                Bundle bundle = new Bundle();
                // The tapped history entry is sent along, plus csid and csd from this fragment's
                // arguments when present, each defaulting to an empty string.
                bundle.putSerializable("history", travelHistoryAdapter.getItem(position));
                if(getArguments() != null) {
                    bundle.putString("csid", getArguments().getString("csid", ""));
                    bundle.putString("csd", getArguments().getString("csd", ""));
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void init(){
        // For this package name, the click listener set in setListener is removed, so rows do
        // nothing when tapped.
        if("com.obtetec.callcar".equals(requireContext().getPackageName())){
            recyclerHistory.setOnItemClickListener(null);

        }
        if(app.getMemberProfile().isGuest()) {
            UiHelper.loginLaterAct(getActivity(), false);
        } else {
            // The database is opened only for this read and closed right after.
            HistoryDb historyDb = new HistoryDb(getActivity());
            historyDb.open();
            ArrayList<History> findHistory = historyDb.getAll(app);
            historyDb.close();
            // Entries whose read-only flag is 1 are dropped through the iterator, which allows
            // removal while looping.
            Iterator it = findHistory.iterator();
            while (it.hasNext()) {
                if(((History)it.next()).getReadOnly() == 1)
                    it.remove();
            }
            // A new adapter replaces the old one on every reload.
            travelHistoryAdapter = new TravelHistoryAdapter(activity, findHistory);
            recyclerHistory.setAdapter(travelHistoryAdapter);
        }
    }
}
