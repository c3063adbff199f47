/*
 * Lists delivery addresses taken from the account's call-case orders and, when one is tapped,
 * returns it to the hosting activity and finishes. Credentials, extension and the current address
 * id come in through newInstance's arguments, and the id is handed to the adapter. Orders are
 * requested with type "delivery" once in onCreateView and again on every onResume. Each response
 * is turned into addresses by getCallCaseOrderHandler, and the result bundle carries tab index 1
 * and tab name "Delivery".
 */
package com.obtetec.gettaxi.callcase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.GetCallCaseOrder;
import com.obtetec.gettaxi.callcase.adapter.CallCaseAddressAdapter;
import com.obtetec.gettaxi.callcase.data.CallCaseAddress;
import com.obtetec.gettaxi.callcase.data.CallCaseOrder;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class CallCaseAddressDelivery extends BaseFragment {
    public View root;
    public CallCaseAddress selectCallCaseAddress;
    public CallCaseAddressAdapter callCaseAddressAdapter;
    public ClickableRecyclerView clickableRecyclerView;
    /**
     * Shared with the adapter at construction; the handler appends to it and then passes it back
     * through setList.
     */
    public ArrayList<CallCaseAddress> callCaseAddressList = new ArrayList<>();
    public String userAccount, userPassword, userExtension, callCaseAddressId;

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again whenever the fragment becomes visible, in addition to the fetch in init.
        getGetCallCaseList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_booking_state, container, false);

        findView();
        setListener();
        init();

        return root;
    }

    private void findView() {
        clickableRecyclerView = root.findViewById(R.id.recyclerView);
    }

    private void setListener() {
        clickableRecyclerView.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View v, int position, int type) {
                // The clicked position indexes the adapter's current items.
                selectCallCaseAddress = callCaseAddressAdapter.getItem(position);
                setResult();
            }
        });
    }

    private void init() {
        // newInstance sets these arguments; each key falls back to an empty string if it is
        // absent.
        Bundle bundle = getArguments();
        userAccount = bundle.getString("userAccount", "");
        userPassword = bundle.getString("userPassword", "");
        userExtension = bundle.getString("userExtension", "");
        callCaseAddressId = bundle.getString("callCaseAddressId", "");

        // This only starts the request. Its handler dereferences callCaseAddressAdapter, which
        // initAdapter creates on the next line.
        getGetCallCaseList();
        initAdapter();
    }

    private void initAdapter() {
        if (callCaseAddressList != null) {
            callCaseAddressAdapter = new CallCaseAddressAdapter(activity, callCaseAddressList);
            clickableRecyclerView.setAdapter(callCaseAddressAdapter);
            callCaseAddressAdapter.setCallCaseAddressId(callCaseAddressId);
        }
    }

    public final OnTaskCompleted<ArrayList<CallCaseOrder>> getCallCaseOrderHandler = new OnTaskCompleted<ArrayList<CallCaseOrder>>() {
        public void onTaskCompleted(ArrayList<CallCaseOrder> result) {
            // The adapter is cleared before the result is checked, and setList is skipped when the
            // result is null or empty.
            callCaseAddressAdapter.clear();

            if (result != null && result.size() > 0) {
                for (CallCaseOrder callCaseOrder : result) {
                    // The id is the order id plus the suffix "delivery", so order 42 yields
                    // "42delivery" here and "42Pickup" in the pickup list. Only the deliver fields
                    // of each order are used.
                    callCaseAddressList.add(new CallCaseAddress(callCaseOrder.getId()+"delivery", callCaseOrder.getDeliverCompany(), callCaseOrder.getDeliverContact(), callCaseOrder.getDeliverAddress(), callCaseOrder.getDeliverPhone(), callCaseOrder.getDeliverExtension(), callCaseOrder.getDeliverCellphone()));
                }

                callCaseAddressAdapter.setList(callCaseAddressList);
            }
        }
    };

    public final void getGetCallCaseList() {
        GetCallCaseOrder getCallCaseOrder = new GetCallCaseOrder(getCallCaseOrderHandler);
        // The last request value is "delivery"; the pickup list sends "pickup" instead.
        getCallCaseOrder.executeOnExecutor(Executors.newSingleThreadExecutor(), getCallCaseOrder.new Request(userAccount, userPassword, userExtension, "delivery"));
    }

    private void setResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Tab index 1 and the name "Delivery" let the receiver tell this selection apart from a
        // pickup one, which uses index 0.
        bundle.putInt("tabIndex", 1);
        bundle.putSerializable("selectCallCaseAddress", selectCallCaseAddress);
        bundle.putString("callCaseTab", "Delivery");
        intent.putExtras(bundle);
        activity.setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Packs the four values that init reads back; the fragment expects to be built this way.
     */
    public static CallCaseAddressDelivery newInstance(String userAccount, String userPassword, String userExtension, String callCaseAddressId) {
        Bundle bundle = new Bundle();
        bundle.putString("userAccount", userAccount);
        bundle.putString("userPassword", userPassword);
        bundle.putString("userExtension", userExtension);
        bundle.putString("callCaseAddressId", callCaseAddressId);

        CallCaseAddressDelivery callCaseAddressDelivery = new CallCaseAddressDelivery();
        callCaseAddressDelivery.setArguments(bundle);
        return callCaseAddressDelivery;
    }
}
