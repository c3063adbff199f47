/*
 * Redeems the code passed in the "qrid" argument as soon as the view is built, then sends the user
 * to another screen based on the outcome. onCreateView inflates the layout and calls init, which
 * reads the argument and starts DoEBillRedeem on its own single-thread executor. The task's
 * callback waits one second through a Handler before it acts. A success with page id
 * "voucher_usable" opens SigningListActivity, any other success opens DiscountMainRecordActivity,
 * and a failure shows the server message in a dialog whose button routes by page id. A null result
 * does nothing, so the screen stays open.
 */
package com.obtetec.gettaxi.Signing;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.DoEBillRedeem;
import com.obtetec.gettaxi.discount.DiscountMainRecordActivity;
import com.obtetec.util.JDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EBillRedeemFragment extends BaseFragment {

    public String qrid;
    public View root;

    public EBillRedeemFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_ebill_redeem, container, false);
        findView();
        setListener();
        init();
        return root;
    }

    private void init() {
        Bundle bundle = getArguments();
        // A missing key yields an empty string rather than null, and that string is still sent in
        // the request.
        qrid = bundle.getString("qrid", "");
        redeemEBill();
    }

    public final void redeemEBill(){
        DoEBillRedeem doEBillRedeem = new DoEBillRedeem(app, new OnTaskCompleted<DoEBillRedeem.Response>() {
            @Override
            public void onTaskCompleted(final DoEBillRedeem.Response result) {
                if(result != null){
                    // A no-argument Handler posts to the looper of the thread that runs this
                    // callback. The one-second delay comes before any check or navigation.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(result.isSuccess()){
                                // Only the exact id "voucher_usable" leads to the signing list.
                                // Every other id on success leads to the discount record screen.
                                if(result.getPageId().equals("voucher_usable")) {
                                    // Nothing is done once detached.
                                    if(isAdded()) {
                                        // The fragment is closed before the next screen starts,
                                        // and the new intent carries isEbqrRedeem set to true.
                                        finish();
                                    Intent intent = new Intent(activity, SigningListActivity.class);
                                    Bundle bundle = new  Bundle();
                                    bundle.putBoolean("isEbqrRedeem", true);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    }
                                }else if(isAdded()){
                                    finish();
                                    Intent intent = new Intent(activity, DiscountMainRecordActivity.class);
                                    startActivity(intent);
                                }
                            }else{
                                if(isAdded()) {
                                    finish();
                                    // The dialog is shown after finish(), so its button starts
                                    // activities through activity and not through the fragment,
                                    // which may no longer be attached. The -1 is passed to JDialog
                                    // as it stands.
                                    JDialog.showDialog(activity, app.getString(R.string.note), result.getMessage(), -1, app.getString(R.string.understand),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Unlike the success path, page id is null-checked
                                                    // here. A null id or any id other than the two shown
                                                    // only closes the dialog.
                                                    if(result.getPageId() != null && result.getPageId().equals("voucher_usable")) {
                                                        Intent intent = new Intent(activity, SigningListActivity.class);
                                                        Bundle bundle = new  Bundle();
                                                        bundle.putBoolean("isEbqrRedeem", true);
                                                        intent.putExtras(bundle);
                                                        activity.startActivity(intent);
                                                    }else if(result.getPageId() != null && result.getPageId().equals("discount_record")){
                                                        Intent intent = new Intent(activity, DiscountMainRecordActivity.class);
                                                        activity.startActivity(intent);
                                                    }
                                                }
                                            });
                                }
                            }
                        }
                    }, 1000);
                }
            }
        });

        // A new single-thread executor is made on every call and is shut down once the task is queued.
        ExecutorService es1 = Executors.newSingleThreadExecutor();
        // Request is an inner class of the task, so it has to be built through the doEBillRedeem
        // instance.
        doEBillRedeem.executeOnExecutor(es1, doEBillRedeem.new Request(qrid));
        // shutdown does not cancel the queued task. The thread ends after that one task finishes.
        es1.shutdown();
    }

    private void findView() {
    }

    private void setListener() {
    }
}
