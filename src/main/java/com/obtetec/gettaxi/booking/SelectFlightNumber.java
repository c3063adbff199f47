/*
 * Lets the user pick a flight number for a given date. It loads the flight list in the background,
 * shows it in a clickable list, and filters it by substring as the user types. Picking an item
 * returns it to the caller under the "selectedFlightNumberInfo" extra with RESULT_OK. Closing sets
 * no result, so the caller gets the default canceled result. A flight chosen earlier and passed in
 * under the same key is written into the search box once the list arrives, which narrows the list
 * to that flight.
 */
package com.obtetec.gettaxi.booking;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.SelectFlightNumberAdapter;
import com.obtetec.gettaxi.asynctask.GetFlightNumberList;
import com.obtetec.gettaxi.bean.FlightNumberInfo;
import com.obtetec.gettaxi.view.ClearableEditText;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SelectFlightNumber extends ModuleActivity {

    public MtaxiButton btnClose;
    public ClearableEditText editText;
    public ClickableRecyclerView recyclerFlightNumber;
    public SelectFlightNumberAdapter selectFlightNumberAdapter;
    public String date;
    public String airport;
    public TextView textNotFound;
    public FlightNumberInfo selectedFlightNumberInfo;
    /**
     * The full, unfiltered list from the last non-empty response. It is null until then, and every
     * filter runs against it.
     */
    public ArrayList<FlightNumberInfo> flightNumberInfoList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_flight_number);
        findView();
        setListener();
        init();
    }

    private void findView() {
        btnClose = (MtaxiButton) findViewById(R.id.btn_back);
        editText = (ClearableEditText) findViewById(R.id.edit_text);
        recyclerFlightNumber = (ClickableRecyclerView) findViewById(R.id.recycler_flight_number);
        textNotFound = (TextView) findViewById(R.id.text_not_found);
    }

    private void setListener() {

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });

        recyclerFlightNumber.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int viewType) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The position indexes the adapter's current list, which may be filtered, so the
                // item returned is the one on screen.
                bundle.putSerializable("selectedFlightNumberInfo", selectFlightNumberAdapter.getItem(position));
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                // The keyboard is hidden before finishing because the search box holds focus.
                hideKeyboard();
                finish();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text filters the list. Clearing the box restores the full list and
                // hides the not-found text.
                if (s.length() > 0 && selectFlightNumberAdapter != null) {
                    filterFlightNumber(String.valueOf(s));
                } else {
                    selectFlightNumberAdapter.setList(flightNumberInfoList);
                    textNotFound.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void init() {
        Intent intent = getIntent();
        // Both date and airport are read, but only date goes into the request.
        selectedFlightNumberInfo = (FlightNumberInfo) intent.getSerializableExtra("selectedFlightNumberInfo");
        date = intent.getStringExtra("date");
        airport = intent.getStringExtra("airport");
        // Focus goes to the search box so the user can type at once.
        editText.requestFocus();
        // The adapter is created before the fetch, so the response callback and the text listener
        // have one to fill.
        selectFlightNumberAdapter = new SelectFlightNumberAdapter(this);
        recyclerFlightNumber.setAdapter(selectFlightNumberAdapter);
        getFlightNumber();
    }

    public final void getFlightNumber() {
        GetFlightNumberList getFlightNumberList = new GetFlightNumberList(new OnTaskCompleted<ArrayList<FlightNumberInfo>>() {
            @Override
            public void onTaskCompleted(ArrayList<FlightNumberInfo> response) {
                // A null or empty response leaves flightNumberInfoList unset, so
                // filterFlightNumber then does nothing.
                if (response != null && response.size() > 0) {
                    flightNumberInfoList = response;
                    selectFlightNumberAdapter.setList(flightNumberInfoList);
                    if (selectedFlightNumberInfo != null) {
                        // Setting the text fires onTextChanged, which filters the newly loaded
                        // list down to matches of the earlier choice.
                        editText.setText(selectedFlightNumberInfo.getFlightNumber());
                    }
                }
            }
        });
        // A one-thread executor runs the request and is shut down right after submission; the
        // queued task still completes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        getFlightNumberList.executeOnExecutor(executor, getFlightNumberList.new Request(date));
        executor.shutdown();
    }

    public final void filterFlightNumber(String s) {
        ArrayList<FlightNumberInfo> result = new ArrayList<>();
        if (flightNumberInfoList != null) {
            for (FlightNumberInfo flightNumberInfo : flightNumberInfoList) {
                // Case-sensitive substring match at any position. Example: "12" matches "AB120"
                // and "XY312" but not "AB210".
                if (flightNumberInfo.getFlightNumber().contains(s)) {
                    result.add(flightNumberInfo);
                }
            }
            selectFlightNumberAdapter.setList(result);
            // The not-found text is shown only when a filter returns zero
            // flights.
            textNotFound.setVisibility(selectFlightNumberAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
