package com.obtetec.gettaxi.callcar;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.CallCarActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.DoDispatch;
import com.obtetec.gettaxi.asynctask.WorkIdCancel;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.DispatchInfo;
import com.obtetec.gettaxi.dispatch.DispatchDialog;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Quick call from the map home: shows the arguments "origin_address" and "destination_address"
 * (may be null) and dispatches one taxi with the first business and condition, paid in cash where
 * the condition offers it. The ride's search shows over the form (DispatchDialog).
 */
public class FastCallCarFragment extends BaseFragment {
    private static final ExecutorService TASK_EXECUTOR = Executors.newCachedThreadPool();
    private DispatchDialog dispatchDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fast_call_car, container, false);
        ArrayList<Address> points = new ArrayList<>(2);
        points.add((Address) getArguments().getSerializable("origin_address"));
        Address destination = (Address) getArguments().getSerializable("destination_address");
        if (destination != null) {
            points.add(destination);
        }
        UiHelper.setLayoutPoint(root.findViewById(R.id.view_points), points, false, null, false);
        root.findViewById(R.id.btn_close).setOnClickListener(v -> finish());
        root.findViewById(R.id.btn_call_car).setOnClickListener(v -> dispatch(points));
        return onCreateView(root);
    }

    private void dispatch(ArrayList<Address> points) {
        DispatchInfo info = new DispatchInfo();
        info.setPoint(points);
        info.setBusiness(app.getDispatchSettings().getBusiness());
        info.setPayMethodIndex(info.findPaymethodIndex(info.getSelectedCondition(), 0));
        JDialog.showLoading(activity);
        new DoDispatch(app, result -> {
            JDialog.cancelLoading();
            if (result != null && result.isSuccess()) {
                showDispatchDialog(info, result.getWorkId());
            } else {
                JDialog.showDialog(activity, app.getString(R.string.note),
                        result != null && result.getMsg().length() > 0 ? result.getMsg() : app.getString(R.string.call_car_dispatch_api_fail),
                        -1, app.getString(R.string.iknow), (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss());
            }
        }).executeOnExecutor(TASK_EXECUTOR, info);
    }

    /**
     * As CallCarActivity while its ride searches: the search over this form until it is cancelled,
     * the home polls the ride (a car found or a failed search moves on from the home), and after
     * CallCarActivity.DISPATCH_TIME_OUT the search is cancelled and fails (叫車失敗) at once: the
     * cancel takes the ride out of the work list, so no later poll reports it.
     */
    private void showDispatchDialog(DispatchInfo info, String workId) {
        Handler timeOut = new Handler();
        dispatchDialog = new DispatchDialog(activity, app, info) {
            @Override
            public void dismiss() {
                super.dismiss();
                timeOut.removeCallbacksAndMessages(null);
            }
        };
        dispatchDialog.show();
        ((MtaxiActivity) activity).startPollingWorkState(workId, "0");
        timeOut.postDelayed(() -> {
            new WorkIdCancel(app, null).executeOnExecutor(TASK_EXECUTOR, workId);
            ((MtaxiActivity) activity).onFocusWorkSearchFail();
            dispatchDialog.dismiss();
        }, CallCarActivity.DISPATCH_TIME_OUT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dispatchDialog != null) {
            dispatchDialog.dismiss();
        }
    }
}
