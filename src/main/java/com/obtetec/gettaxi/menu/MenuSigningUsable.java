/*
 * Fetches the signing list with SigningListGet on a background thread and shows the usable entries
 * through SigningDetailAdapter, or a not-found dialog when none remain.
 */
package com.obtetec.gettaxi.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obtetec.gettaxi.LazyFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.SigningDetailAdapter;
import com.obtetec.gettaxi.asynctask.SigningListGet;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 可使用的電子簽單
 * Lists the member's signing accounts, leaving out modes "4" and "5", once the tab is visible.
 */
public class MenuSigningUsable extends LazyFragment {

    /**
     * Static single thread, so loads from every instance of this tab queue one after another.
     */
    private static final ExecutorService LOAD_EXECUTOR = Executors.newSingleThreadExecutor();

    public ListView signingList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pay_signing_mgr_query, container, false);
        signingList = root.findViewById(R.id.signing_list);
        // Loads here only if isVisible is already set; otherwise lazyLoad returns at once.
        lazyLoad();
        return root;
    }

    @Override
    public void lazyLoad() {
        if (!isVisible) {
            return;
        }
        // Guests get the login prompt instead of a request.
        if (app.getMemberProfile().isGuest()) {
            UiHelper.loginLaterAct(getActivity(), false);
            return;
        }
        JDialog.showLoading(getActivity(), app.getString(R.string.waiting));
        new SigningListGet(app, result -> {
            JDialog.cancelLoading();
            ArrayList<PaySigningBean> usable = new ArrayList<>();
            // A null result is treated like an empty list, so it also ends in the not-found
            // dialog.
            if (result != null) {
                for (PaySigningBean signing : result) {
                    // For example, entries with modes "1", "4" and "5" leave only the "1" entry.
                    if (!signing.getMode().equals("5") && !signing.getMode().equals("4")) {
                        usable.add(signing);
                    }
                }
            }
            if (usable.size() > 0) {
                // Each load sets a new adapter, replacing what the list showed before.
                signingList.setAdapter(new SigningDetailAdapter(getContext(), usable));
            } else {
                JDialog.showDialog(getActivity(), app.getString(R.string.note), app.getString(R.string.data_not_found),
                        app.getString(R.string.ok), null, null, false, null);
            }
        }).executeOnExecutor(LOAD_EXECUTOR);
    }
}
