/*
 * Lets the user pick a booking partner route from a searchable list and hands the choice back to
 * the calling screen as an activity result. onCreate binds the views, attaches the listeners, then
 * builds the adapter and starts GetBookingPartnerRoute. The request's callback either fills the
 * adapter or shows a note dialog that closes the screen. Each edit to the search box re-filters
 * the adapter, and tapping a row returns that row's route under the "route" extra with RESULT_OK.
 */
package com.obtetec.gettaxi.booking;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.GetBookingPartnerRoute;
import com.obtetec.gettaxi.data.BookingPartnerRoute;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ArrayListFilterRecyclerAdapter;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

public class BookingPartnerRouteActivity extends BaseActivity {

    /**
     * Assigned in setupAdapter; the search and click listeners read this field when they fire, not
     * when they are attached, so the later assignment still reaches them.
     */
    public BookingPartnerRouteAdapter adapter;

    public MtaxiButton btnClose;
    public EditText editSearch;
    public ClickableRecyclerView recyclerView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_partner_route);
        // Views must be bound before setListener attaches listeners to them and setupAdapter hands
        // the recycler its adapter.
        findView();
        setListener();
        setupAdapter();
    }

    // region private function
    private void findView(){
        btnClose = findViewById(R.id.btn_close);
        editSearch = findViewById(R.id.edit_search);
        recyclerView = findViewById(R.id.list);
    }

    private void setListener(){
        btnClose.setOnClickListener((v) -> {
            finish();
        });

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, so each keystroke re-filters the list through
                // BookingPartnerRouteAdapter.filter.
                adapter.filter(s);
            }
        });

        recyclerView.setOnItemClickListener((View view, int position, int id) -> {
            BookingPartnerRoute route = adapter.getItem(position);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The caller reads the chosen route from the result Intent under the key "route" once
            // this activity finishes.
            bundle.putSerializable("route", route);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
    }

    public final void setupAdapter() {
        adapter = new BookingPartnerRouteAdapter(this);
        recyclerView.setAdapter(adapter);

        // The loading dialog is cancelled at the end of the callback on both the success and the
        // error path.
        JDialog.showLoading(this);
        // Each call runs the request on its own newly created single-thread executor.
        new GetBookingPartnerRoute((content) -> {
            // A null response or a null result goes to the note dialog; with a null response the
            // message is empty. Confirming the dialog closes the screen without calling setResult.
            if (content != null && content.getResult() != null) {
                adapter.setList(content.getResult());
            } else {
                JDialog.showDialog(this, getString(R.string.note), content != null ? content.getMsg() : "", -1, app.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            }
            JDialog.cancelLoading();
        }).executeOnExecutor(Executors.newSingleThreadExecutor());
    }
    // endregion

    // region static internal class
    public static class BookingPartnerRouteAdapter extends ArrayListFilterRecyclerAdapter<BookingPartnerRoute, BookingPartnerRouteAdapter.VH> {

        public BookingPartnerRouteAdapter(Context context) {
            super(context);
        }

        @Override
        public boolean filter(CharSequence constraint, BookingPartnerRoute data) {
            String text = constraint.toString();
            List<String> split = new ArrayList<>(Arrays.asList(text.split(" ")));
            for (String item : split) {
                if (data.getName().contains(item)) {
                    continue;
                } else {
                    return false;
                }
            }
            return true;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_booking_partner_route, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            BookingPartnerRoute route = getItem(position);
            holder.name.setText(route.getName());
        }

        public static class VH extends RecyclerView.ViewHolder {

            public TextView name;

            public VH(@NonNull View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.text_route);
            }
        }
    }
    // endregion
}
