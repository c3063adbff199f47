/*
 * Prompts the user about an address passed in the arguments and reports the outcome through a
 * CallBackData listener. Close and skip both report null and close the fragment. The setting
 * button opens MapEditActivity in mode 1 with the address and request code 15, and
 * onActivityResult forwards the edited Address that comes back. callBackData has to be assigned by
 * whoever creates the fragment before any of these paths run.
 */
package com.obtetec.gettaxi.callcar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.view.MtaxiButton;

public class CreateNewAddressFragment extends BaseFragment {

    public View root;

    public MtaxiButton btnClose, btnSkip, btnSetting;
    public TextView textAddress, textMsg;
    public Address address;

    /**
     * Set from outside the fragment. Every button path here, and a successful edit result, call it
     * directly.
     */
    public CallBackData callBackData;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result is forwarded only for request code 15 with RESULT_OK and non-null data. A
        // cancelled edit reports nothing, unlike close and skip, which report null.
        if(requestCode == 15) {
            if(resultCode == Activity.RESULT_OK) {
                if(data != null) {
                    // This local shadows the address field, so the field keeps the address that
                    // init read.
                    Address address = (Address) data.getSerializableExtra("address");
                    callBackData.callBackData(address);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_create_new_address,
                container, false);



        findView();
        setListener();
        init();

        return root;
    }

    private void findView() {
        btnClose = root.findViewById(R.id.btn_close);
        textAddress = root.findViewById(R.id.text_address);
        textMsg = root.findViewById(R.id.text_msg);
        btnSkip = root.findViewById(R.id.btn_skip);
        btnSetting = root.findViewById(R.id.btn_setting);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBackData.callBackData(null);
                finish();
            }
        });
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBackData.callBackData(null);
                finish();
            }
        });
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivityForResult is called on the fragment, so the result comes back to
                // this fragment's onActivityResult.
                Intent intent = new Intent(activity, MapEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("mode", 1);
                bundle.putSerializable("address", address);
                intent.putExtras(bundle);
                startActivityForResult(intent, 15);

            }
        });
    }

    private void init() {
        Bundle bundle = getArguments();
        // The "address" argument is required, because its getDisplay text is shown at once. "msg"
        // is optional.
        address = (Address) bundle.getSerializable("address");

        textAddress.setText(address.getDisplay());
        String msg = bundle.getString("msg");
        textMsg.setText(msg);
    }

    public interface CallBackData {
        /**
         * Receives the edited address, or null when the user closes or skips.
         */
        public void callBackData(Address address);
    }
}
