/*
 * Fragment that lists the member's used e-signing records and opens one for editing. Loading is
 * lazy: lazyLoad records that the view is ready and fetches only when the fragment is visible,
 * sending guests to the login prompt instead. getUsedSigning shows a loading dialog and runs
 * QryUsedSigning in the background. getUsedSigningHandler then filters the results, rebuilds the
 * list adapter and closes the dialog. Returning from the edit screen with RESULT_OK triggers a
 * fresh load.
 */
package com.obtetec.gettaxi.menu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtetec.gettaxi.LazyFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.SigningRecentAdapter;
import com.obtetec.gettaxi.asynctask.QryUsedSigning;
import com.obtetec.gettaxi.bean.PayUsedSigningBean;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.Executors;

/**
 * 已使用的電子簽單
 */

public class MenuSigningUsed extends LazyFragment {
    public View root;
    public ListView signingList;

    /**
     * Filtered records that back the adapter; itemClick indexes into this list, so it must match
     * what the ListView shows.
     */
    public ArrayList<PayUsedSigningBean> signinglist;
    public SigningRecentAdapter adapter;
    public boolean isPrepared;
    public TaxiApp app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.pay_signing_mgr_rec, container, false);
        // Application context cast to TaxiApp, used for strings, the member profile and the query
        // task.
        app=(TaxiApp)getActivity().getApplicationContext();
        findView();
        lazyLoad();
        return root;
    }

    private void findView() {
        signingList = root.findViewById(R.id.signing_rec_list);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the one itemClick uses, so a successful edit reloads the list.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getUsedSigning();
        }
    }

    @Override
    public void lazyLoad() {
        // isPrepared is set before the visibility check; isVisible comes from LazyFragment, so an
        // invisible fragment returns here without loading.
        isPrepared = true;
        if (!isVisible) {
            return;
        }
        if(app.getMemberProfile().isGuest()){
            UiHelper.loginLaterAct(getActivity(),false);
        }else {
            getUsedSigning();
        }
    }

    // 取得使用過的電子簽單
    public final void getUsedSigning() {
        JDialog.showLoading(getActivity(), app.getString(R.string.waiting));

        // Each call creates a new single-thread executor just for this task.
        new QryUsedSigning(app,getUsedSigningHandler).executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    public OnTaskCompleted<ArrayList<PayUsedSigningBean>> getUsedSigningHandler = new OnTaskCompleted<ArrayList<PayUsedSigningBean>>() {
        @Override
        public void onTaskCompleted(ArrayList<PayUsedSigningBean> results) {
            try {
                // The adapter is rebuilt from the filtered list on every load instead of being
                // updated in place.
                signinglist = filterSigning(results);

                adapter = new SigningRecentAdapter(app, signinglist);
                adapter.notifyDataSetChanged();
                signingList.setAdapter(adapter);
                signingList.setOnItemClickListener(itemClick);

                // Header and footer are appended only when none exist, so reloading after an edit
                // does not stack extra spacer views.
                if (signingList.getHeaderViewsCount() == 0) {
                    UiHelper.appendListViewHeader(getContext(), signingList, 25, null, false);
                }
                if (signingList.getFooterViewsCount() == 0) {
                    UiHelper.appendListViewFooter(getContext(), signingList, 10, null, false);
                }
            } catch (Exception ex) {
                // Any exception while binding the list shows the no-records note instead.
                JDialog.showDialog(getActivity(), app.getString(R.string.note),
                        app.getString(R.string.esigning_no_rec),
                        app.getString(R.string.ok),
                        null, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramDialogInterface,
                                        int paramInt) {
                        paramDialogInterface.dismiss();
                    }
                }, false, null);
            }

            // Runs after both the success and the failure path, so the loading dialog from
            // getUsedSigning is always closed.
            JDialog.cancelLoading();
        }
    };

    /**
     * Keeps every record whose bill type is neither "5" nor "4", in the original order. A null or
     * empty input gives an empty list, never null.
     */
    private ArrayList<PayUsedSigningBean> filterSigning(ArrayList<PayUsedSigningBean> signingList) {
        ArrayList<PayUsedSigningBean> validSigning = new ArrayList<>();

        if (signingList != null && signingList.size() > 0) {
            for (PayUsedSigningBean signing : signingList) {
                if (!signing.getBillType().equals("5") && !signing.getBillType().equals("4")) {
                    validSigning.add(signing);
                }
            }
        }

        return validSigning;
    }

    public AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // List positions include header views, so the header count is subtracted; with one
            // header, position 1 maps to the first record.
            PayUsedSigningBean usedSigningBean = signinglist.get(position - signingList.getHeaderViewsCount());

            Intent intent = new Intent(getActivity(), MenuEditUsedSigning.class);
            Bundle bundle = new Bundle();
            // The record goes to the edit screen as a Serializable extra under the key
            // used_signing.
            bundle.putSerializable("used_signing", usedSigningBean);
            intent.putExtras(bundle);

            startActivityForResult(intent, 1);
        }
    };
}
