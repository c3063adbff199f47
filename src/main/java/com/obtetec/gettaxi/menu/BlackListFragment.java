/*
 * One fragment class serves two modes, chosen by the "isBlackList" argument. In black-list mode it
 * fetches blocked drivers through GetBlackListDriver on a background executor. Otherwise it reads
 * local trip history from HistoryDb and drops entries marked read-only. Both paths first clear the
 * shared BlackListDriverAdapter and then hand it the new list. Data loads in init during
 * onCreateView and again on every onResume, and the executor is created lazily and shut down in
 * onDestroy.
 */
package com.obtetec.gettaxi.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.BlackListDriverAdapter;
import com.obtetec.gettaxi.asynctask.GetBlackListDriver;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlackListFragment extends BaseFragment {

    public View root;
    public ClickableRecyclerView clickableRecyclerView;
    public boolean isBlackList;
    public BlackListDriverAdapter blackListDriverAdapter;
    public ArrayList<History> blackList = new ArrayList<>();
    private ExecutorService blackListExecutor;

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up changes made while the user was away. On first display this runs
        // just after the load in init, so the data loads twice.
        if (isBlackList) {
            getBlackList();
        } else {
            getHistoryList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (blackListExecutor != null) {
            // shutdown lets a queued or running fetch finish but accepts no new work. Clearing the
            // field lets getBlackList build a fresh executor if the fragment is used again.
            blackListExecutor.shutdown();
            blackListExecutor = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_black_list, container, false);
        findView();
        setListener();
        init();
        return root;
    }

    private void findView() {
        clickableRecyclerView = root.findViewById(R.id.recyclerView_blacklist);
    }

    private void setListener() {
        clickableRecyclerView.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int listId) {
                getParentFragment();
            }
        });
    }

    private void init() {
        Bundle bundle = getArguments();
        // Without arguments, or without the key, the fragment falls back to history mode.
        isBlackList = false;
        if (bundle != null && bundle.containsKey("isBlackList")) {
            isBlackList = bundle.getBoolean("isBlackList");
        }
        if (isBlackList) {
            getBlackList();
        } else {
            getHistoryList();
        }
        // The adapter is built after the load. In history mode it wraps the already filtered
        // blackList field, because the earlier setList was skipped while the adapter was null. In
        // black-list mode the fetch reports back on the main thread later, by which time the
        // adapter exists to receive setList.
        initBlackDriverAdapter();
    }

    public void getHistoryList() {
        if (blackListDriverAdapter != null)
            blackListDriverAdapter.clear();
        HistoryDb historyDb = new HistoryDb(activity);
        historyDb.open();
        // Each call replaces the field with the list returned by HistoryDb rather than filling the
        // old list in place.
        this.blackList = historyDb.getAll(app);
        historyDb.close();
        // Iterator.remove allows entries to be dropped during the walk without a
        // ConcurrentModificationException. Null entries are kept, and only entries with
        // getReadOnly() == 1 are removed.
        for (Iterator<History> iterator = blackList.iterator(); iterator.hasNext(); ) {
            History history = iterator.next();
            if (history != null) {
                if (history.getReadOnly() == 1) {
                    iterator.remove();
                }
            }
        }

        if (blackListDriverAdapter != null)
            blackListDriverAdapter.setList(blackList);
    }

    public void getBlackList() {
        if (blackListDriverAdapter != null)
            blackListDriverAdapter.clear();
        GetBlackListDriver getBlackListDriver = new GetBlackListDriver(app, new OnTaskCompleted<ArrayList<History>>() {
            @Override
            public void onTaskCompleted(ArrayList<History> datas) {
                // A null or empty result leaves the adapter in the cleared state from above, so
                // the list shows as empty.
                if (datas != null && datas.size() > 0 && blackListDriverAdapter != null) {
                    blackListDriverAdapter.setList(datas);
                }
            }
        });

        // All calls share one single-thread executor, released in onDestroy.
        if (blackListExecutor == null || blackListExecutor.isShutdown()) {
            blackListExecutor = Executors.newSingleThreadExecutor();
        }
        getBlackListDriver.executeOnExecutor(blackListExecutor);
    }

    public final void initBlackDriverAdapter() {
        // The adapter gets the mode flag along with whatever list the field holds at this moment.
        blackListDriverAdapter = new BlackListDriverAdapter(app, activity, this, blackList, isBlackList);
        clickableRecyclerView.setAdapter(blackListDriverAdapter);
    }
}
