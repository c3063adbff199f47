/*
 * Shows a list of payment signings in a fragment. Once the view is inflated, lazyLoad either sends
 * a guest to the login flow or shows a loading dialog and runs SigningListGet on a new
 * single-thread executor. When the task reports back, entries whose mode is "4" or "5" are
 * dropped. A non-empty remainder fills the ListView through SigningDetailAdapter; otherwise a note
 * dialog says no data was found.
 */
package com.obtetec.gettaxi.menu;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.SigningDetailAdapter;
import com.obtetec.gettaxi.asynctask.SigningListGet;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class MenuSigningRest extends BaseFragment{
    private ListView signing_list;
    private TaxiApp app;
    private SigningDetailAdapter adapter;
    private View child;

    /**
     * Set only after the view and list are bound, so a lazyLoad call made before onCreateView does
     * nothing.
     */
    private boolean isPrepared;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        child = inflater.inflate(R.layout.pay_signing_mgr_query, container, false);
        signing_list = (ListView) child.findViewById(R.id.signing_list);
        app = ((TaxiApp) getActivity().getApplicationContext());
        // Must be set before lazyLoad, whose first check returns early while this is false.
        isPrepared = true;
        lazyLoad();
        return child;
    }

    protected void lazyLoad() {
        if (!isPrepared)
            return;
        // Guests get the login prompt, and no query is sent.
        if(app.getMemberProfile().isGuest()){
            UiHelper.loginLaterAct(getActivity(), false);
            return;
        }

/**
 * query signing list.
 */
        JDialog.showLoading(getActivity(), getString(R.string.wating));
        SigningListGet listtask = new SigningListGet(app, new OnTaskCompleted<ArrayList<PaySigningBean>>() {
            @Override
            public void onTaskCompleted(ArrayList<PaySigningBean> result) {
                // The loading dialog is closed before either branch runs, so it also goes away
                // when the result is null.
                JDialog.cancelLoading();
                DialogInterface.OnClickListener dialogListenerOK;
                /**
                 * Check if there are any valid signings. If any, sets them
                 * to the adapter.
                 */
                if(result != null&&filterSigning(result).size()>0) {

                    // The filtered list is built again here from the same result. For modes "1",
                    // "4" and "5" it holds only the mode "1" entry.
                    adapter = new SigningDetailAdapter(getContext(), filterSigning(result));
                    signing_list.setAdapter(adapter);
                } else {
                    // The OK button only closes the dialog.
                    dialogListenerOK = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
                    JDialog.showDialog(
                            getActivity(),
                            getString(R.string.note),
                            getString(R.string.data_not_found),
                            getString(R.string.ok),
                            null,
                            dialogListenerOK,
                            false,
                            null
                    );
                }
            }
        });
        // Each load creates its own single-thread executor, and the task receives an empty
        // argument array.
        listtask.executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
    }

    /**
     * Returns a new list of the entries whose mode is neither "4" nor "5", in their original
     * order. Null or empty input gives an empty list.
     */
    private ArrayList<PaySigningBean> filterSigning(ArrayList<PaySigningBean> list){
        ArrayList<PaySigningBean> arrayList = new ArrayList<>();
        if(list!=null&&list.size()>0){
            for(PaySigningBean paySigningBean:list){
                if(!paySigningBean.getMode().equals("5")&&!paySigningBean.getMode().equals("4")){
                    arrayList.add(paySigningBean);
                }
            }
        }
        return arrayList;
    }
}
