/*
 * Offers two ways to continue when a payment has to change: one attributed to the customer and one
 * to the driver. init reads the work, the amount, the "old" value and the optional prefare and tip
 * from the arguments, and it relabels the driver option when the work's pay method is 3. Both
 * choices first close the fragment and call cancelPay(true) on the host, which is cast to OnCar.
 * The driver choice opens either the paper-signing screen or the driver-refused screen. The
 * customer choice asks the host to switch to PAGE_MPAY with a bundle of the work's identifiers.
 */
package com.obtetec.gettaxi.callcar;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.TmpMpayBean;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.pay.PayMpayDriverRefused;
import com.obtetec.gettaxi.pay.PayMpayPaperSigning;
import com.obtetec.gettaxi.view.MtaxiButton;

public class ChangePayMethodFragment extends BaseFragment {

    public View root;

    public MtaxiButton btnClose, btnCustomerReason, btnDriverReason;
    public TextView textDriverReasonMsg;
    public Work work;
    /**
     * After init, old is never null because it defaults to an empty string. tip stays null unless
     * the arguments carry it.
     */
    public String amt, old, tip;
    public PreFare preFare;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_change_paymethod,
                container, false);

        findView();
        setListener();
        init();

        return root;
    }

    private void findView() {
        btnClose = root.findViewById(R.id.btn_close);
        btnCustomerReason = root.findViewById(R.id.btn_customer_reason);
        btnDriverReason = root.findViewById(R.id.btn_driver_reason);
        textDriverReasonMsg = root.findViewById(R.id.text_driver_reason_msg);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnDriverReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish and the host callback run before any new screen is started. The cast
                // throws ClassCastException if the host activity is not an OnCar.
                finish();
                ((OnCar) activity).cancelPay(true);

                // Pay method 3 is the same case that relabels this button in init. That path needs
                // storage permission before the paper-signing screen opens; without it, this tap
                // only requests the permission.
                if(work.getPayState().getPaymethod()==3){
                    if(checkStoragePermission()){
                        Intent intent = new Intent(activity, PayMpayPaperSigning.class);
                        startActivity(intent);
                    }else{
                        requestStoragePermission();
                    }
                }else{
                    // A fresh TmpMpayBean is placed on the app before the driver-refused screen
                    // starts, and it replaces any previous one.
                    app.mTmpMpayBean = new TmpMpayBean();
                    Intent intent = new Intent(activity, PayMpayDriverRefused.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("workId", work.getWorkId());

                    // prefare and tip are passed on only when present, so the next screen sees the
                    // same optional keys that this fragment received.
                    if (preFare != null) {
                        bundle.putSerializable("prefare", preFare);
                    }
                    if (tip != null && tip.length() > 0) {
                        bundle.putString("tip", tip);
                    }
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            }
        });
        btnCustomerReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
                ((OnCar) activity).cancelPay(true);

                Bundle bundle = new Bundle();

                // sid and mvpn both carry the car's carNo5 value, and qrid and dphwid both carry
                // the work id. encode is fixed at "3".
                bundle.putString("sid", work.getCarInfo().getCarNo5());
                bundle.putString("mvpn", work.getCarInfo().getCarNo5());
                bundle.putString("encode", "3");
                bundle.putString("amt", amt);


                // A non-empty old is forwarded as it is. Otherwise the host's isLockDiscountPay
                // flag is sent instead, so exactly one of the two keys is set.
                if (old.length() > 0) {
                    bundle.putString("old", old);
                } else {
                    bundle.putBoolean("isLockDiscountPay", ((OnCar) activity).isLockDiscountPay());
                }
                bundle.putString("qrid", work.getWorkId());
                bundle.putString("dphwid", work.getWorkId());
                bundle.putBoolean("showChangeCashMsg", true);

                if (tip != null && tip.length() > 0) {
                    bundle.putString("tip", tip);
                }

                if (preFare != null) {
                    bundle.putSerializable("prefare", preFare);
                }
                // Navigation goes through the host activity's changePage with PAGE_MPAY, not
                // through startActivity, and it passes null as the third argument.
                activity.changePage(Page.PAGE_MPAY, bundle, null);
            }
        });
    }

    private void init() {
        Bundle bundle = getArguments();
        // The arguments have to carry a Serializable "work"; amt is null if it is absent.
        work = (Work) bundle.getSerializable("work");
        amt = bundle.getString("amt");
        old = bundle.getString("old", "");

        if(bundle.containsKey("prefare")) {
            preFare = (PreFare) bundle.getSerializable("prefare");
        }

        if(bundle.containsKey("tip")) {
            tip = bundle.getString("tip");
        }

        // Only the label and the message change here. The click handler checks the same pay method
        // again to pick which screen to open.
        if(work.getPayState().getPaymethod()==3){
            btnDriverReason.setText(app.getString(R.string.mpay_customer_service_paper_signing_bill));
            textDriverReasonMsg.setText(app.getString(R.string.mpay_customer_service_paper_signing_bill_comment));
        }
    }

    public interface CallBackData {
    }
}
