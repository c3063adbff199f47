/*
 * Builds a single-choice list from the arguments and returns the picked position through
 * CallBackData. onCreateView runs findView, then setListener, then init: the listeners need the
 * views, and init sets the initial state of Complete last. Complete stays disabled until a row is
 * checked, either by "selectedIndex" or by a tap. Back closes without calling back. Callers read
 * the mode constants through getSelectedTip and getSelectedModeCarType to fill the "mode"
 * argument.
 */
package com.obtetec.gettaxi.booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;

import java.util.ArrayList;

/**
 * Asks the passenger to pick one option for a booked order: a tip (mode getSelectedTip(), labels
 * in "tipList", preselected "selectedIndex") or a car type (mode getSelectedModeCarType(), names
 * in "bookingCarTypeList"). "title" and "msg" head the list. Complete hands the chosen position to
 * CallBackData and closes; without a choice it does nothing.
 */
public class BookingSelectedAlertFragment extends BaseFragment {
    /**
     * Values of the "mode" argument. An absent mode counts as MODE_TIP.
     */
    private static final int MODE_TIP = 0;
    private static final int MODE_CAR_TYPE = 1;

    public View root;
    public MtaxiButton btnBack;
    public MtaxiButton btnComplete;
    public TextView textTitle;
    public TextView textMsg;
    public ListView listOption;
    public CallBackData callBackData;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_booking_selected_alert, container, false);
        findView();
        setListener();
        init();
        return super.onCreateView(root);
    }

    private void findView() {
        btnBack = root.findViewById(R.id.btn_back);
        btnComplete = root.findViewById(R.id.btn_complete);
        textTitle = root.findViewById(R.id.text_title);
        textMsg = root.findViewById(R.id.text_msg);
        listOption = root.findViewById(R.id.list_option);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In single-choice mode the ListView has already checked the tapped row, so
                // Complete can later read it with getCheckedItemPosition.
                btnComplete.setEnabled(true);
            }
        });
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = listOption.getCheckedItemPosition();
                if (position == ListView.INVALID_POSITION) {
                    return;
                }
                // With no callback set, the choice is dropped but the fragment still closes.
                if (callBackData != null) {
                    callBackData.callBackData(position);
                }
                finish();
            }
        });
    }

    private void init() {
        Bundle bundle = getArguments();
        // The fragment must be created with arguments, because init reads them with no null check.
        textTitle.setText(bundle.getString("title", ""));
        textMsg.setText(bundle.getString("msg", ""));

        ArrayList<String> options;
        // Any mode other than MODE_CAR_TYPE, including an absent one, reads "tipList".
        if (bundle.getInt("mode", MODE_TIP) == MODE_CAR_TYPE) {
            options = (ArrayList<String>) bundle.getSerializable("bookingCarTypeList");
        } else {
            options = (ArrayList<String>) bundle.getSerializable("tipList");
        }
        // A missing list becomes an empty one, so no row can be checked and Complete stays
        // disabled.
        if (options == null) {
            options = new ArrayList<>();
        }

        listOption.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listOption.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, options));

        // Only the tip list names a current choice.
        int selectedIndex = bundle.getInt("selectedIndex", -1);
        // An out-of-range index is ignored. For example, selectedIndex 3 with three tips checks
        // nothing.
        if (selectedIndex >= 0 && selectedIndex < options.size()) {
            listOption.setItemChecked(selectedIndex, true);
        }
        // For example, selectedIndex 1 of three tips opens with Complete enabled, while -1 opens
        // with it disabled.
        btnComplete.setEnabled(listOption.getCheckedItemPosition() != ListView.INVALID_POSITION);
    }

    public int getSelectedTip() {
        return MODE_TIP;
    }

    public int getSelectedModeCarType() {
        return MODE_CAR_TYPE;
    }

    public void setCallBackData(CallBackData callBackData) {
        this.callBackData = callBackData;
    }

    public interface CallBackData {
        void callBackData(int position);
    }
}
